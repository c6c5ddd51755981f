package com.zalvono.dschat.util.permission

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.karumi.dexter.DexterActivity
import com.zalvono.dschat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** DexterUtil as PrefFragment's notification setting calls it. */
@RunWith(RobolectricTestRunner::class)
class DexterUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val perm = Manifest.permission.POST_NOTIFICATIONS
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private var granted = false

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun check() {
        DexterUtil.checkNotificationPermissionOnDemand({ granted = true }, activity, false)
        idle()
    }

    /** Lets Dexter's activity ask the system, which answers "denied". */
    private fun deny(showRationaleAfter: Boolean): AlertDialog {
        shadowOf(app).denyPermissions(perm)
        check()
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(perm, shadowOf(dexter).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(perm, showRationaleAfter)
        dexter.onRequestPermissionsResult(42, arrayOf(perm), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun grantedRunsTheAction() {
        shadowOf(app).grantPermissions(perm)
        check()
        assertTrue(granted)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun deniedShowsNoPermissionAndPermanentlyDeniedLeadsToSettings() {
        val error = deny(showRationaleAfter = true)
        assertEquals(app.getString(R.string.error_no_app_notification_perm), error.message())
        error.dismiss()

        val settings = deny(showRationaleAfter = false)
        assertEquals(app.getString(R.string.app_channel_notification_perm), settings.message())
        settings.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(!granted)
    }
}
