package com.zalvono.dschat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvono.dschat.ui.activity.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Launches the launcher activity as the system would (WorkManager set up first, as androidx.startup
 * does on a device) and follows each activity it starts.
 */
fun launchApp(): Activity {
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity ?: break
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<out Activity>
        activity = Robolectric.buildActivity(type, next).setup().get()
    }
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** The texts (and hints of empty fields) of the visible views, in layout order. */
fun screenText(view: View): List<String> {
    if (!view.isShown) return emptyList()
    if (view is ViewGroup) return (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    val text = (view as? TextView)?.let { if (it.text.isNullOrEmpty()) it.hint else it.text }
    return if (text.isNullOrBlank()) emptyList() else listOf(text.toString())
}
