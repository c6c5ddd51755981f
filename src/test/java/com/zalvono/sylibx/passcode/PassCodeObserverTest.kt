package com.zalvono.sylibx.passcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.sylibx.passcode.ui.PassCodeActivity
import com.zalvono.sylibx.passcode.utils.ConfigProvider
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PassCodeObserverTest {
    private var now = 1_000_000_000L
    private val open = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        ConfigProvider.clock = { now }
    }

    @After
    fun tearDown() {
        open.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        PassCodeObserver.getInstance().shouldShowPassCode = false
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(type, intent).setup().also { open += it }

    /**
     * Sends the app to background, lets [ms] pass and brings it back; returns what it opened. The
     * process events are what ProcessLifecycleOwner sends (its start-up init runs once per JVM).
     */
    private fun away(c: ActivityController<*>, ms: Long): Intent? {
        c.pause().stop()
        PassCodeObserver.getInstance().onBackground()
        now += ms
        PassCodeObserver.getInstance().onForeground()
        c.restart().resume()
        return shadowOf(c.get()).nextStartedActivity
    }

    private fun lock() {
        PassCodeSettings.setPassCode("1234")
        PassCodeSettings.setPassCodeExpiration(1)
    }

    private fun type(c: ActivityController<PassCodeActivity>, code: String) {
        c.get().findViewById<EditText>(R.id.passcode_input).setText(code)
        c.get().findViewById<View>(R.id.passcode_button).performClick()
    }

    private fun shown(c: ActivityController<PassCodeActivity>, id: Int) = c.get().findViewById<View>(id).isShown

    @Test
    fun returnAfterExpirationAsksPassCode() {
        val c = start(LoginActivity::class.java)
        lock()
        val intent = away(c, 60_000)!!
        assertEquals(PassCodeActivity::class.java.name, intent.component!!.className)

        val p = start(PassCodeActivity::class.java, intent)
        type(p, "9999")
        assertEquals(p.get().getString(R.string.passcode_error_wrong),
            p.get().findViewById<TextView>(R.id.passcode_error).text.toString())
        assertFalse(p.get().isFinishing)
        type(p, "1234")
        assertTrue(p.get().isFinishing)
    }

    @Test
    fun noPassCodeBeforeExpirationWhenOffOrSkipped() {
        val c = start(LoginActivity::class.java)
        lock()
        assertNull(away(c, 59_000))
        PassCodeSettings.clearPassCode()
        assertNull(away(c, 60_000))
        lock()
        PassCodeObserver.getInstance().skipPassCode = true
        assertNull(away(c, 60_000))
        assertTrue(away(c, 60_000) != null)
    }

    @Test
    fun activityNotNeedingPassCodeIsNotCovered() {
        val c = start(PassCodeActivity::class.java, settingsIntent())
        lock()
        assertNull(away(c, 60_000))
        assertTrue(PassCodeObserver.getInstance().shouldShowPassCode)
    }

    class Settings : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(com.zalvono.dschat.R.xml.pref_setting)
        }
    }

    /** The intent of the settings screen's passcode entry. */
    private fun settingsIntent(): Intent {
        val host = start(Activity::class.java)
        val prefs = Settings()
        host.get().fragmentManager.beginTransaction().add(prefs, null).commitNow()
        host.pause().stop().destroy()
        return prefs.findPreference("passcode").intent
    }

    @Test
    fun settingsSetChangeTurnOffAndExpirationPersist() {
        var p = start(PassCodeActivity::class.java, settingsIntent())
        type(p, "12")
        assertTrue(shown(p, R.id.passcode_error))
        type(p, "1234")
        type(p, "4321")
        assertTrue(shown(p, R.id.passcode_error))
        type(p, "1234")
        type(p, "1234")
        assertTrue(shown(p, R.id.passcode_options))
        (p.get().findViewById<RadioGroup>(R.id.passcode_expiration).getChildAt(2) as RadioButton).performClick()

        p = start(PassCodeActivity::class.java, settingsIntent())
        type(p, "1234")
        assertTrue((p.get().findViewById<RadioGroup>(R.id.passcode_expiration).getChildAt(2) as RadioButton).isChecked)
        assertEquals(300_000L, PassCodeSettings.getPassCodeExpirationDuration())
        p.get().findViewById<View>(R.id.passcode_change).performClick()
        type(p, "5678")
        type(p, "5678")
        assertTrue(shown(p, R.id.passcode_options))

        p = start(PassCodeActivity::class.java, settingsIntent())
        type(p, "1234")
        assertFalse(shown(p, R.id.passcode_options))
        type(p, "5678")
        p.get().findViewById<View>(R.id.passcode_turn_off).performClick()
        assertFalse(PassCodeSettings.passCodeEnable)
        assertTrue(p.get().isFinishing)
    }
}
