/*
 * Pairs each permission with the message shown in DexterUtil's go-to-settings dialog and an
 * optional message for its plain denial dialog; isNotificationRelated picks which settings screen
 * applies.
 */
package com.zalvono.dschat.util.permission

import com.zalvono.dschat.R

enum class ChatPermission(val permissionStringResource: Int, val noPermissionStringResource: Int?) {

    EXTERNAL_STORAGE(R.string.external_storage_perm, R.string.error_no_external_read_perm), CAMERA(
        R.string.camera_perm, R.string.str_error_no_camera_permission
    ),
    PHONE_CALL(R.string.phone_call_perm, R.string.error_no_phone_call_perm), AUDIO_RECORD(
        R.string.audio_record_perm, R.string.error_no_audio_record_perm
    ),
    /**
     * A null denial message means DexterUtil shows no error dialog for this permission.
     */
    NOTIFICATION_CHANNEL(R.string.notification_channel_perm, null),

    APP_CHANNEL_NOTIFICATION(
        R.string.app_channel_notification_perm, R.string.error_no_app_notification_perm
    );

    fun isNotificationRelated() = this == APP_CHANNEL_NOTIFICATION || this == NOTIFICATION_CHANNEL
}
