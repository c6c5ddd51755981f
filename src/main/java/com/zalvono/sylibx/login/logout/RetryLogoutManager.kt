/*
 * Retries server-side logout for stored login records whose earlier logout did not succeed.
 * retryLogoutLater queues a LoginData in RetryLogoutRepository, and retryLogout later walks every
 * stored record in a coroutine. For each record, it drops the record if LoginManager already finds
 * noise data for it through account switching; otherwise it resumes the old session with the
 * stored noise over a fresh connection and logs it out. A successful logout, an invalid-auth error
 * or an unexpected error removes the record, and other failures count an attempt until the retry
 * limit is reached.
 */
package com.zalvono.sylibx.login.logout

import android.content.Context
import android.util.Log
import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.WebApiLoginManager
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.EncryptedSharedPrefsCookiePersistor
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl

/**
 * This class is used to retry logout for previous ClientId if previous LoginData has logout not
 * successful.
 */
class RetryLogoutManager(private val context: Context) {
    companion object {
        /**
         * A record is removed on the failure that makes retryTime + 1 reach this value, so a
         * record stored with retryTime 9 is dropped on its next failure.
         */
        const val LIMIT_RETRY_TIME = 10

        private const val TAG = "RetryLogoutManager"

        /**
         * Lives in the companion, so it is shared by every instance and caller in the process.
         */
        private val mutex = Mutex()

        fun retryLogout(context: Context, coroutineScope: CoroutineScope = GlobalScope) {
            // With the default GlobalScope, the run is not tied to the caller's lifecycle.
            coroutineScope.launch {
                // Skip if another retry run is already in progress
                if (mutex.tryLock()) {
                    try {
                        // A new instance per run means its lazy cookie persistor and jar are built
                        // again for each run.
                        RetryLogoutManager(context).retryLogout(context)
                    } finally {
                        // Unlocking in finally keeps a thrown error from blocking every later run.
                        mutex.unlock()
                    }
                }
            }
        }

        fun retryLogoutLater(context: Context, loginData: LoginData) {
            Log.w(TAG, "add retry logout (${loginData.userInputAddress})")
            RetryLogoutRepository(context).add(loginData)
        }

        private fun removeRetryLogout(context: Context, loginData: LoginData) {
            RetryLogoutRepository(context).remove(loginData)
        }

        private fun recordRetryLogoutFail(context: Context, retryLogoutData: RetryLogoutData) {
            RetryLogoutRepository(context).recordRetryLogoutFail(retryLogoutData)
        }
    }


    private val libCookieName = "cookie-loginmanager"

    private val cookiePersistor: CookiePersistor by lazy {
        EncryptedSharedPrefsCookiePersistor(
            context.applicationContext,
            libCookieName
        )
    }

    /**
     * Keeps cookies in an in-memory cache backed by the encrypted persistor.
     */
    private val cookieJar: ClearableCookieJar by lazy {
        PersistentCookieJar(SetCookieCache(), cookiePersistor)
    }

    private suspend fun retryLogout(context: Context) {
        // Records are handled one at a time, in the order getAll returns them.
        RetryLogoutRepository(context).getAll().forEach {
            try {
                // Check if logged in by shared connectionInfo first
                if (LoginManager.getNoiseDataFromSwitchAccount(it.loginData) != null) {
                    // Login succeed by shared connectionInfo, abort retrying logout previous ClientId.
                    removeRetryLogout(context, it.loginData)
                } else {
                    doLogout(it)
                }
            } catch (e: Exception) {
                // Catches errors thrown outside doLogout's own handling, such as from the
                // switch-account check, and removes the record without counting a retry.
                e.printStackTrace()
                Log.w(
                    TAG,
                    "Unexpected error encountered while doing logout, just abort and remove"
                )
                removeRetryLogout(context, it.loginData)
            }
        }
    }

    private fun createConnectionManager(
        baseUrl: HttpUrl,
        account: String?,
        userInputAddress: String?,
        cookieJar: ClearableCookieJar? = null
    ): ConnectionManager {
        return ConnectionManager(context, baseUrl, account, userInputAddress, cookieJar)
    }

    private suspend fun doLogout(retryLogoutData: RetryLogoutData) {
        val loginData = retryLogoutData.loginData
        // A missing baseUrl or noise returns without removing or counting, so the record stays
        // stored and is visited again on every run.
        val baseUrl = loginData.baseUrl ?: return
        val noise = loginData.noise ?: return
        val account = loginData.account
        val userInputAddress = loginData.userInputAddress

        // Clearing first stops cookies from a previously handled record from being sent with this
        // record's requests.
        cookieJar.clear()
        val connectionManager = createConnectionManager(
            baseUrl, account, userInputAddress, cookieJar
        )
        val webApiLoginManager = WebApiLoginManager(context, connectionManager)

        val sessionName = SynoLoginUtil.getAuthSessionName(context)

        try {
            // The API info is queried first; auth then resumes the old session with the stored
            // noise so that logout can end that same session.
            connectionManager.checkAndQueryAllAsync()
            webApiLoginManager.auth(account, sessionName, noise)
            webApiLoginManager.logout(sessionName)

            // Logout succeed
            Log.w(TAG, "Retry logout success (${retryLogoutData.loginData.userInputAddress})")
            removeRetryLogout(context, loginData)
        } catch (e: WebApiException) {
            // Abort it if resume fail.
            if (e.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID) {
                Log.w(
                    TAG,
                    "Resume failure (${retryLogoutData.loginData.userInputAddress}), abort retry logout"
                )
                removeRetryLogout(context, loginData)
            } else {
                e.printStackTrace()
                onLogoutFail(retryLogoutData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onLogoutFail(retryLogoutData)
        } finally {
            // Runs on every path, including success and the early exits inside the try.
            connectionManager.clearData()
        }
    }

    private fun onLogoutFail(retryLogoutData: RetryLogoutData) {
        // For example, with retryTime 4 the check is 5 >= 10, which is false, so the failure is
        // recorded and the record is retried on a later run.
        if (retryLogoutData.retryTime + 1 >= LIMIT_RETRY_TIME) {
            // Just remove it if retry time reaches the limit.
            Log.w(
                TAG,
                "Reach the limit of retry failure (${retryLogoutData.loginData.userInputAddress})"
            )
            removeRetryLogout(context, retryLogoutData.loginData)
        } else {
            // Wait until next retry logout.
            Log.w(
                TAG,
                "Retry logout fail (${retryLogoutData.loginData.userInputAddress}), ${retryLogoutData.retryTime + 1}"
            )
            recordRetryLogoutFail(context, retryLogoutData)
        }
    }
}
