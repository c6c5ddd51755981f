/*
 * Plain setters for two view-model flags, visible only inside this module.
 */
package com.zalvono.sylibx.login.ui

import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel

// Setters BaseLoginActivity calls by their Java names.

internal fun BaseLoginViewModel.setAutoInputAddress(isAutoInputAddress: Boolean) {
    // These setters only assign the flag; they do not trigger or observe anything.
    this.isAutoInputAddress = isAutoInputAddress
}

internal fun BaseLoginViewModel.setReAuthenticating(isReAuthenticating: Boolean) {
    this.isReAuthenticating = isReAuthenticating
}
