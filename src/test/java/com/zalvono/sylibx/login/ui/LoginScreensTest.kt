package com.zalvono.sylibx.login.ui

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.*
import android.os.*
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.zalvono.dschat.*
import com.zalvono.dschat.ui.activity.MainActivity
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import com.zalvono.sylibx.sycertificatemanager.*
import com.zalvono.sylibx.webapi.throwable.*
import java.lang.reflect.Proxy
import java.net.ConnectException
import okhttp3.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.nas.*

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    lateinit var server: NasServer
    lateinit var login: BaseLoginActivity

    @After
    fun tearDown() = server.stop()

    fun start(mode: String = "oauth") {
        // The property is read only during server start and is cleared right after, so it affects
        // only this server.
        System.setProperty("nas.webLogin", mode)
        server = NasServer().start()
        System.clearProperty("nas.webLogin")
        // With no stored account, launching the app opens the login activity, so the cast is
        // expected to succeed.
        login = launchApp() as BaseLoginActivity
    }

    fun s(id: Int) = login.getString(id)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun Activity.v(id: Int) = findViewById<View>(id)!!
    fun Activity.text(id: Int) = (v(id) as TextView).text.toString()
    fun type(id: Int, text: String) = (login.v(id) as TextView).setText(text)
    // Fills the address and the HTTPS box, then presses Next, which starts the address check.
    fun next(address: String, https: Boolean = false) {
        type(R.id.input_address, address)
        (login.v(R.id.check_https) as CheckBox).isChecked = https
        login.v(R.id.btn_next).performClick()
    }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun AlertDialog.click(which: Int) = getButton(which).performClick().also { idle() }
    // Lists the visible text in the dialog's view tree. Index 1 is the message line the tests
    // compare.
    fun shown() = screenText(dialog().window!!.decorView)
    // Waits until a dialog is showing with any text line that contains the given string.
    fun waitDialog(text: String) = waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && shown().any { text in it } }
    fun progress() = login.v(R.id.progress_login).isShown

    @Test
    fun addressStepAndErrors() {
        start()
        next("")
        assertEquals(s(R.string.error_cannot_be_empty), login.text(R.id.text_error))
        next("not an address!")
        assertEquals(s(R.string.error_address_invalid), login.text(R.id.text_error))
        next("127.0.0.1")
        assertTrue(progress())
        // Back during the address check cancels the check but keeps the activity open.
        login.onBackPressed()
        idle()
        assertFalse(login.isFinishing || progress())

        next("127.0.0.1:1")
        waitDialog(s(R.string.error_connect_fail_title))
        // The connection failure message ends with a learn-more line on its own.
        assertTrue(shown()[1].endsWith("\n" + s(R.string.str_learn_more)))
        next("nosuchid")
        // An input with no host form is looked up instead of connected to, and its failure has its
        // own message.
        waitDialog(s(R.string.error_connect_fail_relay_qc_id_fail))

        val vm = ViewModelProvider(login)[BaseLoginViewModel::class.java]
        // Sets the viewmodel's login exception directly and returns the dialog that appears, so
        // each error type's wording can be checked without a real failure.
        fun fail(e: Exception): List<String> {
            vm.loginException.value = BaseLoginViewModel.LoginException(e, LoginData("nas", "bob", false))
            return shown()
        }
        assertEquals(s(R.string.error__login__session_timeout__action), fail(LoginRevokedException())[1])
        assertTrue(fail(WebApiException(WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID.code))[1].startsWith(s(R.string.error_login_port_invalid_dsm6)))
        assertTrue(s(R.string.str_edit_connection) in fail(WebApiException(400)))
        dialog().click(BUTTON_POSITIVE)
        // The positive button on the edit-connection dialog starts a new screen given the failed
        // address "nas".
        assertEquals("nas", shadowOf(login).nextStartedActivity.getStringExtra(BaseLoginActivity.KEY_ADDRESS))
        shadowOf(login.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, a ConnectException is shown as the offline message.
        assertEquals(s(R.string.error_connect_fail_offline), fail(ConnectException())[1])
    }

    @Test
    fun certificateTrustThenDsm6StepWithOneTimeCode() {
        // In "none" mode, the server offers no web login, so the app falls back to the account and
        // password form.
        start("none")
        next("127.0.0.1", https = true)
        // The certificate dialog shows the server certificate's subject name, and accepting it
        // leads to the account form.
        waitDialog(server.certificate.certificate.subjectX500Principal.name)
        dialog().click(BUTTON_POSITIVE)
        waitFor { login.findViewById<View>(R.id.input_account)?.isShown == true }

        type(R.id.input_account, "bob")
        type(R.id.input_password, "bob-pass")
        // Presses login and returns the one-time code dialog once its input is visible.
        fun otp() = login.v(R.id.btn_login).performClick().let {
            waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.input_otp)?.isShown == true }
            dialog()
        }
        otp().click(BUTTON_NEGATIVE)
        // Cancelling the code dialog also stops the progress indicator.
        assertFalse(progress())
        val dialog = otp()
        // Enters a current code for the fixed secret and ticks trust-device, after which sign-in
        // should start MainActivity.
        dialog.findViewById<TextView>(R.id.input_otp)!!.text = AuthApis.totp("JBSWY3DPEHPK3PXP")
        dialog.findViewById<CheckBox>(R.id.check_trust_device)!!.isChecked = true
        dialog.click(BUTTON_POSITIVE)
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun webLoginInWebViewThenSuggestedConnection() {
        start()
        // A calling activity makes the login screen finish with a result, which the last checks
        // read.
        shadowOf(login).setCallingActivity(ComponentName(login, MainActivity::class.java))
        next("127.0.0.1")
        var request = Intent()
        // Waits for the startActivityForResult call that carries the authIntent extra, and keeps
        // its intent for receiveResult later.
        waitFor { shadowOf(login).nextStartedActivityForResult?.intent?.also { request = it }?.hasExtra("authIntent") == true }
        val intent = request.getParcelableExtra("authIntent", Intent::class.java)!!
        // The web-login activity is whichever activity resolves the authIntent, and it is built
        // with that intent.
        val type = Class.forName(login.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val web = Robolectric.buildActivity(type.asSubclass(Activity::class.java), intent).setup().get()
        val view = web.v(R.id.web_view) as WebView
        val shadow = shadowOf(view)
        fun page() = shadow.lastLoadedUrl
        val url = intent.data.toString()
        assertEquals(url, web.text(R.id.toolbar_url))
        assertTrue(web.v(R.id.progress).isShown)

        val client = shadow.webViewClient
        // Builds a WebResourceRequest whose URL is u and that counts as a main-frame request.
        fun req(u: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            when (m.name) { "getUrl" -> Uri.parse(u); "isForMainFrame" -> true; else -> false }
        } as WebResourceRequest
        for (desc in listOf("net::ERR_INTERNET_DISCONNECTED", "net::ERR_FAILED")) {
            view.loadUrl(url)
            client.onReceivedError(view, req(url), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = desc
            })
            // Each network error loads a bundled page under android_asset/browser/ with the error
            // description in its URL.
            assertTrue("android_asset/browser/" in page() && desc in page())
        }
        view.loadUrl(url)
        client.onReceivedHttpError(view, req(url), WebResourceResponse("text/html", "UTF-8", 500, "x", null, null))
        // An HTTP error loads the error page with the status code appended, so 500 gives
        // &code=500.
        assertTrue(page().endsWith("&code=500"))

        var proceeded = false
        val handler = object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
        }
        val certificate = server.certificate.certificate
        val ssl = SslError(SslError.SSL_UNTRUSTED, SslCertificate(certificate), url)
        view.loadUrl(url)
        client.onReceivedSslError(view, handler, ssl)
        // An untrusted certificate is neither proceeded with nor ignored: an ERR_CERT page is
        // loaded instead.
        assertTrue(!proceeded && "ERR_CERT" in page())
        CertificateStorageManager.getInstance(web).saveCertificate(CertificateItem.Builder().parse(certificate, "127.0.0.1").build())
        client.onReceivedSslError(view, handler, ssl)
        assertTrue(proceeded)

        shadow.webChromeClient.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, view.WebViewTransport()))
        // A popup window request adds exactly one view to the popup layout.
        assertEquals(1, (web.v(R.id.popup_layout) as ViewGroup).childCount)

        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("$url&account=alice&passwd=alice-pass").build()).execute().use { it.header("Location")!! }
        // The redirect carrying the code is intercepted and not loaded. It is handed back to the
        // login app's package.
        assertTrue(client.shouldOverrideUrlLoading(view, req(redirect)))
        val handedBack = shadowOf(web).nextStartedActivity
        assertEquals(login.packageName, handedBack.`package`)
        web.v(R.id.img_close).performClick()
        // Closing the web screen finishes it with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).resultCode)

        System.setProperty("nas.suggestHost", "localhost")
        // Returns the handed-back code URL to the login screen as the web screen's result. The
        // suggest property stays set until the suggestion dialog is showing.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, Intent().setData(handedBack.data))
        waitDialog("localhost:${server.httpPort}")
        System.clearProperty("nas.suggestHost")
        dialog().click(BUTTON_POSITIVE)
        waitFor { login.isFinishing }
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // After the suggestion is accepted, the result's LoginData points at the suggested host
        // and includes the session extra.
        assertEquals("localhost", result.getParcelableExtra(BaseLoginActivity.RESULT_KEY_LOGIN_DATA, LoginData::class.java)!!.baseUrl!!.host)
        assertTrue(result.hasExtra(BaseLoginActivity.RESULT_KEY_SID_VO))
    }
}
