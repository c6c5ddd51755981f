/*
 * Wraps Dexter permission checks for chat features and turns denials into dialogs that lead the
 * user to the matching settings screen. The storage and notification entry points choose
 * permissions by API level and pass a listener to checkPermission or checkPermissionList. They
 * then either call the caller's callback or hand the denial to a dialog path. onPermissionDenied
 * picks by permanence between a plain error dialog and a settings dialog, and the settings path is
 * routed by ChatPermission.isNotificationRelated to app details, app notification or channel
 * notification settings. Every dialog is skipped while the activity is finishing.
 */
package com.zalvono.dschat.util.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.BasePermissionListener
import com.karumi.dexter.listener.single.PermissionListener
import com.zalvono.dschat.R
import com.zalvono.dschat.data.local.NotificationHelper
import com.zalvono.dschat.util.LoggerUtil
import com.zalvono.dschat.util.permission.ChatPermission.APP_CHANNEL_NOTIFICATION
import com.zalvono.dschat.util.permission.ChatPermission.NOTIFICATION_CHANNEL

object DexterUtil {

    /**
     * Runs a Dexter check for one permission; the outcome arrives later through the listener, not
     * as a return value.
     */
    @JvmStatic
    fun checkPermission(
        listener: PermissionListener, permission: String, context: Context
    ) {
        Dexter.withContext(context).withPermission(permission).withListener(listener).check()
    }

    @JvmStatic
    fun checkPermissionList(
        listener: MultiplePermissionsListener,
        permissionList: List<String>,
        activity: Activity
    ) {
        // The listener receives one report covering every entry in permissionList.
        Dexter.withContext(activity).withPermissions(permissionList).withListener(listener)
            .check()
    }

    @JvmStatic
    fun checkReadExternalStoragePermission(
        onPermissionsChecked: (multiplePermissionsReport: MultiplePermissionsReport, activity: Activity) -> Unit,
        activity: Activity,
        locationAccessRequest: LocationAccessRequest = LocationAccessRequest.Optional
    ) {
        // API 33 and later split storage reads into per-media permissions, so images and video are
        // requested instead of READ_EXTERNAL_STORAGE.
        val permissionList: MutableList<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mutableListOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val isAtLeastQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // Media location only exists as a runtime permission from API 29, and None leaves it out.
        // Example: API 34 with Optional requests three permissions, while API 28 requests only
        // READ_EXTERNAL_STORAGE.
        if (isAtLeastQ && locationAccessRequest != LocationAccessRequest.None) {
            permissionList.add(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }
        checkPermissionList(object : BaseMultiplePermissionsListener() {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                // An optional media location request must not count as a denial
                if (isAtLeastQ && locationAccessRequest == LocationAccessRequest.Optional) {
                    // Mandatory skips this removal, so a refused media location stays in the
                    // report the callback receives.
                    report.deniedPermissionResponses.removeIf { it.permissionName == Manifest.permission.ACCESS_MEDIA_LOCATION }
                }
                onPermissionsChecked.invoke(report, activity)
            }
        }, permissionList, activity)
    }

    @JvmStatic
    @SuppressLint("InlinedApi")
    fun checkNotificationPermissionOnDemand(onPermissionGranted: () -> Unit, activity: Activity, isRequiredNotificationChannel: Boolean) {
        // Below API 33 posting notifications needs no runtime grant, so the callback runs without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onPermissionGranted.invoke()
            return
        }

        // The grant and denial handlers are chosen up front so the listener below only forwards to
        // them. When a channel is required, a granted app permission still needs
        // NotificationHelper to report the channel enabled; otherwise the user is offered the
        // channel settings instead of the callback.
        val (onAppNotificationGranted, onAppNotificationDenied) = if (isRequiredNotificationChannel) {
            { _: PermissionGrantedResponse ->
                if (NotificationHelper.isNotificationChannelEnabled(activity)) onPermissionGranted.invoke() else
                    showDirectToNotificationSettingDialog(activity, NOTIFICATION_CHANNEL)
            } to { response: PermissionDeniedResponse ->
                onIfNotPermanentlyDenied(activity, response, APP_CHANNEL_NOTIFICATION)
            }
        } else {
            { _ : PermissionGrantedResponse -> onPermissionGranted.invoke() } to
                        { response: PermissionDeniedResponse ->
                            onPermissionDenied(activity, response, APP_CHANNEL_NOTIFICATION) }
        }

