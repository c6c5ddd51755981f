package com.zalvono.sylibx.switchaccount.core.ui.util

import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import com.zalvono.dschat.screenText
import com.zalvono.dschat.ui.activity.CertificateManageActivity
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.throwable.LoginRevokedException
import com.zalvono.sylibx.switchaccount.R
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginErrorUtilTest {
    @Test
    fun revokedPortInvalidAndOffline() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun shown(e: Exception): List<String> {
            LoginErrorUtil.showErrorWithRecord(activity, e, true, null, LoginData("127.0.0.1", "alice", false),
                CertificateManageActivity::class.java, LoginActivity::class.java)
            return screenText((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)
        }
        val s = { id: Int -> activity.getString(id) }
        assertEquals(listOf(s(R.string.str_invalid_connection), s(R.string.error__login__session_timeout__action),
            s(R.string.str_cancel), s(R.string.str_ok)), shown(LoginRevokedException()))
        assertEquals(s(R.string.error_login_port_invalid_dsm6) + "\n" + s(R.string.str_learn_more),
            shown(WebApiException(WebApiErrorCode.WEBAPI_AUTH_ERR_PORTAL_PORT_INVALID.code))[1])
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf(s(R.string.error_connect_fail_title), s(R.string.error_connect_fail_offline), s(R.string.str_ok)),
            shown(ConnectException()))
    }
}
