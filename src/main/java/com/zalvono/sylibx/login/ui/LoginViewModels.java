package com.zalvono.sylibx.login.ui;

import com.zalvono.sylibx.login.ui.viewmodel.BaseLoginViewModel;

/**
 * Lets the sign-in fragments use the very view model their BaseLoginActivity observes, however
 * the concrete activity made it. BaseLoginActivity keeps it in a protected property; Java's
 * protected, unlike Kotlin's, includes this package, so the lookup is written in Java.
 */
final class LoginViewModels {

    private LoginViewModels() {
    }

    static BaseLoginViewModel of(BaseLoginActivity activity) {
        return activity.getViewModel();
    }
}
