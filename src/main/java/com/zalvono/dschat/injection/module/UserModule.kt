/*
 * Creates the objects of a signed-in user's graph from an application context and an optional
 * account. Methods take their dependencies as parameters, so a component decides the build order
 * and keeps one instance per scoped binding; calling a method twice here makes two objects. The
 * HTTP client is where the account matters: without one it has cookies only; with one it adds the
 * stored-certificate trust and, for code-login accounts that have a base URL, an interceptor that
 * resumes expired sessions.
 */
package com.zalvono.dschat.injection.module

import android.content.Context
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.google.gson.Gson
import com.zalvono.dschat.data.AccountManager
import com.zalvono.dschat.data.ApiManager
import com.zalvono.dschat.data.local.DatabaseHelper
import com.zalvono.dschat.data.local.NotificationHelper
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SocketHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.dschat.injection.scope.UserScope
import com.zalvono.dschat.ui.adapter.RecipientAdapter
import com.zalvono.dschat.ui.presenter.AdvancedSearchPresenter
import com.zalvono.dschat.ui.presenter.PrefInfoPresenter
import com.zalvono.dschat.util.ChatShortcutManager
import com.zalvono.dschat.util.DownloadCache
import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylib.syhttp3.SyHttpClient
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient

/**
 * What the signed-in user's components are built from: the context and the account. The
 * component implementations call these methods (as Dagger's generated code would) and keep one
 * instance of each [UserScope] binding.
 */
@Module
class UserModule(context: Context, private val account: LoginData?) {

    /**
     * Keeps the application context so that long-lived, user-scoped objects do not hold an
     * activity or service; falls back to the given context when that returns null.
     */
    private val context: Context = context.applicationContext ?: context

    @Provides
    fun provideContext(): Context = context

    @Provides
    fun provideAccount(): LoginData? = account

    /**
     * Returns a new Gson on each call; one-per-user comes from the component caching it, not from
     * this method.
     */
    @Provides
    @UserScope
    fun provideGson(): Gson = Gson()

    @Provides
    @UserScope
    fun providePreferencesHelper(context: Context, gson: Gson): PreferencesHelper =
        PreferencesHelper(context, gson)

    @Provides
    @UserScope
    fun provideApiManager(preferencesHelper: PreferencesHelper): ApiManager = ApiManager(preferencesHelper)

    @Provides
    @UserScope
    fun provideDatabaseHelper(context: Context): DatabaseHelper = DatabaseHelper(context)

    /** The session cookies, kept across restarts. */
    @Provides
    @UserScope
    fun provideCookieJar(context: Context): ClearableCookieJar =
        PersistentCookieJar(SetCookieCache(), SynoSharedPrefsCookiePersistor(context))

    /**
     * The account's client: its session cookies, the server certificates the user trusted, and
     * for a code-login (noise) account the resume of expired sessions.
     */
    @Provides
    @UserScope
    fun provideOkHttpClient(cookieJar: ClearableCookieJar): OkHttpClient {
        val builder = OkHttpClient.Builder().cookieJar(cookieJar)
        // A signed-out module returns a client with the cookie jar alone.
        val account = account ?: return builder.build()
        SyHttpClient(builder).trustStoredCertificates(context, account.userInputAddress)
        // Local copies let the null check below carry over to the uses, since the account's
        // properties cannot be smart-cast.
        val noise = account.noise
        val baseUrl = account.baseUrl
        if (noise != null && baseUrl != null) {
            // When the preferences hold no API table, the safe call yields null and the elvis
            // falls back to the sign-in's own table; otherwise each stored entry becomes an ApiVo
            // under the same key. A new PreferencesHelper is built on every call.
            val conn = object : ConnectionManager(context, baseUrl, account.account, account.userInputAddress, cookieJar) {
                // The API table the app keeps (AccountManager.queryApis), not only the sign-in's cache.
                override fun getWebApiInfo(): Map<String, ApiVo> = PreferencesHelper(context, Gson()).apis
                    ?.mapValues { (_, api) -> ApiVo(api.maxVersion, api.minVersion, api.path, api.format) } ?: super.getWebApiInfo()
            }
            // Added only when both noise and baseUrl are present; other accounts get no session
            // resume.
            builder.addInterceptor(
                AuthResumeInterceptor(conn, account.account, noise, SynoLoginUtil.getAuthSessionName(context))
            )
        }
        return builder.build()
    }

    /**
     * Receives the same client that provideSocketHelper gets when the component passes its one
     * scoped instance to both.
     */
    @Provides
    @UserScope
    fun provideAccountManager(
        context: Context,
        account: LoginData?,
        preferencesHelper: PreferencesHelper,
        apiManager: ApiManager,
        databaseHelper: DatabaseHelper,
        okHttpClient: OkHttpClient,
    ): AccountManager = AccountManager(context, account, preferencesHelper, apiManager, databaseHelper, okHttpClient)

    /**
     * The socket helper is handed the account's client, with its cookies and interceptors.
     */
    @Provides
    @UserScope
    fun provideSocketHelper(context: Context, preferencesHelper: PreferencesHelper, okHttpClient: OkHttpClient): SocketHelper =
        SocketHelper(context, preferencesHelper, okHttpClient)

    @Provides
    @UserScope
    fun provideNotificationHelper(context: Context): NotificationHelper = NotificationHelper(context)

    /**
     * Depends on the AccountManager, so creating it builds the account manager first.
     */
    @Provides
    @UserScope
    fun provideChatShortcutManager(context: Context, accountManager: AccountManager): ChatShortcutManager =
        ChatShortcutManager(context, accountManager)

    @Provides
    @UserScope
    fun provideDownloadCache(context: Context): DownloadCache = DownloadCache(context)

    /**
     * No scope annotation: the component asks for a new presenter each time.
     */
    @Provides
    fun providePrefInfoPresenter(preferencesHelper: PreferencesHelper): PrefInfoPresenter =
        PrefInfoPresenter(preferencesHelper)

    @Provides
    fun provideAdvancedSearchPresenter(accountManager: AccountManager): AdvancedSearchPresenter =
        AdvancedSearchPresenter(accountManager)

    /**
     * Unscoped; each injected fragment gets its own adapter.
     */
    @Provides
    fun provideRecipientAdapter(): RecipientAdapter = RecipientAdapter()
}
