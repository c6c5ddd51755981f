/*
 * Shows dialogs built by AlertDialogHelper.Builder from a host activity, through either the
 * support or the platform FragmentManager, and checks the callbacks the host receives. Host
 * records each callback as a string. show builds one dialog with a fixed title, message, buttons
 * and data, idles the main looper and returns the latest dialog.
 */
package com.zalvono.dschat.util

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.util.AlertDialogHelper.TYPE_NEGATIVE
import com.zalvono.dschat.util.AlertDialogHelper.TYPE_POSITIVE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

private typealias Data = HashMap<String, Any>

@RunWith(RobolectricTestRunner::class)
class AlertDialogHelperTest {

    class Host : AppCompatActivity(), AlertDialogHelper.FullCallbacks {
        val events = mutableListOf<String>()
        /**
         * Clicks record the request code, the button type and the data's k value; dismiss and
         * cancel record only the code.
         */
        override fun onDialogButtonClicked(code: Int, type: Int, data: Data?) { events += "click $code $type ${data?.get("k")}" }
        override fun onDialogDismiss(code: Int, data: Data?) { events += "dismiss $code" }
        override fun onDialogCanceled(code: Int, data: Data?) { events += "cancel $code" }
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Shows it by AlertSupportFragment or the platform's AlertFragment. */
    private fun show(code: Int, support: Boolean, cancellable: Boolean = true): AlertDialog {
        val builder = AlertDialogHelper.Builder(host, code).setTitle("Sign out").setMessage("Sure?")
            .setPositiveButton(android.R.string.ok).setNegativeButton("No")
            .setCancelable(cancellable).setData(hashMapOf<String, Any>("k" to "v"))
        // support picks the support FragmentManager, and otherwise the platform one is used.
        if (support) builder.setFragmentManger(host.supportFragmentManager) else builder.setFragmentManger(host.fragmentManager)
        builder.build().show()
        // Idling the main looper lets the fragment transaction run, so the dialog exists before it
        // is looked up.
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.click(button: Int) = getButton(button).performClick().also { idle() }

    @Test
    fun fragmentsReportClicksDismissAndCancelWithRequestCode() {
        val dialog = show(7, support = true)
        assertEquals("Sure?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.click(Dialog.BUTTON_POSITIVE)
        show(8, support = false).click(Dialog.BUTTON_NEGATIVE)
        // Cancelling reports cancel before dismiss, as the expected list shows.
        show(9, support = false).cancel()
        idle()
        // No request code reports nothing; a non-cancellable dialog stays on back.
        show(AlertDialogHelper.REQUEST_CODE_NONE, support = true).click(Dialog.BUTTON_POSITIVE)
        val fixed = show(3, support = true, cancellable = false)
        // Back on a non-cancellable dialog must neither close it nor report anything.
        fixed.onBackPressed()
        idle()
        assertTrue(fixed.isShowing)
        // Each button click is followed by a dismiss for the same code; code 3 and
        // REQUEST_CODE_NONE add nothing.
        assertEquals(listOf("click 7 $TYPE_POSITIVE v", "dismiss 7", "click 8 $TYPE_NEGATIVE v", "dismiss 8", "cancel 9", "dismiss 9"), host.events)
    }
}
