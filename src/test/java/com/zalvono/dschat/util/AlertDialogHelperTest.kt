package com.zalvono.dschat.util

import android.app.Dialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.dschat.ui.fragment.AlertSupportFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertDialogHelperTest {

    class Host : AppCompatActivity(), AlertDialogHelper.FullCallbacks {
        val events = mutableListOf<String>()
        override fun onDialogButtonClicked(requestCode: Int, type: Int, data: HashMap<String, Any>?) {
            events += "click $requestCode $type ${data?.get("k")}"
        }
        override fun onDialogDismiss(requestCode: Int, data: HashMap<String, Any>?) { events += "dismiss $requestCode" }
        override fun onDialogCanceled(requestCode: Int, data: HashMap<String, Any>?) { events += "cancel $requestCode" }
    }

    private val host = Robolectric.buildActivity(Host::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(code: Int, support: Boolean, cancellable: Boolean = true): AlertDialog {
        val builder = AlertDialogHelper.Builder(host, code).setTitle("Sign out").setMessage("Sure?")
            .setPositiveButton(android.R.string.ok).setNegativeButton("No")
            .setCancelable(cancellable).setData(hashMapOf<String, Any>("k" to "v"))
        if (support) builder.setFragmentManger(host.supportFragmentManager) else builder.setFragmentManger(host.fragmentManager)
        val fragment = builder.build()
        fragment.show()
        idle()
        return (if (support) (fragment as AlertSupportFragment).dialog else (fragment as android.app.DialogFragment).dialog) as AlertDialog
    }

    @Test
    fun supportAndPlatformFragmentsReportWithRequestCode() {
        val dialog = show(7, support = true)
        assertTrue(dialog.isShowing)
        assertEquals("Sure?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("No", dialog.getButton(Dialog.BUTTON_NEGATIVE).text.toString())
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("click 7 ${AlertDialogHelper.TYPE_POSITIVE} v", "dismiss 7"), host.events)

        host.events.clear()
        val platform = show(8, support = false)
        platform.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle()
        show(9, support = false).cancel()
        idle()
        assertEquals(listOf("click 8 ${AlertDialogHelper.TYPE_NEGATIVE} v", "dismiss 8", "cancel 9", "dismiss 9"), host.events)
    }

    @Test
    fun noRequestCodeReportsNothingAndNotCancellableStays() {
        show(AlertDialogHelper.REQUEST_CODE_NONE, support = true).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(emptyList<String>(), host.events)

        val fixed = show(3, support = true, cancellable = false)
        fixed.onBackPressed()
        idle()
        assertTrue(fixed.isShowing)
        assertFalse(host.events.any { it.startsWith("cancel") })
    }
}
