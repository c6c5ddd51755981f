package com.zalvono.sylibx.login.ui

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalvono.dschat.launchApp
import com.zalvono.dschat.screenText
import com.zalvono.dschat.ui.activity.CertificateManageActivity
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.dschat.ui.activity.MainActivity
import com.zalvono.dschat.waitFor
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.nas.AuthApis
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private var server: NasServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun start(mode: String = "oauth"): LoginActivity {
        System.setProperty("nas.webLogin", mode)
        server = NasServer().start()
        System.clearProperty("nas.webLogin")
        return launchApp() as LoginActivity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun Activity.next(address: String, https: Boolean = false) {
        text(R.id.input_address).text = address
        findViewById<CheckBox>(R.id.check_https).isChecked = https
        findViewById<View>(R.id.btn_next).performClick()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun shown() = screenText(dialog().window!!.decorView)

    @Test
    fun addressStepValidatesChecksAndBackCancels() {
        val login = start()
        login.next("")
        assertEquals(login.getString(R.string.error_cannot_be_empty), login.text(R.id.text_error).text)
        login.next("not an address!")
        assertEquals(login.getString(R.string.error_address_invalid), login.text(R.id.text_error).text)
        login.next("127.0.0.1")
        assertTrue(login.findViewById<View>(R.id.progress_login).isShown)
        login.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(login.isFinishing || login.findViewById<View>(R.id.progress_login).isShown)

        login.next("127.0.0.1:1")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && login.getString(R.string.error_connect_fail_title) in shown() }
    }

    @Test
    fun certificateTrustThenDsm6StepWithOneTimeCode() {
        val login = start("none")
        login.next("127.0.0.1", https = true)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val fingerprint = server!!.certificate.certificate.encoded.toByteString().sha256().hex().uppercase()
        assertTrue(shown().any { fingerprint in it })
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        waitFor { login.findViewById<View>(R.id.input_account)?.isShown == true }

        login.text(R.id.input_account).text = "bob"
        login.text(R.id.input_password).text = "wrong"
        login.findViewById<View>(R.id.btn_login).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && login.getString(R.string.str_edit_connection) in shown() }
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("127.0.0.1", shadowOf(login).nextStartedActivity.getStringExtra(BaseLoginActivity.KEY_ADDRESS))

        login.text(R.id.input_password).text = "bob-pass"
        fun otp(): AlertDialog {
            login.findViewById<View>(R.id.btn_login).performClick()
            var otp: DialogFragment? = null
            waitFor {
                val step = login.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments[0]
                otp = step.childFragmentManager.findFragmentByTag(OtpInputDialogFragment.TAG) as DialogFragment?
                otp != null
            }
            return otp!!.dialog as AlertDialog
        }
        otp().click(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(login.findViewById<View>(R.id.progress_login).isShown)
        val dialog = otp()
        dialog.findViewById<EditText>(R.id.input_otp)!!.setText(AuthApis.totp("JBSWY3DPEHPK3PXP"))
        dialog.findViewById<CheckBox>(R.id.check_trust_device)!!.isChecked = true
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        var main: Intent? = null
        waitFor { shadowOf(login).nextStartedActivity?.also { main = it } != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)

        val manage = Robolectric.buildActivity(CertificateManageActivity::class.java).setup().get()
        val list = manage.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertTrue((list.adapter.getItem(0) as String).endsWith(fingerprint))
        list.performItemClick(null, 0, 0)
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun webLoginInWebViewThenSuggestedConnection() {
        val login = start()
        shadowOf(login).setCallingActivity(ComponentName(login, MainActivity::class.java))
        login.next("127.0.0.1")
        var request = Intent()
        waitFor { shadowOf(login).nextStartedActivityForResult?.intent?.also { request = it }?.hasExtra("authIntent") == true }
        @Suppress("DEPRECATION")
        val intent = request.getParcelableExtra<Intent>("authIntent")!!
        val info = login.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val web = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
        val view = web.findViewById<WebView>(R.id.web_view)
        val url = intent.data.toString()
        assertEquals(url, web.text(R.id.toolbar_url).text)
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertTrue(web.findViewById<View>(R.id.progress).isShown)
        shadowOf(view).performSuccessfulPageLoadClientCallbacks()
        view.loadUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(view.title, web.text(R.id.toolbar_title).text)

        val client = shadowOf(view).webViewClient
        fun req(u: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            when (m.name) { "getUrl" -> Uri.parse(u); "isForMainFrame" -> true; else -> false }
        } as WebResourceRequest
        fun error(desc: String) = client.onReceivedError(view, req(url), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = desc
        })
        val page = "file:///android_asset/browser/index.html?message="
        for (desc in listOf("net::ERR_INTERNET_DISCONNECTED", "net::ERR_NAME_NOT_RESOLVED")) {
            view.loadUrl(url)
            error(desc)
            assertTrue(shadowOf(view).lastLoadedUrl.startsWith(page) && desc in shadowOf(view).lastLoadedUrl)
        }
        for (code in listOf(503, 500)) {
            view.loadUrl(url)
            client.onReceivedHttpError(view, req(url), WebResourceResponse("text/html", "UTF-8", code, "x", null, null))
        }
        assertTrue(shadowOf(view).lastLoadedUrl.endsWith("&code=500"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(web.getString(R.string.error), web.text(R.id.toolbar_title).text)

        val ssl = SslError(SslError.SSL_UNTRUSTED, SslCertificate(server!!.certificate.certificate), url)
        var proceeded = false
        val handler = object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
            override fun cancel() {}
        }
        view.loadUrl(url)
        client.onReceivedSslError(view, handler, ssl)
        assertFalse(proceeded)
        assertTrue("ERR_CERT" in shadowOf(view).lastLoadedUrl)
        CertificateStorageManager.getInstance(web).saveCertificate(CertificateItem.Builder().parse(server!!.certificate.certificate, "127.0.0.1").build())
        client.onReceivedSslError(view, handler, ssl)
        assertTrue(proceeded)

        val transport = view.WebViewTransport()
        shadowOf(view).webChromeClient.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        assertEquals(transport.webView, web.findViewById<ViewGroup>(R.id.popup_layout).getChildAt(0))

        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("$url&account=alice&passwd=alice-pass").build()).execute().use { it.header("Location")!! }
        assertTrue(client.shouldOverrideUrlLoading(view, req(redirect)))
        val handedBack = shadowOf(web).nextStartedActivity
        assertEquals("net.openid.appauth.RedirectUriReceiverActivity", login.packageManager.resolveActivity(handedBack, 0)!!.activityInfo.name)
        web.findViewById<View>(R.id.img_close).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).resultCode)

        System.setProperty("nas.suggestHost", "localhost")
        try {
            shadowOf(login).receiveResult(request, Activity.RESULT_OK, Intent().setData(handedBack.data))
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        } finally {
            System.clearProperty("nas.suggestHost")
        }
        assertTrue(shown().any { "localhost:${server!!.httpPort}" in it })
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        waitFor { login.isFinishing }
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        @Suppress("DEPRECATION")
        assertEquals("localhost", result.getParcelableExtra<LoginData>(BaseLoginActivity.RESULT_KEY_LOGIN_DATA)!!.baseUrl!!.host)
        assertTrue(result.hasExtra(BaseLoginActivity.RESULT_KEY_SID_VO))
    }
}
