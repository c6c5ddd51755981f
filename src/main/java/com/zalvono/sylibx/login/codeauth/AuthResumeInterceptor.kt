/*
 * An OkHttp interceptor that keeps an authenticated session usable. When a handshake hash is
 * supported, it adds a header taken from a `NoiseHelper`, which a resume handshake creates. After
 * each successful JSON response it parses the body as `BaseVo`. On a session-timeout or
 * missing-sid error it resumes the session and retries the request once. The shared `noiseHelper`
 * and `resumedTime` fields are read and replaced under `synchronized(this)`, so concurrent
 * requests queue behind a single resume. Resume and API-info requests pass straight through, with
 * no header and no retry.
 */
package com.zalvono.sylibx.login.codeauth

import android.util.Log
import com.google.gson.Gson
import com.zalvono.sylibx.login.util.SynoLoginUtil
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.interfaces.LogInterface
import com.zalvono.sylibx.webapi.throwable.WebApiErrorCode
import com.zalvono.sylibx.webapi.throwable.WebApiException
import com.zalvono.sylibx.webapi.vo.BaseVo
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class AuthResumeInterceptor(
    private val conn: ConnectionManager,
    private val account: String,
    private val noise: NoiseData,
    private val sessionName: String,
) : Interceptor, LogInterface {
    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Computed once per interceptor on first use, and it picks one of two retry strategies for
     * every request.
     */
    private val isSupportSynoHash: Boolean by lazy {
        SynoLoginUtil.isSupportSynoHash(conn.context)
    }

    /**
     * Set only by the non-hash branch; it records when the last resume finished, and each failed
     * request compares it with its own start time.
     */
    private var resumedTime: Long? = null
    private var noiseHelper: NoiseHelper? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        if (isResuming(request)) {
            return chain.proceed(request)
        }

        // On the first hashed request `noiseHelper` is null, so this call resumes the session
        // before anything is sent; if no hash results, the request goes unchanged.
        val newRequest = if (isSupportSynoHash) {
            getSynoHashHeader()?.let {
                Log.d(TAG, "SynoHash header attached")
                request.newBuilder()
                    .addHeader(HEADER_SYNO_HASH, it)
                    .build()
            } ?: request
        } else {
            request
        }

        // Snapshots taken before the call so that, on session expiry, we can tell whether another
        // request already replaced the helper or resumed the session while this one was in flight.
        val oldNoiseHelper = noiseHelper
        val now = System.currentTimeMillis()

        val response = chain.proceed(newRequest)

        // Non-2xx responses are returned untouched, with no body read and no retry.
        if (!response.isSuccessful) {
            return response
        }

        val responseBody = response.body
        val mediaType = responseBody?.contentType()
        // `string()` consumes the body, which is why the response is rebuilt near the end; a null
        // or non-JSON body is returned as is.
        val responseJson = if (mediaType?.subtype == "json") {
            responseBody!!.string()
        } else {
            return response
        }

        try {
            val apiResponse = gson.fromJson(responseJson, BaseVo::class.java)
            apiResponse.error?.let {
                val code = it.code
                when (WebApiException(code).webApiErrorCode) {
                    WebApiErrorCode.WEBAPI_ERR_SESSION_TIMEOUT,
                    WebApiErrorCode.WEBAPI_ERR_SID_NOT_FOUND,
                    -> {
                        // Releases the first response before the retry, since its body is no
                        // longer needed.
                        response.close()

                        Log.d(TAG, "Session expired")

                        val newHash: String? = if (isSupportSynoHash) {
                            // Forces a fresh resume only if no other request swapped the helper
                            // since this one started; otherwise the newer helper's hash is reused.
                            getSynoHashHeader(oldNoiseHelper == noiseHelper)
                        } else {
                            synchronized(this) {
                                // Skip if another request already resumed the session after this one started
                                if (resumedTime?.let { it < now } != false) {
                                    Log.d(TAG, "Start resume session")
                                    resumeSession(noise)
                                    resumedTime = System.currentTimeMillis()
                                }
                            }
                            null
                        }

                        val newRequestBuilder = newRequest.newBuilder()
                        if (isSupportSynoHash && newHash != null) {
                            Log.d(TAG, "SynoHash header attached")
                            newRequestBuilder.removeHeader(HEADER_SYNO_HASH)
                            newRequestBuilder.addHeader(HEADER_SYNO_HASH, newHash)
                        }

                        // The retry happens only once; its response is returned without any check
                        // for a second session error.
                        return chain.proceed(newRequestBuilder.build())
                    }
                    else -> {}
                }
            }
        } catch (ex: WebApiException) {
            // An invalid-auth error from the resume path reaches the caller; any other failure is
            // logged and the original body is returned.
            if (ex.webApiErrorCode == WebApiErrorCode.WEBAPI_AUTH_ERR_INVALID) {
                throw ex
            } else {
                Log.e(TAG, "intercept() failed: $responseJson", ex)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "intercept() failed: $responseJson", ex)
        }

        // Wraps the already-read JSON in a new body, because the original one was consumed.
        val newBody = responseJson.toResponseBody(mediaType)
        return response.newBuilder()
            .body(newBody)
            .build()
    }

    /**
     * Logs the first form field, or the raw body text, tagged with this interceptor's hash code.
     */
    private fun printBody(request: Request) {
        val buffer = Buffer()
        val requestBody = request.body
        when (requestBody) {
            is FormBody -> {
                Log.d(TAG, "body: ${requestBody.value(0)} (hash :${hashCode()})")
            }
            else -> {
                requestBody?.writeTo(buffer) ?: return
                val bodyText = buffer.readUtf8()
                Log.d(TAG, "body: $bodyText (hash :${hashCode()})")
            }
        }
    }

    /**
     * Writes the body into a buffer to match it by prefix; form bodies never count as resume or
     * info requests.
     */
    private fun isResuming(request: Request): Boolean {
        val buffer = Buffer()
        val requestBody = request.body
        return when (requestBody) {
            is FormBody -> false
            else -> {
                requestBody?.writeTo(buffer) ?: return false
                val bodyText = buffer.readUtf8()
                bodyText.startsWith("api=SYNO.API.Auth&method=resume") ||
                    bodyText.startsWith("api=SYNO.API.Info&method=query")
            }
        }
    }

    /**
     * Update noiseHelper if success
     */
    private fun resumeSession(noise: NoiseData) {
        // The new helper stays local until the exchange succeeds, so a throw in any later step
        // leaves the previous `noiseHelper` in place.
        val newNoiseHelper = NoiseHelper()
            .init(noise)

        val msg1 = newNoiseHelper.write()
        val resumeResponse = AuthV7WebApi.resumeCall(conn, msg1, account, sessionName, noise.did)
            .execute()
        val resumeVo = resumeResponse.body()
        conn.validate(resumeVo)

        // Throws `NullPointerException` if the body or `kkMessage` is missing after validation.
        val msg2 = resumeVo!!.data.kkMessage!!
        newNoiseHelper.read(msg2)

        noiseHelper = newNoiseHelper
    }

    /**
     * @param forceResume true if you want re-resume session
     * @return new SynoHash, or null if no noise helper is available
     */
    private fun getSynoHashHeader(forceResume: Boolean = false): String? {
        // Uses the same lock as the non-hash resume branch, so only one handshake runs at a time.
        synchronized(this) {
            if (noiseHelper == null || forceResume) {
                Log.d(TAG, "Start Resume session")
                resumeSession(noise)
            }
            noiseHelper?.let {
                try {
                    // Reading the hash can throw; the failure is logged and rethrown to
                    // `intercept`.
                    return@getSynoHashHeader it.handshakeHash
                } catch (ex: Exception) {
                    Log.w(TAG, "Failed to get handshake hash")
                    throw ex
                }
            }
        }
        return null
    }

    companion object {
        private const val HEADER_SYNO_HASH = "X-SYNO-HASH"
    }
}
