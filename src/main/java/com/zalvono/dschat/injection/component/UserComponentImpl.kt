/*
 * Builds the signed-in user's object graph by hand and injects fragments, services and workers
 * from it. Each scoped binding is a lazy property that asks UserModule for its instance on first
 * read and keeps it, so every consumer of this component shares it. For example, the first
 * accountManager() call creates context, account, gson, preferencesHelper, apiManager,
 * databaseHelper, cookieJar and okHttpClient in that dependency order, then AccountManager.
 * Kotlin's default lazy is synchronized, so a first read from two threads still creates one
 * instance. Unscoped bindings are Providers that call the module on every get(). Subcomponents
 * take this object as their parent and read the same properties.
 */
package com.zalvono.dschat.injection.component

import android.content.Context
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.google.gson.Gson
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.ApiManager
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.data.local.NotificationHelper
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SocketHelper
import com.zalvono.dschat.injection.module.ServiceModule
import com.zalvono.dschat.injection.module.UserModule
import com.zalvono.dschat.ui.adapter.RecipientAdapter
import com.zalvono.dschat.ui.fragment.AdvancedSearchFragment
import com.zalvono.dschat.ui.fragment.AdvancedSearchFragment_MembersInjector
import com.zalvono.dschat.ui.fragment.PrefEncryptFragment
import com.zalvono.dschat.ui.fragment.PrefEncryptFragment_MembersInjector
import com.zalvono.dschat.ui.fragment.PrefFragment
import com.zalvono.dschat.ui.fragment.PrefFragment_MembersInjector
import com.zalvono.dschat.ui.fragment.PrefInfoFragment
import com.zalvono.dschat.ui.fragment.PrefInfoFragment_MembersInjector
import com.zalvono.dschat.ui.presenter.AdvancedSearchPresenter
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter
import com.zalvono.dschat.util.ChatShortcutManager
import com.zalvono.dschat.util.DownloadCache
import com.zalvono.sylibx.login.model.LoginData
import javax.inject.Provider
import okhttp3.OkHttpClient

/**
 * Hand-written [UserComponent] (no annotation processing here): builds the bindings from
 * [UserModule], one instance per component for the `@UserScope` ones, and injects through the
 * committed `*_MembersInjector` classes as Dagger's generated component would.
 */
class UserComponentImpl(private val module: UserModule) : UserComponent {

    // Scoped bindings: created on first use, then shared by everything this component injects.
    internal val context: Context by lazy { module.provideContext() }
    /**
     * Null for a signed-out module; the HTTP client and AccountManager are then built without an
     * account.
     */
    internal val account: LoginData? by lazy { module.provideAccount() }
    internal val gson: Gson by lazy { module.provideGson() }
    /**
     * Needs context and gson first; reading it triggers those lazies.
     */
    internal val preferencesHelperInstance: PreferencesHelper by lazy {
        module.providePreferencesHelper(context, gson)
    }
    internal val apiManagerInstance: ApiManager by lazy { module.provideApiManager(preferencesHelperInstance) }
    internal val databaseHelper: DatabaseHelper by lazy { module.provideDatabaseHelper(context) }
    internal val cookieJar: ClearableCookieJar by lazy { module.provideCookieJar(context) }
    /**
     * The client carries this cookie jar, so every user of okHttpClient shares one cookie store.
     */
    internal val okHttpClient: OkHttpClient by lazy { module.provideOkHttpClient(cookieJar) }
    /**
     * Gets the same okHttpClient as socketHelper, so both send the same cookies through the same
     * interceptors.
     */
    internal val accountManagerInstance: AccountManager by lazy {
        module.provideAccountManager(
            context, account, preferencesHelperInstance, apiManagerInstance, databaseHelper, okHttpClient
        )
    }
    /**
     * Shares preferencesHelperInstance and okHttpClient with AccountManager.
     */
    internal val socketHelper: SocketHelper by lazy {
        module.provideSocketHelper(context, preferencesHelperInstance, okHttpClient)
    }
    internal val notificationHelper: NotificationHelper by lazy { module.provideNotificationHelper(context) }
    /**
     * Creating this forces accountManagerInstance to exist.
     */
    internal val chatShortcutManager: ChatShortcutManager by lazy {
        module.provideChatShortcutManager(context, accountManagerInstance)
    }
    internal val downloadCache: DownloadCache by lazy { module.provideDownloadCache(context) }

