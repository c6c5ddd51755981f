/*
 * Binds the address field, the HTTPS check box, the error text, the progress bar and the buttons
 * to the shared BaseLoginViewModel. Each input control is disabled while isProcessing is true. The
 * keyboard's Next or Done action and the Next button both go through onNext. onNext validates the
 * address and shows the message if validation fails; otherwise it clears the message and starts
 * the web-login check.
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
 * First step of the sign-in graph: the server address (and HTTPS). Next validates it and asks
 * the server which sign-in it offers; BaseLoginActivity acts on the answer (web sign-in, or the
 * DSM 6 step). With an address given to the activity, the check starts by itself once.
 */
class LoginAddressFragment : Fragment(R.layout.fragment_login_address) {

    /**
     * The view model is looked up from the hosting activity on every access, so it only works
     * while the fragment is attached. requireActivity throws when the fragment is detached, and
     * the cast fails in any other activity.
     */
    private val viewModel: BaseLoginViewModel
        get() = LoginViewModels.of(requireActivity() as BaseLoginActivity)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vm = viewModel
        val owner = viewLifecycleOwner

        val address = ViewCompat.requireViewById<EditText>(view, R.id.input_address)
        address.bindText(owner, vm.address)
        address.bindEnabledUnless(owner, vm.isProcessing)
        vm.addressHintRes.observe(owner) { resId -> if (resId != null) address.setHint(resId) }
        // Returning true consumes Next and Done so that the keyboard does nothing further with
        // them; any other action falls through.
        address.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                onNext()
                true
            } else {
                false
            }
        }

        val https = ViewCompat.requireViewById<CheckBox>(view, R.id.check_https)
        https.bindChecked(owner, vm.isHttps)
        https.bindVisible(owner, vm.isSupportHttp)
        https.bindEnabledUnless(owner, vm.isProcessing)

        ViewCompat.requireViewById<TextView>(view, R.id.text_error).bindMessage(owner, vm.errorMessage)
        ViewCompat.requireViewById<View>(view, R.id.progress_login).bindVisible(owner, vm.isProcessing)

        val next = ViewCompat.requireViewById<Button>(view, R.id.btn_next)
        next.bindEnabledUnless(owner, vm.isProcessing)
        next.setOnClickListener { onNext() }

        val searchLan = ViewCompat.requireViewById<Button>(view, R.id.btn_search_lan)
        vm.isSupportSearchLan.observe(owner) { searchLan.visibility = if (it == true) View.VISIBLE else View.GONE }
        searchLan.setOnClickListener { (activity as? BaseLoginActivity)?.clickSearchLan(it) }

        // The started flag lives in the view model rather than the fragment, so a recreated view
        // does not start a second automatic check.
        if (vm.isAutoInputAddress && !vm.isAutoWebLoginCheckStarted) {
            vm.isAutoWebLoginCheckStarted = true
            onNext()
        }
    }

    private fun onNext() {
        val vm = viewModel
        // Ignores taps while a check is already running.
        if (vm.isProcessing.get() == true) return
        val message = vm.validateAddressAndGetMessage()
        if (message != null) {
            vm.errorMessage.set(message)
            return
        }
        vm.errorMessage.set("")
        vm.startCheckSupportWebLogin()
    }
}
