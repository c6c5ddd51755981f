package com.zalvono.dschat.injection.component

import com.zalvono.dschat.data.vo.chat.NotificationVo
import com.zalvono.dschat.injection.module.UserModule
import com.zalvono.dschat.util.PushNotificationUtils
import java.util.Collections

/**
 * Hand-written [PushComponent]. Its bindings come from its own [UserComponentImpl] graph; the
 * notification queue is one list, handed to every PushNotificationUtils it injects.
 */
class PushComponentImpl(module: UserModule) : PushComponent {

    private val graph = UserComponentImpl(module)

    /** Received notifications, newest first. */
    private val notifications: MutableList<NotificationVo> = Collections.synchronizedList(ArrayList())

    override fun inject(pushNotificationUtils: PushNotificationUtils) {
        pushNotificationUtils.gson = graph.gson
        pushNotificationUtils.notifications = notifications
        pushNotificationUtils.notificationHelper = graph.notificationHelper
        pushNotificationUtils.preferencesHelper = graph.preferencesHelperInstance
        pushNotificationUtils.accountManager = graph.accountManagerInstance
        pushNotificationUtils.databaseHelper = graph.databaseHelper
        pushNotificationUtils.shortcutManager = graph.chatShortcutManager
    }
}
