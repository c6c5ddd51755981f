/*
 * Wires the DSM 6 sign-in form to the activity's shared BaseLoginViewModel through the
 * ObservableField helpers. The form covers the server address, account, password, remember me,
 * error text, progress and the sign-in button, and each link lasts as long as the fragment's view.
 * Sign-in starts from the button or the keyboard's done/go action and goes through onLogin, which
 * does nothing while a sign-in is processing and stops at a validation message. When the view
 * model's otpException event fires, one code dialog is added to the child fragment manager, and it
 * reports back to whichever host implements its callback.
 */
package com.zalvono.sylibx.login.ui

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

/**
 * The DSM 6 step of the sign-in graph (servers without web sign-in): account, password and
 * remember me. Sign in validates the account and starts the sign-in; when the server asks for a
 * one-time code, the code dialog is shown (its answer goes to BaseLoginActivity).
 */
class LoginDsm6Fragment : Fragment(R.layout.fragment_login_dsm6) {

    /**
     * The view model is looked up on every access, so it always comes from the current host.
     * requireActivity throws when the fragment is detached, and the cast fails when the host is
     * not a BaseLoginActivity.
     */
    private val viewModel: BaseLoginViewModel
        get() = LoginViewModels.of(requireActivity() as BaseLoginActivity)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vm = viewModel
        // Using viewLifecycleOwner rather than the fragment means links are removed when the view
        // is destroyed, so a recreated view does not stack callbacks on the same view model.
        val owner = viewLifecycleOwner

        val address = ViewCompat.requireViewById<TextView>(view, R.id.text_address)
        vm.address.observe(owner) { address.text = it.orEmpty().trim() }

        val account = ViewCompat.requireViewById<EditText>(view, R.id.input_account)
        account.bindText(owner, vm.account)
        // The account stays locked while processing and during re-authentication.
        // isReAuthenticating is only read when isProcessing changes; it is not observed.
        vm.isProcessing.observe(owner) { account.isEnabled = it != true && !vm.isReAuthenticating }

        val password = ViewCompat.requireViewById<EditText>(view, R.id.input_password)
        password.bindText(owner, vm.password)
        password.bindEnabledUnless(owner, vm.isProcessing)
        // Returning true consumes done/go, so the keyboard does not also run its default action;
        // other actions fall through.
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                onLogin()
                true
            } else {
                false
            }
        }

        val rememberMe = ViewCompat.requireViewById<CheckBox>(view, R.id.check_remember_me)
        rememberMe.bindChecked(owner, vm.isRememberMe)
        rememberMe.bindVisible(owner, vm.isSupportRememberMe)

        ViewCompat.requireViewById<TextView>(view, R.id.text_error).bindMessage(owner, vm.errorMessage)
        ViewCompat.requireViewById<View>(view, R.id.progress_login).bindVisible(owner, vm.isProcessing)

        val login = ViewCompat.requireViewById<Button>(view, R.id.btn_login)
        login.bindEnabledUnless(owner, vm.isProcessing)
        login.setOnClickListener { onLogin() }

        vm.otpException.observe(owner) { otpException ->
            showOtpDialog(otpException.isSupportTrustDevice)
        }
    }

    private fun onLogin() {
        val vm = viewModel
        // A second tap or keyboard action while a sign-in runs is ignored.
        if (vm.isProcessing.get() == true) return
        val message = vm.validateAccountAndGetMessage()
        if (message != null) {
            vm.errorMessage.set(message)
            return
        }
        // Setting an empty message hides the error view through bindMessage before the new
        // attempt.
        vm.errorMessage.set("")
        vm.startLogin()
    }

    private fun showOtpDialog(isSupportTrustDevice: Boolean) {
        // When a code dialog with this tag already exists, for example one restored after rotation
        // or a repeated event, no second dialog is added.
        if (childFragmentManager.findFragmentByTag(OtpInputDialogFragment.TAG) != null) return
        OtpInputDialogFragment.newInstance(isSupportTrustDevice)
            .show(childFragmentManager, OtpInputDialogFragment.TAG)
    }
}
