package com.zalvono.dschat.data.service

/**
 * Holds a fixed job id constant named for ConnectivityService.
 */
object JobID {
    const val ConnectivityService_JobID: Int = 10115
}
