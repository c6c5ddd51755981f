/*
 * Opens the settings screens from MainActivity's menu under Robolectric and drives their
 * preferences directly through their listeners. The tests check stored values, started activities,
 * dialogs, and the encryption entries shown for each key state. signedIn is shared with
 * EncryptActivityTest; it writes a session cookie and an account for a NasServer user and loads
 * the API table before any screen opens. open first unregisters each fragment opened earlier from
 * EventBus, then launches the app, clicks a menu item and builds PreferenceActivity from the
 * started intent, keeping the new fragment in opened. stop repeats the unregistering and stops the
 * server.
 */
package com.zalvono.dschat.ui.fragment

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.preference.Preference
import android.preference.PreferenceGroup
import android.provider.Settings
import android.text.format.Formatter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.gson.Gson
import com.karumi.dexter.DexterActivity
import com.zalvono.dschat.App
import com.zalvono.dschat.R
import com.zalvono.dschat.data.event.PasscodeEvent
import com.zalvono.dschat.data.key.SyKeyPair
import com.zalvono.dschat.data.local.PreferencesHelper
import com.zalvono.dschat.data.remote.SynoSharedPrefsCookiePersistor
import com.zalvono.dschat.launchApp
import com.zalvono.dschat.signIn
import com.zalvono.dschat.ui.activity.LoginActivity
import com.zalvono.dschat.ui.activity.PreferenceActivity
import com.zalvono.dschat.ui.activity.PreferenceCacheActivity
import com.zalvono.dschat.waitFor
import com.zalvono.sylibx.login.model.LoginData
import java.io.File
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.nas.ApiEntry
import standin.nas.NasServer

/** [account]'s session on [nas], stored as the app's sign-in stores it. */
fun signedIn(nas: NasServer, account: String): PreferencesHelper {
    val app = RuntimeEnvironment.getApplication()
    SynoSharedPrefsCookiePersistor(app).saveAll(listOf(Cookie.Builder().name("id")
        .value(nas.state.newSession(account, "Chat")).hostOnlyDomain("127.0.0.1").build()))
    return PreferencesHelper(app, Gson()).apply {
        this.account = LoginData("127.0.0.1", account, false, baseUrl = "http://127.0.0.1:${nas.httpPort}/".toHttpUrl())
        // The user id is read from the server state, so it matches the id the server holds for
        // this account.
        myUserId = nas.state.user(account)!!.userId
        setAllowEncryption(true)
        // Blocking on queryApis makes the API table available before a screen opens; single()
        // throws unless exactly one value is emitted.
        App.getInstance(app).createUserComponent(app)!!.accountManager().queryApis().toBlocking().single()
    }
}

