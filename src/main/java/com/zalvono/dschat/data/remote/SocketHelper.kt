package com.zalvono.dschat.data.remote

import android.content.Context
import com.zalvono.dschat.data.local.PreferencesHelper
import okhttp3.OkHttpClient

/**
 * The live connection to the server that delivers new posts and channel changes while the app is
 * in use (run by SocketWorker, reconnected by SyncWorker after network changes).
 */
class SocketHelper(
    private val context: Context,
    private val preferencesHelper: PreferencesHelper,
    private val okHttpClient: OkHttpClient,
)