    // Unscoped bindings: a new instance on every get().
    private val prefInfoPresenterProvider = Provider<PrefInfoPresenter> {
        // Each get() makes a new presenter, but every presenter receives the one shared
        // PreferencesHelper.
        module.providePrefInfoPresenter(preferencesHelperInstance)
    }
    private val advancedSearchPresenterProvider = Provider<AdvancedSearchPresenter> {
        module.provideAdvancedSearchPresenter(accountManagerInstance)
    }
    private val recipientAdapterProvider = Provider<RecipientAdapter> { module.provideRecipientAdapter() }

    /**
     * Providers over scoped properties: every get() returns the same instance, as the injectors
     * expect for scoped dependencies.
     */
    private val preferencesHelperProvider = Provider { preferencesHelperInstance }
    private val apiManagerProvider = Provider { apiManagerInstance }
    private val accountManagerProvider = Provider { accountManagerInstance }
    private val downloadCacheProvider = Provider { downloadCache }

    /**
     * One worker component per user component, created on first request, so every worker injection
     * reads this graph's instances.
     */
    private val workerComponent: IWorkerComponent by lazy { WorkerComponentImpl(this) }

    /**
     * A new ServiceComponentImpl on each call; it holds no instances of its own and reads this
     * object's properties.
     */
    override fun plus(serviceModule: ServiceModule): ServiceComponent = ServiceComponentImpl(this, serviceModule)

    override fun workerComponent(): IWorkerComponent = workerComponent

    override fun preferencesHelper(): PreferencesHelper = preferencesHelperInstance

    override fun apiManager(): ApiManager = apiManagerInstance

    override fun accountManager(): AccountManager = accountManagerInstance

    override fun chatShortcutManager(): ChatShortcutManager = chatShortcutManager

    /**
     * The injector assigns the five providers' values to the fragment's fields; the presenter
     * provider yields a fresh presenter per injection.
     */
    override fun inject(prefFragment: PrefFragment) {
        PrefFragment_MembersInjector.create(
            prefInfoPresenterProvider,
            preferencesHelperProvider,
            apiManagerProvider,
            accountManagerProvider,
            downloadCacheProvider,
        ).injectMembers(prefFragment)
    }

    /** A PrefFragment passed as its base type is injected as a PrefFragment. */
    override fun inject(prefInfoFragment: PrefInfoFragment) {
        // After the type check the smart cast resolves this call to the PrefFragment overload at
        // compile time, so a PrefFragment goes through PrefFragment_MembersInjector rather than
        // the base injector.
        if (prefInfoFragment is PrefFragment) {
            inject(prefInfoFragment)
            return
        }
        PrefInfoFragment_MembersInjector.create(
            prefInfoPresenterProvider,
            preferencesHelperProvider,
            apiManagerProvider,
            accountManagerProvider,
            downloadCacheProvider,
        ).injectMembers(prefInfoFragment)
    }

    /**
     * This fragment's injector takes only the API manager.
     */
    override fun inject(prefEncryptFragment: PrefEncryptFragment) {
        PrefEncryptFragment_MembersInjector.create(apiManagerProvider).injectMembers(prefEncryptFragment)
    }

    /**
     * Mixes unscoped providers (presenter, adapter), which give this fragment its own instances,
     * with scoped ones.
     */
    override fun inject(advancedSearchFragment: AdvancedSearchFragment) {
        AdvancedSearchFragment_MembersInjector.create(
            advancedSearchPresenterProvider,
            preferencesHelperProvider,
            recipientAdapterProvider,
            apiManagerProvider,
        ).injectMembers(advancedSearchFragment)
    }
}
