package com.zalvono.dschat

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.robolectric.Shadows.shadowOf
import standin.nas.NasServer

/** Runs the main looper until [done] holds (background work posts its results to it). */
fun waitFor(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * Starts the app without an account and signs [account] in on [server]: the session the sign-in
 * service opens reaches LoginActivity's success handler as the sign-in reports it. Returns the
 * intent LoginActivity then starts.
 */
fun signIn(server: NasServer, account: String = "alice"): Intent {
    val login = launchApp() as LoginActivity
    val data = LoginData("127.0.0.1", account, false, baseUrl = "http://127.0.0.1:${server.httpPort}/".toHttpUrl())
    ViewModelProvider(login)[BaseLoginViewModel::class.java].authResult.value = AuthVo(sid = server.state.newSession(account, "Chat")) to data
    var next: Intent? = null
    waitFor { shadowOf(login).nextStartedActivity?.also { next = it } != null }
    return next!!
}
