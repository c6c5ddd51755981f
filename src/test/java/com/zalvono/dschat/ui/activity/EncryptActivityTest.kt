/*
 * Drives EncryptActivity against a local NasServer and checks which passphrase runs succeed and
 * which key pair each leaves stored for alice. The instance subscribes to the process-wide
 * EventBus when it is constructed and collects PasscodeEvent actions. run submits one form and
 * counts as success only a finished activity with RESULT_OK whose oldest collected event is
 * "key_update".
 */
package com.zalvono.dschat.ui.activity

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.zalvono.dschat.R
import com.zalvono.dschat.data.event.PasscodeEvent
import com.zalvono.dschat.data.key.SyKeyPair
import com.zalvono.dschat.ui.fragment.signedIn
import com.zalvono.dschat.waitFor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.nas.NasServer

@RunWith(RobolectricTestRunner::class)
class EncryptActivityTest {
    private val nas = NasServer().start(0, 0)
    private val prefs = signedIn(nas, "alice")
    /**
     * Inside also, this is the test instance rather than the list, so the instance itself is
     * registered; field order puts this after the sign-in.
     */
    private val events = mutableListOf<String>().also { EventBus.getDefault().register(this) }

    @Subscribe
    fun onEvent(event: PasscodeEvent) {
        events += event.action()
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(this)
        nas.stop()
    }

    /** Runs [option] as the settings start it; true when it ended with OK and "key_update". */
    private fun run(option: Int, passphrase: String, confirm: String = passphrase, old: String = ""): Boolean {
        val intent = Intent().putExtra("encryptOption", option)
        val activity = Robolectric.buildActivity(EncryptActivity::class.java, intent).setup().get()
        mapOf(R.id.old_passphrase to old, R.id.passphrase to passphrase, R.id.confirm_passphrase to confirm)
            .forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        val submit = activity.findViewById<Button>(R.id.encrypt_submit)
        submit.performClick()
        // The condition accepts either outcome: a finished activity, or the submit button enabled
        // again after a rejected entry.
        waitFor { activity.isFinishing || submit.isEnabled }
        // Short-circuiting means a failed run consumes no event; a successful run that posted none
        // would make removeAt(0) throw.
        return activity.isFinishing && shadowOf(activity).resultCode == Activity.RESULT_OK &&
            events.removeAt(0) == "key_update"
    }

    /** Another device of the same user: the public key is known, the private key is not. */
    private fun forgetPrivateKey() = prefs.keyPair!!.also { prefs.keyPair = SyKeyPair(it.publicKey) }

    @Test
    fun setUpThenRecoverWithThePassphrase() {
        assertTrue(!run(9000, "one", confirm = "two") && run(9000, "secret"))
        val keys = forgetPrivateKey()
        // A wrong passphrase leaves the private key absent rather than storing anything.
        assertTrue(!run(9001, "wrong") && prefs.keyPair!!.privateKey == null)
        assertTrue(run(9001, "secret"))
        assertEquals(keys, prefs.keyPair)

        prefs.keyPair = null
        // With no stored pair, set-up brings back only the original public key and no private key,
        // as the next assert shows.
        assertTrue(run(9000, "other"))
        assertEquals(SyKeyPair(keys.publicKey), prefs.keyPair)
        // Every successful run above consumed exactly its one key_update, and nothing extra was
        // posted.
        assertTrue(events.isEmpty())
    }

    @Test
    fun changePassphraseThenRenewKeyPair() {
        assertTrue(run(9000, "secret"))
        val keys = prefs.keyPair
        assertTrue(!run(9002, "new", old = "wrong") && run(9002, "new", old = "secret"))
        assertEquals(keys, prefs.keyPair)

        assertTrue(!run(9003, "secret") && run(9003, "new"))
        val renewed = forgetPrivateKey()
        // Option 9003 with the current passphrase produced a new public key, and the old
        // passphrase no longer unlocks it below.
        assertNotEquals(keys!!.publicKey, renewed.publicKey)
        assertTrue(!run(9001, "secret") && run(9001, "new"))
        assertEquals(renewed, prefs.keyPair)
    }
}
