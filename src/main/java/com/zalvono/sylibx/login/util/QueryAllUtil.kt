/*
 * Picks a working server base URL from candidate URLs, then fetches the server's API table through
 * it. testPortAndQueryAll pings the candidates in parallel on a fixed pool and keeps the latest
 * answering base URL, stopping early when one answers on the default port. It then runs the
 * query-all call on a single-thread pool and attaches the returned map to the connection manager.
 * The running pool is published in a shared field so shutdown() can stop an in-flight step from
 * another thread. Each pool is shut down in a finally block whether its step succeeds or fails.
 */
package com.zalvono.sylibx.login.util

import android.content.Context
import android.util.Pair
import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylib.syhttp3.SyHttpClient
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.api.ApiInfoWebApi
import com.zalvono.sylibx.webapi.extension.require
import com.zalvono.sylibx.webapi.throwable.WebApiException
import java.io.IOException
import java.net.URL
import java.util.HashMap
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Being an object, the executor field is process-wide, so only one running pool is tracked at a
 * time.
 */
object QueryAllUtil {

    /**
     * Applies only to pings after the first; the first result is awaited without a limit.
     */
    private const val PING_TIMEOUT_SECONDS = 10L

    /**
     * Volatile so a thread calling shutdown() sees the pool most recently published by a running
     * query.
     */
    @Volatile
    private var executor: ExecutorService? = null

    /**
     * Replaces an interruption cause so callers can tell cancellation apart from a network or API
     * failure.
     */
    internal class QueryAllCancellationException : ExecutionException("QueryCallable have been cancelled.")

    @Throws(SSLHandshakeException::class, SSLPeerUnverifiedException::class, IOException::class, WebApiException::class)
    suspend fun testPortAndQueryAll(
        context: Context, userInputAddress: String, urls: List<URL>,
    ): Pair<ConnectionManager, HashMap<String, ApiVo>> {

        /**
         * Pinging must come first, because the query is sent to the base URL it picks.
         */
        val baseHttpUrl = testPortAndPing(context, userInputAddress, urls)

        return doQueryAll(context, userInputAddress, baseHttpUrl)
    }

    @Throws(IOException::class, WebApiException::class)
    private suspend fun doQueryAll(
        context: Context, userInputAddress: String, baseHttpUrl: HttpUrl
    ): Pair<ConnectionManager, HashMap<String, ApiVo>> = withContext(Dispatchers.IO) {
        // The query runs on its own thread so shutdownNow can interrupt it while this coroutine
        // blocks in take().
        val executor = Executors.newSingleThreadExecutor()
        QueryAllUtil.executor = executor
        val completionService = ExecutorCompletionService<Pair<ConnectionManager, HashMap<String, ApiVo>>>(executor)
        completionService.submit(QueryCallable(ConnectionManager(context, baseHttpUrl, "", userInputAddress)))
        var pair: Pair<ConnectionManager, HashMap<String, ApiVo>>? = null
        try {
            // take() waits for the only task; get() wraps any failure of the task in an
            // ExecutionException.
            pair = completionService.take().get()
        } catch (e: Exception) {
            // A wrapped cause is unwrapped and rethrown; an exception with no cause is swallowed,
            // so pair stays null and "no result" is thrown below.
            if (e is InterruptedException || e is ExecutionException) {
                when (val cause = e.cause) {
                    is InterruptedException -> throw QueryAllCancellationException()
                    null -> { /* do-nothing */ }
                    else -> throw cause
                }
            } else {
                throw e
            }
        } finally {
            // Passing this pool clears the shared field only if no newer query has replaced it.
            shutdown(executor)
        }
        pair ?: throw RuntimeException("no result")
        return@withContext pair.require().apply { first.webApiInfo = second }
    }

    internal class QueryCallable(
        private val connectionManager: ConnectionManager
    ) : Callable<Pair<ConnectionManager, HashMap<String, ApiVo>>> {
        /**
         * Blocks the pool thread until the call completes; anything thrown by validate becomes the
         * task's failure.
         */
        override fun call(): Pair<ConnectionManager, HashMap<String, ApiVo>>? = runBlocking {
            val result = ApiInfoWebApi.queryAllAsync(connectionManager).await()
            connectionManager.validate(result)
            return@runBlocking Pair(connectionManager, result.data)
        }
    }

