package com.zalvono.dschat.data.model

import com.zalvono.dschat.data.vo.ApiVo

/**
 * One web API the server offers: its version range, its CGI path and its request format.
 */
data class Api(
    val name: String,
    val maxVersion: Int,
    val minVersion: Int,
    val path: String,
    val format: String,
) {
    constructor(name: String, vo: ApiVo) : this(name, vo.maxVersion, vo.minVersion, vo.path, vo.requestFormat)
}
