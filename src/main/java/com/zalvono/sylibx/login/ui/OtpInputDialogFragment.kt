/*
 * Shows a one-time code prompt as an AlertDialog built from dialog_otp_input. The
 * trust-this-device box is shown only when newInstance was given isSupportTrustDevice. The flag
 * travels in the arguments bundle, so it survives the dialog being recreated. OK reports the
 * trimmed code and the trust choice, while Cancel, back or a touch outside report a cancel. Each
 * report goes to the parent fragment if it implements OtpDialogCallBack, else to the activity if
 * that does, else nowhere.
 */
package com.zalvono.sylibx.login.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.ViewCompat

/**
 * Asks for the one-time code the server wants, and (where the server can) whether to trust this
 * device. The answer goes to the parent fragment or the activity, whichever is an
 * [OtpDialogCallBack].
 */
class OtpInputDialogFragment : AppCompatDialogFragment() {

    interface OtpDialogCallBack {
        fun onOtpTextInput(input: String, isTrust: Boolean)

        fun onOtpCancel()
    }

    companion object {
        const val TAG = "OtpInputDialogFragment"
        private const val ARG_SUPPORT_TRUST_DEVICE = "support_trust_device"

        fun newInstance(isSupportTrustDevice: Boolean): OtpInputDialogFragment =
            OtpInputDialogFragment().apply {
                arguments = Bundle().apply { putBoolean(ARG_SUPPORT_TRUST_DEVICE, isSupportTrustDevice) }
            }
    }

    /**
     * The callback is resolved at each use, so it reaches the current parent or activity,
     * including after recreation; when it is null, the answer is dropped.
     */
    private val callBack: OtpDialogCallBack?
        get() = parentFragment as? OtpDialogCallBack ?: activity as? OtpDialogCallBack

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Not this fragment's layoutInflater: for a dialog fragment that one is made from the
        // dialog being created here.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_otp_input, null)
        val input = ViewCompat.requireViewById<EditText>(view, R.id.input_otp)
        val trust = ViewCompat.requireViewById<CheckBox>(view, R.id.check_trust_device)
        // The flag reads false when the argument is absent, which hides the trust box.
        val isSupportTrustDevice = requireArguments().getBoolean(ARG_SUPPORT_TRUST_DEVICE)
        trust.visibility = if (isSupportTrustDevice) View.VISIBLE else View.GONE

        // isTrust is true only when trust is supported and the box is checked, so a hidden box
        // never counts.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.otp_title)
            .setView(view)
            .setPositiveButton(R.string.str_ok) { _, _ ->
                callBack?.onOtpTextInput(input.text.toString().trim(), isSupportTrustDevice && trust.isChecked)
            }
            .setNegativeButton(R.string.str_cancel) { _, _ ->
                callBack?.onOtpCancel()
            }
            .create()

        // OK stays off until a code is typed.
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why this runs
            // in the show listener.
            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // The initial state covers text that is already present, such as restored input.
            ok.isEnabled = input.text.isNotBlank()
            input.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Blank text counts as empty, so "  " keeps OK off, matching the trim applied
                    // when the code is sent.
                    ok.isEnabled = !s.isNullOrBlank()
                }
            })
        }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back and touch outside arrive here and are reported like the Cancel button. The Cancel
        // button only dismisses the dialog, so it does not also reach this method.
        callBack?.onOtpCancel()
    }
}
