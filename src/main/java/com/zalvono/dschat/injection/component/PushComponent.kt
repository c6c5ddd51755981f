package com.zalvono.dschat.injection.component

import com.zalvono.dschat.injection.module.UserModule
import com.zalvono.dschat.injection.scope.UserScope
import com.zalvono.dschat.util.PushNotificationUtils
import dagger.Component

/**
 * Injects PushNotificationUtils, which can run without the app's UI (a push arriving in the
 * background). Holds the one queue of received notifications that every instance shares.
 * Implemented by [PushComponentImpl].
 */
@UserScope
@Component(modules = [UserModule::class])
interface PushComponent {
    fun inject(pushNotificationUtils: PushNotificationUtils)
}
