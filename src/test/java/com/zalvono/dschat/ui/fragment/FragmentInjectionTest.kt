/*
 * Builds UserComponentImpl directly from a UserModule and a fixed LoginData, with no server, and
 * checks what its members injectors set on fragments and which interceptors its OkHttp client
 * gets.
 */
package com.zalvono.dschat.ui.fragment

import com.zalvono.dschat.App
import com.zalvono.dschat.injection.component.UserComponentImpl
import com.zalvono.dschat.injection.module.UserModule
import com.zalvono.sylibx.login.codeauth.AuthResumeInterceptor
import com.zalvono.sylibx.login.codeauth.NoiseData
import com.zalvono.sylibx.login.model.LoginData
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FragmentInjectionTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val account = LoginData("127.0.0.1", "alice", false, baseUrl = "http://127.0.0.1:1/".toHttpUrl())

    @Test
    fun userComponentInjectsThroughTheMembersInjectors() {
        // Component-scoped objects must be the same instances the component's accessors return,
        // while each fragment gets its own presenter.
        val component = UserComponentImpl(UserModule(app, account))
        val search = AdvancedSearchFragment().also { component.inject(it) }
        assertNotNull(search.mPresenter)
        assertSame(component.preferencesHelper(), search.mPreferencesHelper)
        assertSame(component.apiManager(), search.mApiManager)
        // A set of size three means the three adapters are distinct objects.
        assertEquals(3, setOf(search.mChannelAdapter, search.mUserAdapter, search.mMentionAdapter).size)

        // The cast selects the PrefInfoFragment injector for a PrefFragment.
        val settings = PrefFragment().also { component.inject(it as PrefInfoFragment) }
        assertSame(component.accountManager(), settings.mAccountManager)
        assertNotSame(search.mPresenter, settings.mPresenter)
        assertSame(component.apiManager(), PrefEncryptFragment().also { component.inject(it) }.mApiManager)
    }

    @Test
    fun onlyACodeLoginAccountsClientResumesSessions() {
        fun resumes(account: LoginData) =
            UserComponentImpl(UserModule(app, account)).okHttpClient.interceptors.any { it is AuthResumeInterceptor }
        // Only an account carrying NoiseData gets an AuthResumeInterceptor, and the plain account
        // gets none.
        assertTrue(resumes(account.copy(noise = NoiseData("pk", "sk", "rs"))))
        assertEquals(false, resumes(account))
    }
}
