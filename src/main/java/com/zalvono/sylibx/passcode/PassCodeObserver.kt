package com.zalvono.sylibx.passcode

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.zalvono.sylibx.passcode.ui.PassCodeActivity
import com.zalvono.sylibx.passcode.utils.ConfigProvider
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import com.zalvono.sylibx.passcode.utils.PassCodeUtils
import kotlin.jvm.JvmStatic

class PassCodeObserver : LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Set when the passcode is due and kept until a PassCodeActivity resumes.
     */
    var shouldShowPassCode = false
    /**
     * Passed to openPassCodeActivity and reset after every resume.
     */
    var startPassCodeForResult = false
    /**
     * When set, the passcode activity is not opened; the flag is cleared once the app
     * returns from background.
     */
    var skipPassCode = false

    var isForeground = false
        private set

    private var mLastBackgroundTimestamp: Long = 0

    private val mAppCallbacks: MutableList<AppCallback> = ArrayList()
    private val mActivityCallbacks: MutableList<ActivityCallback> = ArrayList()

    private var mIsFromBackground = true

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        isForeground = true
        for (observer in mAppCallbacks) {
            observer.onForeground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        isForeground = false
        mIsFromBackground = true
        // Measured when the whole process stops, not when a single activity stops; the expiration
        // check compares against this value.
        mLastBackgroundTimestamp = ConfigProvider.getCurrentTime()

        for (callback in mAppCallbacks) {
            callback.onBackground()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        for (callback in mActivityCallbacks) {
            callback.onPaused(activity)
        }
    }

    /**
     * Returns true when passcode is enabled, the activity is resumed after the app came back
     * from background or is marked with [METADATA_ISLAUNCHED_PASSCODE_ACTIVITY], and the
     * passcode expiration duration has elapsed since the app went to background.
     */
    private fun checkShouldShowPassCode(
        activity: Activity
    ): Boolean {
        val launchedActivity = isLaunchedActivity(activity)

        // The background flag is cleared after the first resume, so later resumes pass only for
        // activities marked as launched. Example: if the app went to background at 1000 and the
        // expiration duration is 60000, any resume at 61000 or later passes. Before the first
        // ON_STOP the timestamp is 0, so the current time is compared against the duration alone.
        return ((mIsFromBackground || launchedActivity)
                && PassCodeSettings.passCodeEnable
                && ConfigProvider.getCurrentTime() >= (mLastBackgroundTimestamp + PassCodeSettings.getPassCodeExpirationDuration()))
    }

    /**
     * Reads the <code>METADATA_ISLAUNCHED_PASSCODE_ACTIVITY</code> meta-data of the activity.
     *
     * @param activity Current activity
     * @return the meta-data value, false if it is not defined
     */
    private fun isLaunchedActivity(activity: Activity): Boolean {
        // A lookup failure or missing meta-data means the activity is not treated as launched.
        try {
            val info =
                activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            if (info.metaData != null) {
                return info.metaData.getBoolean(METADATA_ISLAUNCHED_PASSCODE_ACTIVITY, false)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return false
    }

    private fun isNeedPassCodeActivity(activity: Activity): Boolean {
        // The default is the opposite of isLaunchedActivity: missing meta-data or a failed lookup
        // means the passcode is needed.
        try {
            val info =
                activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            if (info.metaData != null) {
                return info.metaData.getBoolean(METADATA_ISNEED_PASSCODE_ACTIVITY, true)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return true
    }

    override fun onActivityResumed(activity: Activity) {
        // the passcode activity itself is being shown
        if (activity is PassCodeActivity) {
            // Cleared before the check so that the sticky flag alone does not reopen the passcode
            // over itself.
            shouldShowPassCode = false
        }
        // The flag stays true until a PassCodeActivity resumes, so every other activity resumed
        // before then opens the passcode again, even once the time check no longer passes.
        if (checkShouldShowPassCode(activity) || shouldShowPassCode) {
            // should show passcode
            shouldShowPassCode = true
            // temporary set shouldShow flag, we might not show the passcode if skipPassCode is set
            if (isNeedPassCodeActivity(activity) && !skipPassCode) {
                PassCodeUtils.openPassCodeActivity(activity, startPassCodeForResult)
            }
            // Without this reset, the sticky flag would open the passcode on a later resume once
            // skipPassCode is cleared.
            if (skipPassCode) {
                // If we skipped showing passcode activity, we need to reset the state.
                shouldShowPassCode = false
            }
        }
        // reset startPassCodeForResult
        startPassCodeForResult = false
        // Cleared only after the check above, so a skip set before going to background still
        // suppresses the passcode on the first resume after returning.
        if (mIsFromBackground) {
            // if user went to background and back to foreground, reset skipPassCode flag so passcode activity shows up
            skipPassCode = false
        }
        // Only the first activity resumed after ON_STOP counts as coming from background.
        mIsFromBackground = false
        for (callback in mActivityCallbacks) {
            callback.onResumed(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        for (callback in mActivityCallbacks) {
            callback.onStarted(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        for (callback in mActivityCallbacks) {
            callback.onDestroyed(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        for (callback in mActivityCallbacks) {
            callback.onSaveInstanceState(activity, outState)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        for (callback in mActivityCallbacks) {
            callback.onStopped(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        for (callback in mActivityCallbacks) {
            callback.onCreated(activity, savedInstanceState)
        }
    }

    interface ActivityCallback {
        fun onCreated(activity: Activity, savedInstanceState: Bundle?) {}
        fun onStarted(activity: Activity) {}
        fun onResumed(activity: Activity) {}
        fun onPaused(activity: Activity) {}
        fun onStopped(activity: Activity) {}
        fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
        fun onDestroyed(activity: Activity) {}
    }

    interface AppCallback {
        fun onForeground() {}
        fun onBackground() {}
    }

    companion object {

        /**
         * Activity meta-data key; when true, the passcode check also runs on resume of this
         * activity even if the app did not come back from background.
         */
        const val METADATA_ISLAUNCHED_PASSCODE_ACTIVITY = "com.zalvono.sylibx.openpasscode.isLaunchedActivity"

        /**
         * Activity meta-data key; when false, the passcode activity is not opened on this activity.
         */
        const val METADATA_ISNEED_PASSCODE_ACTIVITY = "com.zalvono.sylibx.openpasscode.isNeedPasscodeActivity"

        private var sInstance: PassCodeObserver? = null

        @JvmStatic
        fun getInstance(): PassCodeObserver = sInstance ?: synchronized(PassCodeObserver::class.java) {
            sInstance ?: PassCodeObserver().also { sInstance = it }
        }

        @JvmStatic
        @JvmOverloads
        fun register(
            app: Application,
            appCallback: AppCallback? = null,
            activityCallback: ActivityCallback? = null
        ) {
            val observer = getInstance()
            // Null callbacks are ignored. The lists allow duplicates, so a callback registered
            // twice is called twice.
            registerAppCallback(appCallback)
            registerActivityCallback(activityCallback)
            app.registerActivityLifecycleCallbacks(observer)
            // Observe process lifecycle for foreground/background changes
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            // A settings failure must not stop registration, because the observers are already
            // attached.
            try {
                // Update expiration to make sure passcode settings are updated correctly
                PassCodeSettings.setPassCodeExpiration(PassCodeSettings.getPassCodeExpiration())
            } catch (ignored: IllegalStateException) {
            }
        }

        @JvmStatic
        fun unregister(app: Application) {
            // Drops every callback, including ones added through registerAppCallback. The
            // singleton and its flags remain.
            getInstance().apply {
                mAppCallbacks.clear()
                mActivityCallbacks.clear()
            }
            val observer = getInstance()
            app.unregisterActivityLifecycleCallbacks(observer)
            ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
        }

        @JvmStatic
        fun registerAppCallback(appCallback: AppCallback?) {
            if (appCallback != null) {
                getInstance().mAppCallbacks.add(appCallback)
            }
        }

        @JvmStatic
        fun unregisterAppCallback(appCallback: AppCallback?) {
            getInstance().mAppCallbacks.remove(appCallback)
        }

        @JvmStatic
        fun registerActivityCallback(activityCallback: ActivityCallback?) {
            if (activityCallback != null) {
                getInstance().mActivityCallbacks.add(activityCallback)
            }
        }

        @JvmStatic
        fun unregisterActivityCallback(activityCallback: ActivityCallback?) {
            getInstance().mActivityCallbacks.remove(activityCallback)
        }
    }

}
