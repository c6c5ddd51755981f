/*
 * Drives the passcode lock under Robolectric with a clock the tests move by hand. A test
 * backgrounds a running activity through away, which sends the observer its background and
 * foreground events, advances the fake time between them and reports which activity, if any, was
 * started on return. The observer is one shared instance whose clock reads the now field, so reset
 * must restore the system clock and clear its show flag after each test. Other tests open
 * PassCodeActivity with the intent carried by the settings screen's passcode preference, then work
 * it by typing codes and clicking its buttons.
 */
package com.zalvono.sylibx.passcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.sylibx.passcode.ui.PassCodeActivity
import com.zalvono.sylibx.passcode.utils.ConfigProvider
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PassCodeObserverTest {
    private var now = 1_000_000_000L
    /**
     * Installing the clock here makes every read of ConfigProvider.clock return now, so adding to
     * now is the only way time passes for the observer during a test.
     */
    private val observer = PassCodeObserver.getInstance().also { ConfigProvider.clock = { now } }

    @After
    fun reset() {
        ConfigProvider.clock = System::currentTimeMillis
        // The observer is a singleton that outlives each test, so a flag left set would leak into
        // the next one.
        observer.shouldShowPassCode = false
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(type, intent).setup().get()

    /** Background for [ms] (events as ProcessLifecycleOwner sends them); returns what opened. */
    private fun away(c: ActivityController<*>, ms: Long): Intent? {
        // The order mirrors a real trip away: the activity stops before onBackground is sent, and
        // the clock moves only between the two process events, so the gap the observer measures is
        // exactly ms.
        c.pause().stop()
        observer.onBackground()
        now += ms
        observer.onForeground()
        c.restart().resume()
        // This is null when nothing was started on return, which is how the tests read that no
        // passcode was asked for.
        return shadowOf(c.get()).nextStartedActivity
    }

    private fun lock() {
        PassCodeSettings.setPassCode("1234")
        // With expiration option 1, the tests expect an absence of 60 000 ms to ask for the code
        // and one of 59 000 ms not to.
        PassCodeSettings.setPassCodeExpiration(1)
    }

    private fun PassCodeActivity.type(code: String) {
        findViewById<EditText>(R.id.passcode_input).setText(code)
        findViewById<View>(R.id.passcode_button).performClick()
    }

    private fun PassCodeActivity.shown(id: Int) = findViewById<View>(id).isShown

    @Test
    fun returnAfterExpirationAsksPassCode() {
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        lock()
        val intent = away(c, 60_000)!!
        assertEquals(PassCodeActivity::class.java.name, intent.component!!.className)
        val p = start(PassCodeActivity::class.java, intent)
        p.type("9999")
        assertTrue(p.shown(R.id.passcode_error) && !p.isFinishing)
        p.type("1234")
        assertTrue(p.isFinishing)
    }

    @Test
    fun noPassCodeBeforeExpirationWhenOffOrSkipped() {
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        lock()
        assertNull(away(c, 59_000))
        PassCodeSettings.clearPassCode()
        assertNull(away(c, 60_000))
        lock()
        observer.skipPassCode = true
        assertNull(away(c, 60_000))
        // skipPassCode spares only one return, because the very next absence of the same length
        // asks again.
        assertTrue(away(c, 60_000) != null)
    }

    @Test
    fun activityNotNeedingPassCodeIsNotCovered() {
        val c = Robolectric.buildActivity(PassCodeActivity::class.java, settingsIntent()).setup()
        lock()
        assertNull(away(c, 60_000))
        // The observer still marks the code as due, but an activity opened from settings is not
        // covered by another PassCodeActivity.
        assertTrue(observer.shouldShowPassCode)
    }

    class Settings : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(com.zalvono.dschat.R.xml.pref_setting)
        }
    }

    /** The intent of the settings screen's passcode entry. */
    private fun settingsIntent(): Intent {
        val prefs = Settings()
        // commitNow attaches the fragment at once, so its preferences exist before findPreference
        // runs.
        start(Activity::class.java).fragmentManager.beginTransaction().add(prefs, null).commitNow()
        return prefs.findPreference("passcode").intent
    }

    private fun PassCodeActivity.expiration(i: Int) = findViewById<RadioGroup>(R.id.passcode_expiration).getChildAt(i) as RadioButton

    @Test
    fun settingsSetChangeTurnOffAndExpirationPersist() {
        var p = start(PassCodeActivity::class.java, settingsIntent())
        p.type("12")
        p.type("1234")
        p.type("4321")
        // A confirmation that differs from the first entry shows the error view.
        assertTrue(p.shown(R.id.passcode_error))
        p.type("1234")
        p.type("1234")
        p.expiration(2).performClick()

        p = start(PassCodeActivity::class.java, settingsIntent())
        p.type("1234")
        assertTrue(p.expiration(2).isChecked)
        // Expiration option index 2 persists as a duration of 300 000 ms.
        assertEquals(300_000L, PassCodeSettings.getPassCodeExpirationDuration())
        p.findViewById<View>(R.id.passcode_change).performClick()
        p.type("5678")
        p.type("5678")

        p = start(PassCodeActivity::class.java, settingsIntent())
        p.type("1234")
        // After the change, the old code no longer opens the options, but the new code does.
        assertFalse(p.shown(R.id.passcode_options))
        p.type("5678")
        p.findViewById<View>(R.id.passcode_turn_off).performClick()
        assertFalse(PassCodeSettings.passCodeEnable)
        assertTrue(p.isFinishing)
    }
}