        // The caller's callback runs only from a grant handler; every denial path ends in a dialog
        // or nothing.
        checkPermission(object : BasePermissionListener() {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                onAppNotificationGranted(response)
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                onAppNotificationDenied(response)
            }
        }, Manifest.permission.POST_NOTIFICATIONS, activity)
    }

    @JvmStatic
    fun onPermissionDenied(
        activity: Activity,
        response: PermissionDeniedResponse,
        chatPermission: ChatPermission
    ) {
        // After a permanent denial the system prompt no longer appears, so only settings can grant
        // it; otherwise a plain error dialog explains the refusal.
        if (response.isPermanentlyDenied) {
            showDirectToSettingDialog(activity, chatPermission)
        } else {
            showNoPermissionDialog(activity, chatPermission)
        }
    }

    private fun onIfNotPermanentlyDenied(
        activity: Activity,
        response: PermissionDeniedResponse,
        chatPermission: ChatPermission
    ) {
        if (!response.isPermanentlyDenied) {
            showDirectToSettingDialog(activity, chatPermission)
        }
    }

    private fun showDirectToSettingDialog(
        activity: Activity,
        chatPermission: ChatPermission
    ) {
        // Notification permissions have their own settings screens; every other permission goes to
        // the app details page.
        if (chatPermission.isNotificationRelated()) {
            showDirectToNotificationSettingDialog(activity, chatPermission)
        } else {
            showDirectToAppSettingDialog(activity, chatPermission)
        }
    }

    @JvmStatic
    fun showDirectToAppSettingDialog(
        activity: Activity,
        chatPermission: ChatPermission
    ) {
        // The package URI tells the details screen which app to open.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.packageName)
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK lets the settings screen start in its own task rather than this app's.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        internalShowDirectToSettingDialog(activity, chatPermission, intent)
    }

    @SuppressLint("InlinedApi")
    private fun showDirectToNotificationSettingDialog(
        activity: Activity, chatPermission: ChatPermission
    ) {
        // Both callers pass notification permissions; this check keeps any other permission from
        // reaching the notification settings intent.
        if (!chatPermission.isNotificationRelated()) return

        val intent =
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                activity.packageName
            )
        // The channel case swaps in the channel settings action and adds NotificationHelper's
        // channel ID, keeping the package extra that screen also reads.
        if (chatPermission == NOTIFICATION_CHANNEL) {
            intent.action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationHelper.channelId)
        }
        internalShowDirectToSettingDialog(activity, chatPermission, intent)
    }

    private fun internalShowDirectToSettingDialog(
        activity: Activity,
        chatPermission: ChatPermission,
        intent: Intent
    ) {
        // A finishing activity cannot host a new dialog window, so nothing is shown.
        if (activity.isFinishing) return
        // The message is the permission's settings text; Cancel has no listener and only closes
        // the dialog.
        AlertDialog.Builder(activity).setMessage(activity.getString(chatPermission.permissionStringResource))
            .setPositiveButton(
                R.string.settings
            ) { _: DialogInterface?, _: Int ->
                if (activity.isFinishing) return@setPositiveButton
                // The click can arrive after the activity began finishing, which the check just
                // above covers; a device without the target settings screen raises
                // ActivityNotFoundException, which is logged instead of crashing.
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    LoggerUtil.e("startActivity fail ", e)
                }
            }.setNegativeButton(
                R.string.str_cancel, null
            ).show()
    }

    @JvmStatic
    private fun showNoPermissionDialog(
        activity: Activity,
        chatPermission: ChatPermission
    ) {
        // NOTIFICATION_CHANNEL has no denial message, so it never gets this dialog.
        if (activity.isFinishing || chatPermission.noPermissionStringResource == null) return
        AlertDialog.Builder(activity).setTitle(R.string.error)
            .setMessage(activity.getString(chatPermission.noPermissionStringResource))
            .setPositiveButton(R.string.str_ok, null)
            .show()
    }

    @JvmStatic
    fun checkReadExternalStoragePermission(
        onPermissionsChecked: (multiplePermissionsReport: MultiplePermissionsReport, activity: Activity) -> Unit,
        activity: Activity
    ) {
        // Two-argument form for Java callers, who cannot use the Kotlin default; it passes
        // Optional, so a refused media location is dropped from the report.
        checkReadExternalStoragePermission(onPermissionsChecked, activity, LocationAccessRequest.Optional)
    }

}
