package com.zalvono.sylibx.login.ui

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.*
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zalvono.dschat.*
import com.zalvono.dschat.ui.activity.CertificateManageActivity
import com.zalvono.dschat.ui.activity.MainActivity
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.sycertificatemanager.CertificateItem
import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.nas.AuthApis
import standin.nas.NasServer

/** The sign-in screens from the app's launcher with no account, against the stand-in NAS. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private lateinit var server: NasServer
    private lateinit var login: Activity

    @After
    fun tearDown() = server.stop()

    private fun start(mode: String = "oauth") {
        System.setProperty("nas.webLogin", mode)
        server = NasServer().start()
        System.clearProperty("nas.webLogin")
        login = launchApp()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!
    private fun next(address: String, https: Boolean = false) {
        login.text(R.id.input_address).text = address
        login.findViewById<CheckBox>(R.id.check_https)!!.isChecked = https
        login.text(R.id.btn_next).performClick()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.click(which: Int) = getButton(which).performClick().also { idle() }
    private fun shown() = screenText(dialog().window!!.decorView)
    private fun waitDialog(text: String) = waitFor { dialog()?.isShowing == true && shown().any { text in it } }
    private fun progress() = login.text(R.id.progress_login).isShown

    @Test
    fun addressStep() {
        start()
        next("")
        assertEquals(login.getString(R.string.error_cannot_be_empty), login.text(R.id.text_error).text)
        next("not an address!")
        assertEquals(login.getString(R.string.error_address_invalid), login.text(R.id.text_error).text)
        next("127.0.0.1")
        assertTrue(progress())
        login.onBackPressed()
        idle()
        assertFalse(login.isFinishing || progress())

        next("127.0.0.1:1")
        waitDialog(login.getString(R.string.error_connect_fail_title))
        assertTrue(login.getString(R.string.str_learn_more).trim() in shown())
    }

    @Test
    fun certificateTrustThenDsm6StepWithOneTimeCode() {
        start("none")
        next("127.0.0.1", https = true)
        val fingerprint = server.certificate.certificate.encoded.toByteString().sha256().hex().uppercase()
        waitDialog(fingerprint)
        dialog().click(BUTTON_POSITIVE)
        waitFor { login.findViewById<View>(R.id.input_account)?.isShown == true }

        login.text(R.id.input_account).text = "bob"
        login.text(R.id.input_password).text = "wrong"
        login.text(R.id.btn_login).performClick()
        waitDialog(login.getString(R.string.str_edit_connection))
        dialog().click(BUTTON_POSITIVE)
        assertEquals("127.0.0.1", shadowOf(login).nextStartedActivity.getStringExtra(BaseLoginActivity.KEY_ADDRESS))

        login.text(R.id.input_password).text = "bob-pass"
        fun otp(): AlertDialog {
            login.text(R.id.btn_login).performClick()
            var otp: DialogFragment? = null
            waitFor {
                val step = (login as BaseLoginActivity).supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments[0]
                otp = step.childFragmentManager.findFragmentByTag(OtpInputDialogFragment.TAG) as DialogFragment?
                otp != null
            }
            return otp!!.dialog as AlertDialog
        }
        otp().click(BUTTON_NEGATIVE)
        assertFalse(progress())
        val dialog = otp()
        dialog.findViewById<TextView>(R.id.input_otp)!!.text = AuthApis.totp("JBSWY3DPEHPK3PXP")
        dialog.findViewById<CheckBox>(R.id.check_trust_device)!!.isChecked = true
        dialog.click(BUTTON_POSITIVE)
        var main: Intent? = null
        waitFor { shadowOf(login).nextStartedActivity?.also { main = it } != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)

        val manage = Robolectric.buildActivity(CertificateManageActivity::class.java).setup().get()
        val list = manage.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertTrue((list.adapter.getItem(0) as String).endsWith(fingerprint))
        list.performItemClick(null, 0, 0)
        dialog().click(BUTTON_POSITIVE)
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun webLoginInWebViewThenSuggestedConnection() {
        start()
        shadowOf(login).setCallingActivity(ComponentName(login, MainActivity::class.java))
        next("127.0.0.1")
        var request = Intent()
        waitFor { shadowOf(login).nextStartedActivityForResult?.intent?.also { request = it }?.hasExtra("authIntent") == true }
        @Suppress("DEPRECATION")
        val intent = request.getParcelableExtra<Intent>("authIntent")!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(login.packageManager.resolveActivity(intent, 0)!!.activityInfo.name) as Class<Activity>
        val web = Robolectric.buildActivity(type, intent).setup().get()
        val view = web.findViewById<WebView>(R.id.web_view)!!
        val shadow = shadowOf(view)
        val url = intent.data.toString()
        assertEquals(url, shadow.lastLoadedUrl)
        assertEquals(url, web.text(R.id.toolbar_url).text)
        assertTrue(web.text(R.id.progress).isShown)
        shadow.performSuccessfulPageLoadClientCallbacks()
        view.loadUrl(url)
        idle()
        assertEquals(view.title, web.text(R.id.toolbar_title).text)

        val client = shadow.webViewClient
        fun req(u: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            when (m.name) { "getUrl" -> Uri.parse(u); "isForMainFrame" -> true; else -> false }
        } as WebResourceRequest
        for (desc in listOf("net::ERR_INTERNET_DISCONNECTED", "net::ERR_NAME_NOT_RESOLVED")) {
            view.loadUrl(url)
            client.onReceivedError(view, req(url), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = desc
            })
            assertTrue(shadow.lastLoadedUrl.startsWith("file:///android_asset/browser/index.html?") && desc in shadow.lastLoadedUrl)
        }
        view.loadUrl(url)
        client.onReceivedHttpError(view, req(url), WebResourceResponse("text/html", "UTF-8", 500, "x", null, null))
        assertTrue(shadow.lastLoadedUrl.endsWith("&code=500"))
        idle()
        assertEquals(web.getString(R.string.error), web.text(R.id.toolbar_title).text)

        var proceeded = false
        val handler = object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
            override fun cancel() {}
        }
        view.loadUrl(url)
        val ssl = SslError(SslError.SSL_UNTRUSTED, SslCertificate(server.certificate.certificate), url)
        client.onReceivedSslError(view, handler, ssl)
        assertTrue(!proceeded && "ERR_CERT" in shadow.lastLoadedUrl)
        CertificateStorageManager.getInstance(web).saveCertificate(CertificateItem.Builder().parse(server.certificate.certificate, "127.0.0.1").build())
        client.onReceivedSslError(view, handler, ssl)
        assertTrue(proceeded)

        val transport = view.WebViewTransport()
        shadow.webChromeClient.onCreateWindow(view, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        assertEquals(transport.webView, web.findViewById<ViewGroup>(R.id.popup_layout)!!.getChildAt(0))

        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("$url&account=alice&passwd=alice-pass").build()).execute().use { it.header("Location")!! }
        assertTrue(client.shouldOverrideUrlLoading(view, req(redirect)))
        val handedBack = shadowOf(web).nextStartedActivity
        assertEquals("net.openid.appauth.RedirectUriReceiverActivity", login.packageManager.resolveActivity(handedBack, 0)!!.activityInfo.name)
        web.findViewById<View>(R.id.img_close)!!.performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).resultCode)

        System.setProperty("nas.suggestHost", "localhost")
        try {
            shadowOf(login).receiveResult(request, Activity.RESULT_OK, Intent().setData(handedBack.data))
            waitDialog("localhost:${server.httpPort}")
        } finally {
            System.clearProperty("nas.suggestHost")
        }
        dialog().click(BUTTON_POSITIVE)
        waitFor { login.isFinishing }
        val result = shadowOf(login).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        @Suppress("DEPRECATION")
        assertEquals("localhost", result.getParcelableExtra<LoginData>(BaseLoginActivity.RESULT_KEY_LOGIN_DATA)!!.baseUrl!!.host)
        assertTrue(result.hasExtra(BaseLoginActivity.RESULT_KEY_SID_VO))
    }
}
