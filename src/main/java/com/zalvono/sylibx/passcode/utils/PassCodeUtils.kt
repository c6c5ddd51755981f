package com.zalvono.sylibx.passcode.utils

import android.app.Activity
import android.content.Intent
import com.zalvono.sylibx.passcode.ui.PassCodeActivity

object PassCodeUtils {
    /** Request code used when the passcode activity is opened for a result. */
    const val REQUEST_CODE_PASSCODE = 5301

    /**
     * Opens [PassCodeActivity] to enter the passcode; with [forResult] the caller gets
     * RESULT_OK in onActivityResult (request [REQUEST_CODE_PASSCODE]) once it was entered.
     */
    @JvmStatic
    fun openPassCodeActivity(activity: Activity, forResult: Boolean) {
        val intent = Intent(activity, PassCodeActivity::class.java)
        if (forResult) {
            activity.startActivityForResult(intent, REQUEST_CODE_PASSCODE)
        } else {
            activity.startActivity(intent)
        }
    }
}
