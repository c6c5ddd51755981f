package com.zalvono.dschat.ui.presenter

import com.zalvono.dschat.data.AccountManager

/**
 * Runs the advanced post search of AdvancedSearchFragment against the account's server.
 */
class AdvancedSearchPresenter(private val accountManager: AccountManager)