@RunWith(RobolectricTestRunner::class)
class PrefFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nas = NasServer().start(0, 0)
    private lateinit var activity: Activity
    private val opened = mutableListOf<Any>()

    @After
    fun stop() {
        forget()
        nas.stop()
    }

    /** Earlier screens stop listening to the (process-wide) EventBus. */
    private fun forget() = opened.onEach { EventBus.getDefault().unregister(it) }.clear()

    /** Opens a settings screen from MainActivity's menu. */
    private fun <T : Any> open(menuId: Int = R.id.menu_settings): T {
        forget()
        val main = launchApp()
        shadowOf(main).clickMenuItem(menuId)
        val intent = shadowOf(main).nextStartedActivity
        // activity always holds the most recently opened PreferenceActivity, which started() and
        // the result helpers read.
        activity = Robolectric.buildActivity(PreferenceActivity::class.java, intent).setup().get()
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        return (activity.fragmentManager.findFragmentById(android.R.id.content) as T).also { opened += it }
    }

    private fun idle() = waitFor { true }

    /**
     * Each call takes and removes the next started intent, so calls must follow the order in which
     * activities were started.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Calls the click listener directly, bypassing the view, then lets pending work run.
     */
    private fun Preference.click() = onPreferenceClickListener.onPreferenceClick(this).also { idle() }

    /**
     * Calling the change listener directly skips the Preference's own persisting, so checks on
     * PreferencesHelper see only what the listener stored.
     */
    private fun Preference.change(value: Any) = onPreferenceChangeListener.onPreferenceChange(this, value)

    /**
     * Idles before clicking so the dialog is showing, and idles after so the button's handling
     * completes.
     */
    private fun confirm(which: Int) {
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    private fun PreferenceGroup.keys() = (0 until preferenceCount).map { getPreference(it).key }

    /**
     * Returns null when the fragment has no encrypt category at all, which is distinct from an
     * empty category.
     */
    private fun PrefFragment.encryptKeys() = (findPreference("encrypt") as PreferenceGroup?)?.keys()

    @Test
    fun generalSettingsAreStoredAndDarkModeApplied() {
        val prefs = signedIn(nas, "alice")
        val fragment = open<PrefFragment>()
        fragment.findPreference("send_by_enter").change(true)
        fragment.findPreference("image_upload_quality").change("low")
        fragment.findPreference("preview_new_message").change("none")
        fragment.findPreference("title_sort_by").change("TIME")
        // Each listener must have written its value into the matching PreferencesHelper field.
        assertEquals(listOf(true, "low", "none", "TIME"),
            listOf(prefs.sendByEnter, prefs.imageUploadQuality, prefs.postPreviewMode, prefs.sortMethod))

        // "Off" keeps the configuration: only the fragment recreates its activity.
        fragment.findPreference("dark_mode").change("1")
        idle()
        assertEquals(1, prefs.darkMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(activity.isDestroyed)
        // The default night mode is process-wide static state, so it is reset for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun sortMethodIsHiddenAndNameWhenTheServerCannotSort() {
        // Replacing the Channel API entry makes the fragment drop the sort preference and rewrite
        // a stored TIME to NAME, unlike the default table that MainActivityTest checks.
        nas.apis["SYNO.Chat.Channel"] = ApiEntry(1, 1, "entry.cgi")
        val prefs = signedIn(nas, "alice")
        prefs.sortMethod = "TIME"
        assertNull(open<PrefFragment>().findPreference("title_sort_by"))
        assertEquals("NAME", prefs.sortMethod)
    }

    @Test
    fun cacheIsShownAndClearedAfterConfirmation() {
        signedIn(nas, "alice")
        // A 5000-byte file under the download cache makes the summary differ from the formatted
        // zero size.
        val file = File(app.cacheDir, "download/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000)) }
        val cachePref = open<PrefFragment>().findPreference("cache_management")
        val empty = Formatter.formatShortFileSize(app, 0)
        assertTrue(cachePref.summary != empty)

        cachePref.click()
        // The cache screen is built from the intent that the preference click started, and it must
        // show the same size as the summary.
        val cache = Robolectric.buildActivity(PreferenceCacheActivity::class.java, started()).setup().get()
        val size = cache.findViewById<TextView>(R.id.cache_used_size)
        assertEquals(cachePref.summary, size.text)
        val clear = cache.findViewById<Button>(R.id.clear_cache)
        clear.performClick()
        // The negative button leaves the file in place; only the positive one deletes it and
        // resets the shown size to zero.
        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(file.exists())
        clear.performClick()
        confirm(AlertDialog.BUTTON_POSITIVE)
        waitFor { !file.exists() && size.text == empty }
    }

    @Test
    fun notificationSettingAsksPermissionThenOpensSystemSettings() {
        signedIn(nas, "alice")
        open<PrefFragment>().findPreference("notification_setting").click()
        // The click starts Dexter's permission activity, and the grant is applied to the shadow
        // application before the result is delivered.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, started()).setup().get()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        dexter.onRequestPermissionsResult(42, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        idle()
        // After the grant, the next started intent is the system notification settings for this
        // package.
        val intent = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun aboutShowsAnalyticsPrivacyVersionAndHiddenLogSwitch() {
        signedIn(nas, "alice")
        val fragment = open<PrefFragment>()
        assertEquals(app.getString(R.string.str_off), fragment.findPreference("analytics").summary)
        assertNull(fragment.findPreference("eula"))
        fragment.findPreference("privacy_statement").click()
        val link = started()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(app.getString(R.string.privacy_policy_link), link.dataString)

        val version = fragment.findPreference("version")
        assertEquals("1.0.0", version.summary)
        // Seven clicks per round: the first round's last toast says the app log is enabled, and
        // the second round's says it is disabled again.
        val toasts = (1..2).map { repeat(7) { version.click() }; ShadowToast.getTextOfLatestToast() }
        assertEquals(listOf(R.string.app_log_enabled, R.string.app_log_disabled).map { app.getString(it) }, toasts)
    }

    @Test
    fun infoShowsAccountAndSignsOutAfterConfirmation() {
        val prefs = signedIn(nas, "alice")
        val fragment = open<PrefFragment>()
        val info = fragment.findPreference("account_info")
        // The title holds the account name and the summary holds the host from the stored
        // LoginData.
        assertEquals(listOf("alice", "127.0.0.1"), listOf(info.title, info.summary))

        fragment.findPreference("sign_out").click()
        confirm(AlertDialog.BUTTON_POSITIVE)
        // Signing out clears the stored account and the user component, starts LoginActivity and
        // finishes settings; the server's sessions empty later, so that last check polls.
        assertNull(prefs.account)
        assertNull(App.getInstance(app).userComponent)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(activity.isFinishing)
        waitFor { nas.state.sessions.isEmpty() }
    }

    @Test
    fun encryptionCategoryFollowsPrivilegeAndKeyState() {
        signedIn(nas, "bob")
        // Bob is signed in by the same helper, yet his screen shows no encrypt category.
        val bobs = open<PrefFragment>()
        waitFor { bobs.encryptKeys() == null }
        val prefs = signedIn(nas, "alice")
        // alice now replaces bob's stored account, and with encryption disallowed the category is
        // absent too.
        prefs.setAllowEncryption(false)
        val notAllowed = open<PrefFragment>()
        waitFor { notAllowed.encryptKeys() == null }

        prefs.setAllowEncryption(true)
        val fragment = open<PrefFragment>()
        waitFor { fragment.encryptKeys() == listOf("setup_passphrase") }
        fragment.findPreference("setup_passphrase").click()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The set-up entry starts the encryption screen for a result with encryptOption 9000, the
        // value EncryptActivityTest uses for set-up.
        assertEquals(9000, request.intent.getIntExtra("encryptOption", 0))
        // A public-only pair plus an OK result leaves just the decrypt entry.
        prefs.keyPair = SyKeyPair("pub")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor { fragment.encryptKeys() == listOf("decrypt") }
        prefs.keyPair = SyKeyPair("pub", "priv")
        // The full pair is reported through a key_update event instead of a result, which brings
        // the change and renew entries.
        EventBus.getDefault().post(PasscodeEvent("key_update"))
        waitFor { fragment.encryptKeys() == listOf("change_passphrase", "renew_key") }
    }

    @Test
    fun settingsOpenOfflineWithTheSignedInUser() {
        signIn(nas)
        // With the server stopped after signIn, the category still resolves to the set-up entry.
        nas.stop()
        val fragment = open<PrefFragment>()
        waitFor { fragment.encryptKeys() == listOf("setup_passphrase") }
    }

    @Test
    fun settingsStayOpenWhenTheUserCannotBeQueried() {
        signedIn(nas, "alice")
        nas.stop()
        // On a device an exception that reaches the main thread's handler ends the app.
        val main = Thread.currentThread()
        // crashes collects anything that reaches the main thread's handler, and finally restores
        // the previous handler even when the assert fails.
        val crashes = mutableListOf<Throwable>()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val fragment = open<PrefFragment>()
            // The pause gives the failing user query time to end before the looper is idled.
            Thread.sleep(500)
            idle()
            // When the user cannot be queried, all four entries are listed.
            assertEquals(listOf("setup_passphrase", "decrypt", "change_passphrase", "renew_key"), fragment.encryptKeys())
        } finally {
            main.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun encryptScreenShowsEntriesByKeyStateAndRefreshes() {
        nas.apis["SYNO.Chat.User"] = ApiEntry(1, 1, "entry.cgi")
        val prefs = signedIn(nas, "alice")
        // The encryption menu item opens PrefEncryptFragment, titled with the encrypt_option
        // string.
        val screen = open<PrefEncryptFragment>(R.id.menu_encryption).preferenceScreen
        assertEquals(app.getString(R.string.encrypt_option), activity.title)
        assertEquals(listOf("setup_passphrase"), screen.keys())
        screen.findPreference("setup_passphrase").click()
        val request = shadowOf(activity).nextStartedActivityForResult
        prefs.keyPair = SyKeyPair("pub")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Unlike the PrefFragment checks, these asserts do not poll: the entries must already be
        // updated when the result or event arrives.
        assertEquals(listOf("decrypt"), screen.keys())
        prefs.keyPair = SyKeyPair("pub", "priv")
        EventBus.getDefault().post(PasscodeEvent("key_update"))
        // With a full pair, this screen lists change_passphrase alone, without renew_key.
        assertEquals(listOf("change_passphrase"), screen.keys())
    }
}
