/*
 * Checks that a fresh launch with no user component ends on LoginActivity with its address field
 * visible.
 */
package com.zalvono.dschat

import android.widget.EditText
import com.zalvono.dschat.ui.activity.LoginActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherWithoutAccountShowsSignIn() {
        val app = RuntimeEnvironment.getApplication() as App
        // The precondition is that no account is set up before launch.
        assertNull(app.userComponent)

        val activity = launchApp()

        assertTrue(activity is LoginActivity)
        assertTrue(activity.findViewById<EditText>(R.id.input_address).isShown)
    }
}
