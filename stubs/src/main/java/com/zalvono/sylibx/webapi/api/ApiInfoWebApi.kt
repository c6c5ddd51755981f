/*
 * Stand-in for the maker's outside web-API library (sylibx webapi), which no registry serves. Only
 * what this project's callers use (plus what the library itself needs).
 */
package com.zalvono.sylibx.webapi.api

import com.zalvono.sylib.syapi.webapi.vos.ApiVo
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.NoDoubleQuoteParam
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.vo.BaseVo
import java.io.IOException
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The API info query (`SYNO.API.Info`, method `query`, version 1, on `webapi/query.cgi`): which
 * APIs the server offers, with their version ranges and paths.
 */
object ApiInfoWebApi {
    const val API_NAME = "SYNO.API.Info"
    const val API_PATH = "query.cgi"
    private const val METHOD_QUERY = "query"
    private const val VERSION = 1
    private const val QUERY_ALL = "all"

    /** Asks for every API the server offers. */
    fun queryAllAsync(connectionManager: ConnectionManager): Deferred<BaseVo<HashMap<String, ApiVo>>> =
        connectionManager.createApiService(Services::class.java)
            .queryAsync(connectionManager.getPath(API_NAME), Query(QUERY_ALL))

    /**
     * Checks that a web API answers at the connection's base URL: an info query for
     * `SYNO.API.Info` alone (a small answer that every server gives).
     */
    fun pingAsync(connectionManager: ConnectionManager): Deferred<BaseVo<HashMap<String, ApiVo>>> =
        connectionManager.createApiService(Services::class.java)
            .queryAsync(connectionManager.getPath(API_NAME), Query(API_NAME))

    /**
     * The same as [queryAllAsync], on the calling thread.
     *
     * @throws IOException on a network failure or an HTTP error status
     * @throws com.zalvono.sylibx.webapi.throwable.WebApiException if the server answers with an error
     */
    @JvmStatic
    @Throws(IOException::class)
    fun queryAll(connectionManager: ConnectionManager): HashMap<String, ApiVo> {
        val response = connectionManager.createApiService(Services::class.java)
            .queryCall(connectionManager.getPath(API_NAME), Query(QUERY_ALL))
            .execute()
        if (!response.isSuccessful) {
            throw IOException("HTTP ${response.code()} from the API info query")
        }
        val vo = response.body()
        connectionManager.validate(vo)
        return vo!!.data
    }

    interface Services {
        @POST("webapi/{path}")
        fun queryAsync(
            @Path("path") path: String,
            @Body body: Query,
        ): Deferred<BaseVo<HashMap<String, ApiVo>>>

        @POST("webapi/{path}")
        fun queryCall(
            @Path("path") path: String,
            @Body body: Query,
        ): Call<BaseVo<HashMap<String, ApiVo>>>
    }

    class Query(
        @NoDoubleQuoteParam
        val query: String,
    ) {
        @ApiName
        val api = API_NAME

        @Method
        val method = METHOD_QUERY

        @Version
        val version = VERSION
    }
}
