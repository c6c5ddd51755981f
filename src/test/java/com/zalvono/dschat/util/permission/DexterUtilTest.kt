/*
 * Drives DexterUtil's on-demand notification permission request through Dexter's own activity
 * under Robolectric, denies the request, and checks which dialog follows. The deny helper starts
 * the request from a plain AppCompatActivity, builds the DexterActivity from the intent that was
 * started, sets the rationale flag and sends back a denied result. A denial that still allows a
 * rationale gets an error message. A permanent denial gets a dialog whose positive button opens
 * the app's notification settings.
 */
package com.zalvono.dschat.util.permission

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.karumi.dexter.DexterActivity
import com.zalvono.dschat.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** As PrefFragment calls it (granted: PrefFragmentTest). */
@RunWith(RobolectricTestRunner::class)
class DexterUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val perm = Manifest.permission.POST_NOTIFICATIONS
    /**
     * The host activity records the activities it starts, which is how both the Dexter screen and
     * the settings screen are found.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Dexter's callbacks are posted to the main looper, so each step has to idle it before its
     * results can be seen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Denies the system prompt (permanently without [rationale]); the dialog shown. */
    private fun deny(rationale: Boolean): AlertDialog {
        shadowOf(app).denyPermissions(perm)
        // The granted callback throws, so the test fails if the permission is ever reported as
        // granted.
        DexterUtil.checkNotificationPermissionOnDemand({ throw AssertionError() }, activity, false)
        idle()
        // The DexterActivity is built from the intent the host just started, so the permission
        // result reaches the request that is waiting for it.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The rationale flag is read when the result arrives. True means an ordinary denial, and
        // false means the user chose never to be asked again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(perm, rationale)
        // -1 is PackageManager.PERMISSION_DENIED for the one permission requested.
        dexter.onRequestPermissionsResult(42, arrayOf(perm), intArrayOf(-1))
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the text of the dialog's standard message view.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun deniedShowsNoPermissionAndPermanentlyDeniedLeadsToSettings() {
        val error = deny(true)
        assertEquals(app.getString(R.string.error_no_app_notification_perm), error.message())
        // The first dialog is dismissed so that the second deny call finds its own dialog as the
        // latest one.
        error.dismiss()

        val settings = deny(false)
        assertEquals(app.getString(R.string.app_channel_notification_perm), settings.message())
        // Clicking the settings dialog's positive button should start the system notification
        // settings for this package.
        settings.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