    @Throws(WebApiException::class, IOException::class)
    private suspend fun testPortAndPing(
        context: Context, userInputAddress: String, urls: List<URL>
    ): HttpUrl = withContext(Dispatchers.IO) {
        if (urls.isEmpty()) {
            throw RuntimeException("urls is empty")
        }
        // With one candidate no ping is sent; an unparsable URL makes getHttpUrl return null and
        // the !! throws.
        if (urls.size == 1) {
            getHttpUrl(urls.first())!!
        } else {
            var result: HttpUrl? = null
            // One thread per URL so every ping runs at once.
            val executor = Executors.newFixedThreadPool(urls.size)
            val completionService = ExecutorCompletionService<HttpUrl>(executor)
            var mayBeWebApiException: WebApiException? = null
            var mayBeIOException: IOException? = null
            var mayBeException: Exception? = null
            var httpsMode = true
            try {
                // Stops whatever earlier pool is still published before this one replaces it.
                shutdown()
                QueryAllUtil.executor = executor

                // Counts only submitted URLs, so the loop below waits for exactly that many
                // results.
                var expectedCompletedCount = 0
                urls.forEach { url ->
                    getHttpUrl(url)?.let { urlWithSchema ->

                        httpsMode = urlWithSchema.isHttps
                        // The ping manager does not follow redirects and overrides
                        // setupSynoCertificateInterceptor with an empty body.
                        completionService.submit(PingCallable(object : ConnectionManager(context, urlWithSchema, "", userInputAddress) {

                            override fun setupOkHttpBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder =
                                builder.apply { followRedirects(false) }

                            override fun setupSynoCertificateInterceptor(syHttpClient: SyHttpClient) {
                                // do-nothing
                            }
                        }))
                        expectedCompletedCount++
                    }
                }
                // Keep the latest answer, but stop early once a URL on the default port responds
                val expectedPort = (if (httpsMode) SynoLoginUtil.getCustomDefaultHttpsPort(context) ?: 443
                else SynoLoginUtil.getCustomDefaultHttpPort(context) ?: 80)
                // With three URLs where the first answer comes from port 5001, the loop keeps
                // waiting up to 10 seconds for each of the other two.
                for (i in 0 until expectedCompletedCount) {
                    try {
                        val future = if (i == 0) completionService.take() else completionService.poll(PING_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        // A timed-out poll returns null; that slot is skipped and the loop moves
                        // on.
                        future ?: continue

                        val each = future.get()
                        result = each
                        if (each.port == expectedPort) {
                            break
                        }
                    } catch (e: Exception) {
                        // An SSL failure always overwrites the stored I/O error, while other I/O
                        // errors are kept only if none is stored yet; the last WebApiException
                        // wins.
                        if (e is WebApiException) {
                            mayBeWebApiException = e
                        } else if (e is InterruptedException || e is ExecutionException) {
                            when (val cause = e.cause) {
                                is WebApiException -> mayBeWebApiException = cause
                                is IOException -> {
                                    if (cause is SSLHandshakeException || cause is SSLPeerUnverifiedException) {
                                        mayBeIOException = cause
                                    } else {
                                        if (mayBeIOException == null) {
                                            mayBeIOException = cause
                                        }
                                    }
                                }

                                is InterruptedException -> mayBeException = QueryAllCancellationException()
                                else -> mayBeException = e
                            }
                        } else {
                            e.printStackTrace()
                            mayBeException = e
                        }
                    }
                }
            } finally {
                // shutdownNow interrupts pings still running after an early break.
                shutdown(executor)
            }
            when {
                // Any successful ping beats all recorded errors; errors then rank API, then I/O,
                // then others.
                result != null -> result.require()
                mayBeWebApiException != null -> throw mayBeWebApiException.require()
                mayBeIOException != null -> throw mayBeIOException.require()
                mayBeException != null -> throw mayBeException.require()
                else -> throw RuntimeException("no result")
            }
        }
    }

    internal class PingCallable(private val connectionManager: ConnectionManager) : Callable<HttpUrl> {
        /**
         * Success yields the manager's base URL, the normalized candidate that answered.
         */
        override fun call(): HttpUrl? = runBlocking {
            val result = ApiInfoWebApi.pingAsync(connectionManager).await()
            connectionManager.validate(result)
            return@runBlocking connectionManager.baseUrl
        }
    }

    /**
     * Stops [own], by default the running query's pool. The field is cleared only if it still
     * holds that pool, so a query ending late does not stop a newer one's.
     */
    @Synchronized
    fun shutdown(own: ExecutorService? = executor) {
        // Synchronized on the object, so the check-and-clear cannot interleave with another
        // shutdown call.
        own?.shutdownNow()
        if (executor === own) executor = null
    }

    private fun getHttpUrl(url: URL): HttpUrl? {
        return try {
            var result = url.toHttpUrlOrNull().require()
                .toString()
            if (!result.endsWith("/")) {
                result += "/"
            }
            return result.toHttpUrl()
        } catch (e: Exception) {
            null
        }
    }
}
