package com.zalvono.sylibx.login.ui.viewmodel

/**
 * What the sign-in screens ask of their view model.
 */
interface LoginableViewModel {
    /**
     * Cancels a running sign-in. @return true if one was running.
     */
    fun cancelLogin(): Boolean

    /**
     * @return the message to show for the entered address, or null if it is valid
     */
    fun validateAddressAndGetMessage(): String?

    /**
     * @return the message to show for the entered account, or null if it is valid
     */
    fun validateAccountAndGetMessage(): String?
}
