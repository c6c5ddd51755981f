package com.zalvono.dschat.data.vo

/**
 * Holds one API's version bounds, its path and its request format.
 */
data class ApiVo (
    @JvmField val maxVersion: Int,
    @JvmField val minVersion: Int,
    @JvmField val path: String,
    @JvmField val requestFormat: String
)
