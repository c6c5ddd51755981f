/*
 * Hosts a login flow in an in-app WebView: it loads the URI from the launching intent, shows the
 * page title and URL in a toolbar, and replaces failed loads with a local error page. When the
 * page opens a new window, the window becomes a popup WebView laid over the main one, and Back and
 * close events are routed between the two. Pages whose URL starts with the app's redirect URI are
 * handed back to this app as a VIEW intent instead of being loaded. SSL errors are accepted only
 * for certificates that are already stored for the user-entered address or that the certificate
 * helper accepts. A time-driven progress bar runs while pages load and is completed by the
 * page-finished callbacks.
 */
package com.zalvono.sylibx.login.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.zalvono.sylibx.login.codeauth.CodeAuthHelper
import com.zalvono.sylibx.login.ui.R
import com.zalvono.sylibx.login.ui.databinding.ActivityWebviewBinding
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import com.zalvono.sylibx.sycertificatemanager.util.CertificateVerifierHelper

import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal class WebViewLoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; the webView and popupLayout getters and every
     * client callback read through it, so none of them may run earlier.
     */
    internal lateinit var binding: ActivityWebviewBinding

    /**
     * Read lazily from the launching intent; null when the extra is missing or is not a String,
     * which turns off the external-browser path in onCreateWindow.
     */
    private val otpUrl by lazy { intent.getCharSequenceExtra(CodeAuthHelper.KEY_OTP_URL) as? String }

    private val webView get() = binding.webView

    private val popupLayout get() = binding.popupLayout

    /**
     * The popup created by the most recent onCreateWindow, or null when there is none; it may
     * still be set while hidden (GONE) after Back loaded about:blank in it.
     */
    internal var webViewPopup: WebView? = null

    /**
     * Created on first use with a 20 s budget and a 95 cap, so the bar never looks complete until
     * setFinished sets it to 100.
     */
    private val progress by lazy {
        LoadingProgress(binding.progress, PROGRESS_MAX, TimeUnit.SECONDS.toMillis(LOADING_TIMEOUT_SECONDS))
    }

    /**
     * Close cancels the login with RESULT_CANCELED. When the activity is recreated, the URL is not
     * loaded again because onRestoreInstanceState restores the WebView's own state, but the
     * progress bar is still restarted. Without intent data nothing is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebviewBinding.inflate(layoutInflater)

        binding.imgClose.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        setContentView(binding.root)

        initWebView()

        intent.data?.let { uri ->
            binding.toolbarUrl.text = uri.toString()

            if (savedInstanceState == null) {
                webView.loadUrl(uri.toString())
            }

            progress.start()
        }
    }

    /**
     * Saves the main WebView's back stack so that a recreated activity can skip the initial
     * loadUrl; the popup is not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    /**
     * A visible popup takes Back first: it steps back through its history, and at the start of its
     * history it loads about:blank, which SynoSsoWebViewClient.onPageFinished treats as the signal
     * to hide it. Otherwise Back leaves the activity when the main view has no history or shows
     * the local error page, so the user does not return to the page that failed.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val isPopupLoaded = webViewPopup?.visibility == View.VISIBLE
        if (isPopupLoaded) {
            webViewPopup?.let {
                when {
                    it.canGoBack() -> it.goBack()
                    else -> it.loadUrl(BLANK_PATH)
                }
            }
            return
        }

        val isHomePage = webView.url?.startsWith(DOCUMENT_PATH) ?: false
        when {
            !webView.canGoBack() || isHomePage -> super.onBackPressed()
            else -> webView.goBack()
        }
    }

    /**
     * Multiple-window support is what makes window.open and target=_blank reach onCreateWindow
     * below; without it they would load in the main view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }
        webView.webViewClient = SynoLoginWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }

            // A link whose target equals the OTP URL opens in an external app, and returning false
            // means no window is created. Any other request gets a new full-size WebView in
            // popupLayout, handed to the caller through the WebViewTransport in resultMsg;
            // sendToTarget must follow the assignment so that the page loads into that view.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                val otpUrl = otpUrl
                if (otpUrl != null && view?.hitTestResult?.extra == otpUrl) {
                    openWebPage(Uri.parse(otpUrl), this@WebViewLoginActivity)
                    return false
                }

                val newWebView = WebView(this@WebViewLoginActivity).apply {
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        javaScriptCanOpenWindowsAutomatically = true
                    }

                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    )
                    webChromeClient = object : WebChromeClient() {
                        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                            return super.onConsoleMessage(consoleMessage)
                        }

                        // Runs when the popup's page closes itself: the popup is removed and
                        // destroyed, the reference is cleared, and the toolbar shows the main page
                        // again.
                        override fun onCloseWindow(window: WebView?) {
                            super.onCloseWindow(window)
                            this@WebViewLoginActivity.progress.setFinished()
                            popupLayout.removeAllViews()
                            webViewPopup?.run {
                                destroy()
                            }
                            webViewPopup = null
                            binding.toolbarTitle.text = webView.title
                            binding.toolbarUrl.text = webView.url
                        }
                    }
                    webViewClient = SynoSsoWebViewClient()
                }
                // The popup fills popupLayout and covers the main WebView until it is hidden or
                // closed. An earlier popup, only hidden by Back, is removed and destroyed first.
                popupLayout.removeAllViews()
                webViewPopup?.destroy()
                popupLayout.addView(newWebView)

                webViewPopup = newWebView

                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()

                return true
            }
        }
    }

    /**
     * Returns true when the certificate matches one already stored for the user-entered address;
     * otherwise the helper's answer decides. It throws when the launching intent lacks that
     * address and returns false when no X.509 certificate can be rebuilt from the SslCertificate.
     */
    private fun isCertificateUserTrusted(context: Context, sslCertificate: SslCertificate): Boolean {
        val userInputAddress = intent.getCharSequenceExtra(CodeAuthHelper.KEY_USER_INPUT_ADDRESS) as? String
            ?: throw RuntimeException("userInputAddress is not given")

        val certificate = convertToX509Certificate(sslCertificate) ?: return false

        val certificateToCompare = CertificateItem.Builder()
            .parse(certificate, userInputAddress)
            .build()
        val isCertificateInStorage = CertificateStorageManager.getInstance(this@WebViewLoginActivity)
            .containCertificate(certificateToCompare)

        return if (isCertificateInStorage) {
            true
        } else {
            CertificateVerifierHelper.onHandleQuickConnectCertificateRelatedException(
                context,
                userInputAddress,
                certificate
            )
        }
    }

    /**
     * SslCertificate exposes no encoded form directly, so its saved Bundle is scanned and the
     * first byte array that parses is used; values that are not byte arrays or do not parse are
     * skipped, and null means none parsed.
     */
    private fun convertToX509Certificate(sslCertificate: SslCertificate): X509Certificate? {
        val bundle = SslCertificate.saveState(sslCertificate)
        // Try every byte array in the saved state until one parses as an X.509 certificate.
        for (key in bundle.keySet()) {
            val certificateByteArray = bundle.getByteArray(key) ?: continue
            try {
                val certFactory = CertificateFactory.getInstance("X.509")
                return certFactory.generateCertificate(
                    ByteArrayInputStream(certificateByteArray)
                ) as X509Certificate
            } catch (ignore: CertificateException) {
            }
        }
        return null
    }

    private fun changeIcon(webViewStatus: WebViewStatus) {
        binding.imgIcon.setImageResource(webViewStatus.iconResId)
    }

    /**
     * NORMAL never produces an error page. The message resource is a format string filled with
     * errorId. Only ERROR_HTTP adds the code as a second query parameter, e.g. a 502 loads
     * index.html?message=<text>&code=502. The progress bar is finished here because the error page
     * replaces the load that failed.
     */
    private fun showErrorPage(webView: WebView, webViewStatus: WebViewStatus, errorId: String?) {
        if (webViewStatus == WebViewStatus.NORMAL) return

        val msg = getString(webViewStatus.msgId).format(errorId)
        changeIcon(webViewStatus)

        val uri = if (webViewStatus == WebViewStatus.ERROR_HTTP) {
            "$DOCUMENT_PATH?message=$msg&code=$errorId"
        } else {
            "$DOCUMENT_PATH?message=$msg"
        }
        webView.loadUrl(uri)
        progress.setFinished()
    }

    /**
     * Builds "<message> -- From line <n> of <source>" from a console message.
     */
    private fun getLogMessages(consoleMessage: ConsoleMessage): String {
        return consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
    }

    /**
     * Shared error handling and toolbar updates for the main WebView and the popup; the subclasses
     * add only their URL-loading rules.
     */
    private open inner class BaseWebViewClient : WebViewClient() {
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            // handler.proceed or handler.cancel must be called once per error, or the load stays
            // pending.
            val isAccept = isCertificateUserTrusted(view.context, error.certificate)

            if (isAccept) {
                handler.proceed()
            } else {
                handler.cancel()

                // The error page is shown only when the failing URL has the same non-blank host as
                // the page, compared ignoring case, so a subresource from another host is blocked
                // without replacing the page.
                val host = getHost(view.url)
                val errorHost = getHost(error.url)
                if (host.isNotBlank() && host.equals(errorHost, true)) {
                    showErrorPage(view, WebViewStatus.ERROR_SSL, ERROR_DESC_SSL_VERIFY)
                    changeIcon(WebViewStatus.ERROR_SSL)
                }
            }
        }

        private fun getHost(url: String?): String {
            return try {
                url?.let {
                    it.toHttpUrlOrNull()?.host
                }.orEmpty()
            } catch (ignore: Exception) {
                ""
            }
        }

        /**
         * Only main-frame responses from 500 to 599 other than 503 show the error page: a 502
         * does, while a 404, a 503 or a missing response (code -1) is only logged.
         */
        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse?
        ) {
            val code = errorResponse?.statusCode ?: -1
            if (request.isForMainFrame && code in 500..599 && code != 503) {
                val codeStr = errorResponse?.statusCode.toString()
                showErrorPage(view, WebViewStatus.ERROR_HTTP, codeStr)
            }
            Log.w(TAG, "Request fail [${errorResponse?.statusCode}] ${request.url}")
        }

        /**
         * Errors for URLs other than the page's own URL, such as images or scripts, are logged and
         * otherwise ignored. For the page itself, offline gets its own status, a cache miss is
         * ignored, and anything else shows the unknown-error page with the error text.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
            val errorUrl = request?.url?.toString() ?: ""
            val errorDesc = error?.description?.toString().orEmpty()

            try {
                val uri = Uri.parse(view.url)
                val errUri = Uri.parse(errorUrl)
                if (uri != errUri) {
                    Log.e(TAG, "Connect fail [${errorDesc}] $errorUrl")
                    return
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            when (errorDesc) {
                ERROR_INTERNET_DISCONNECTED -> {
                    showErrorPage(view, WebViewStatus.OFFLINE, errorDesc)
                }
                ERROR_CACHE_MISS -> {
                }
                else -> {
                    Log.e(TAG, "Connect fail [${errorDesc}] $errorUrl")
                    showErrorPage(view, WebViewStatus.UNKNOWN, errorDesc)
                }
            }
        }

        /**
         * Restarts the progress animation only while it is still running; once it has finished or
         * timed out, a new navigation does not show it again.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (progress.isStarted()) {
                progress.start()
            }
        }

        /**
         * The local error page keeps the URL set by the failed load and gets an error title. Only
         * https pages reset the icon to NORMAL, so a plain http page keeps whatever icon an
         * earlier error set.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)

            if (view.url?.startsWith(DOCUMENT_PATH) == true) {
                binding.toolbarTitle.text = getString(R.string.error)
            } else if (view.url?.startsWith("https://") == true) {
                changeIcon(WebViewStatus.NORMAL)
                binding.toolbarTitle.text = view.title
                binding.toolbarUrl.text = view.url
            } else {
                binding.toolbarTitle.text = view.title
                binding.toolbarUrl.text = view.url
            }

            progress.setFinished()
        }
    }

    /**
     * Used for the main WebView only.
     */
    private inner class SynoLoginWebViewClient : BaseWebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url ?: return false
            val url = uri.toString()

            // The match is a case-insensitive prefix test, so a redirect that carries query
            // parameters still matches. Returning true stops the WebView from loading it, and
            // setPackage keeps the intent inside this app.
            val redirectUri = SynoLoginUtil.getRedirectUri(this@WebViewLoginActivity)
            return if (url.startsWith(redirectUri ?: "empty_uri", true)) {
                // Hand the redirect URI back to this app through a VIEW intent.
                Intent(Intent.ACTION_VIEW, uri).let {
                    it.setPackage(packageName)
                    startActivity(it)
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Used for popups only; it relies on webViewPopup and on about:blank as the way to hide the
     * popup.
     */
    private inner class SynoSsoWebViewClient : BaseWebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Every non-redirect navigation restarts the progress bar and makes the popup visible
            // again, undoing the GONE set for about:blank; the WebView always performs the load
            // itself.
            return if (request.isRedirect) {
                false
            } else {
                progress.start()
                view.visibility = View.VISIBLE
                false
            }
        }

        /**
         * Unlike the base version, this does not call super. When about:blank finishes, the
         * popup's history is cleared and the popup is hidden, so the next Back goes to the main
         * view, and the toolbar shows the main WebView's title and URL.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            if (view.url?.startsWith(DOCUMENT_PATH) == true) {
                binding.toolbarTitle.text = getString(R.string.error)
            } else {
                if (view.url?.startsWith("https://") == true) {
                    changeIcon(WebViewStatus.NORMAL)
                }

                when (view.url) {
                    BLANK_PATH -> {
                        webViewPopup?.let {
                            it.clearHistory()
                            it.visibility = View.GONE
                        }
                        binding.toolbarTitle.text = webView.title
                        binding.toolbarUrl.text = webView.url
                    }
                    else -> {
                        binding.toolbarTitle.text = view.title
                        binding.toolbarUrl.text = view.url
                    }
                }
            }

            progress.setFinished()
        }
    }

    /**
     * Simulates load progress: each tick adds an equal share of the progress still left for the
     * time still left, so the bar nears maxValue at the deadline. The deadline is measured from
     * when this object is constructed, not from each start(). Example: 20000 ms left with a 1500
     * ms delay gives 13 updates, so 95 / 13 = 7 is added; with 500 ms left the count is coerced to
     * 1 and the rest is added at once.
     */
    private inner class LoadingProgress(
        private val progressBar: ProgressBar,
        private val maxValue: Int,
        private val totalMs: Long
    ) {
        private val startMs = System.currentTimeMillis()

        private var job: Job? = null

        /**
         * True while a tick loop is running; the loop clears job itself once the deadline passes.
         */
        fun isStarted(): Boolean = job != null

        /**
         * Cancels any running loop first, so there is only one loop at a time, and restarts the
         * bar from 0.
         */
        fun start() {
            // Progress advances with elapsed time until the timeout is reached.
            cancel()

            resetProgressBar()

            val minProgressAddingDelayMs = TimeUnit.SECONDS.toMillis(1L)
            val maxProgressAddingDelayMs = TimeUnit.SECONDS.toMillis(2L)

            // The loop runs on IO and touches progressBar only inside withContext(Main), because
            // views must be updated on the main thread; lifecycleScope cancels it when the
            // activity is destroyed.
            job = lifecycleScope.launch(Dispatchers.IO) {
                while (true) {
                    if (startMs + totalMs < System.currentTimeMillis()) {
                        job = null
                        break
                    }

                    val timeRemainingMs = (startMs + totalMs) - System.currentTimeMillis()
                    val remainingProgress = maxValue - progressBar.progress
                    val progressAddingDelayMs = Random.nextLong(minProgressAddingDelayMs, maxProgressAddingDelayMs)
                    val estimateNumberOfUpdate = (timeRemainingMs / progressAddingDelayMs).coerceAtLeast(1)
                    val progressToAdd = remainingProgress / estimateNumberOfUpdate.toInt()

                    withContext(Dispatchers.Main) {
                        progressBar.progress = (progressBar.progress + progressToAdd).coerceAtMost(maxValue)
                    }
                    delay(progressAddingDelayMs)
                }
            }
        }

        private fun resetProgressBar() {
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
        }

        /**
         * Stops the loop without touching the bar's value; it fades the bar out only when asked
         * to.
         */
        fun cancel(fadeOut: Boolean = false) {
            job?.cancel()
            job = null

            if (fadeOut) {
                fadeOutProgressBar()
            }
        }

        /**
         * Used by page-finished, error and close paths: it stops the loop, shows 100 and fades the
         * bar.
         */
        fun setFinished() {
            cancel()
            progressBar.progress = PROGRESS_FINISHED
            fadeOutProgressBar()
        }

        /**
         * Starts the fade animation and sets the bar to GONE on the next animation frame.
         */
        private fun fadeOutProgressBar() {
            progressBar.startAnimation(
                AnimationUtils.loadAnimation(this@WebViewLoginActivity, android.R.anim.fade_out)
            )
            progressBar.postOnAnimation {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * msgId is the format string that showErrorPage fills, and iconResId is the toolbar icon shown
     * for that state.
     */
    private enum class WebViewStatus(val msgId: Int, val logo: Boolean, val iconResId: Int) {
        NORMAL(R.string.str_ok, true, R.drawable.ic_webview_safe),
        OFFLINE(R.string.error_webview_network_offline, false, R.drawable.ic_webview_no_internet),
        ERROR_SSL(R.string.error_webview_ssl_verify_fail, true, R.drawable.ic_webview_unsafe),
        ERROR_HTTP(R.string.error_webview_system_abnormal, true, R.drawable.ic_webview_info),
        UNKNOWN(R.string.error_webview_unknown_error, false, R.drawable.ic_webview_unsafe),
    }

    companion object {
        private const val TAG = "WebViewLoginActivity"
        /**
         * Local error page; both clients test page URLs against this prefix to tell the error page
         * from real pages.
         */
        private const val DOCUMENT_PATH = "file:///android_asset/browser/index.html"
        private const val BLANK_PATH = "about:blank"
        private const val ERROR_DESC_SSL_VERIFY = "net::ERR_CERT_AUTHORITY_INVALID"
        private const val ERROR_INTERNET_DISCONNECTED = "net::ERR_INTERNET_DISCONNECTED"
        private const val ERROR_CACHE_MISS = "net::ERR_CACHE_MISS"

        /**
         * These feed LoadingProgress: a 20 s budget, a 95 cap while loading and 100 when finished.
         */
        private const val LOADING_TIMEOUT_SECONDS = 20L
        private const val PROGRESS_MAX = 95
        private const val PROGRESS_FINISHED = 100

        /**
         * Does nothing when the URI or the context is null; flags, when given, replace the
         * intent's flags. Any failure to start an activity is reported with a dialog instead of
         * being thrown.
         */
        private fun openWebPage(uri: Uri?, context: Context?, flags: Int? = null) {
            if (uri == null || context == null) return

            val intent = Intent(Intent.ACTION_VIEW, uri)
            flags?.let {
                intent.flags = it
            }

            try {
                context.startActivity(intent)
            } catch (ignore: Exception) {
                // The link could not be opened; tell the user that a browser is needed.
                val title = context.getString(R.string.error_no_browser_found)
                val message = context.getString(R.string.error_webview_open_link_needs_browser)
                showCanNotOpenDialog(context, title, message)
            }
        }

        /**
         * A dialog can only be shown from an Activity that is still alive, so other contexts are
         * ignored; failures while showing it are swallowed.
         */
        private fun showCanNotOpenDialog(context: Context?, title: String?, message: String?) {
            if (context !is Activity || context.isDestroyed || context.isFinishing) {
                return
            }

            try {
                AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.str_ok, null)
                    .apply { title?.let { setTitle(it) } }
                    .show()
            } catch (ignore: Exception) {
                // do nothing
            }
        }
    }
}
