package com.zalvono.sylibx.switchaccount.core.history.model

import com.zalvono.sylibx.login.model.ConnectionInfoProvider

/**
 * One signed-in connection: the address as the user typed it, the account and whether HTTPS was
 * used. Two records are the same connection when these three are equal.
 */
data class HistoryRecord(
    override val userInputAddress: String,
    override val account: String,
    override val isHttps: Boolean,
) : ConnectionInfoProvider
