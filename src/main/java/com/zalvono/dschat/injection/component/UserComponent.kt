package com.zalvono.dschat.injection.component

import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.ApiManager
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.injection.module.ServiceModule
import com.zalvono.dschat.injection.module.UserModule
import com.zalvono.dschat.injection.scope.UserScope
import com.zalvono.dschat.ui.fragment.AdvancedSearchFragment
import com.zalvono.dschat.ui.fragment.PrefEncryptFragment
import com.zalvono.dschat.ui.fragment.PrefFragment
import com.zalvono.dschat.ui.fragment.PrefInfoFragment
import com.zalvono.dschat.util.ChatShortcutManager
import dagger.Component

/**
 * The signed-in user's object graph (one per account, made by App.createUserComponent).
 * Implemented by hand in [UserComponentImpl], injecting through the `*_MembersInjector` classes.
 */
@UserScope
@Component(modules = [UserModule::class])
interface UserComponent {
    fun plus(serviceModule: ServiceModule): ServiceComponent

    /** The subcomponent that injects the WorkManager workers. */
    fun workerComponent(): IWorkerComponent

    fun preferencesHelper(): PreferencesHelper

    fun apiManager(): ApiManager

    fun accountManager(): AccountManager

    /** Names unnamed conversations ([ChatShortcutManager.getChannelDisPlayName]) once made. */
    fun chatShortcutManager(): ChatShortcutManager

    fun inject(prefFragment: PrefFragment)

    fun inject(prefInfoFragment: PrefInfoFragment)

    fun inject(prefEncryptFragment: PrefEncryptFragment)

    fun inject(advancedSearchFragment: AdvancedSearchFragment)
}
