package com.zalvono.sylibx.login.api

import com.google.gson.annotations.SerializedName
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.retrofitConverter.ApiName
import com.zalvono.sylibx.webapi.retrofitConverter.Method
import com.zalvono.sylibx.webapi.retrofitConverter.Version
import com.zalvono.sylibx.webapi.vo.BaseVo
import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Asks the server for its login encryption key, with which CgiEncryption seals the account and
 * password of a sign-in.
 */
object EncryptionWebApi {
    const val API_NAME = "SYNO.API.Encryption"
    private const val API_METHOD_GET_INFO = "getinfo"
    private const val VERSION_1 = 1

    fun getInfoAsync(connectionManager: ConnectionManager): Deferred<BaseVo<EncryptionInfoVo>> {
        return connectionManager.createApiService(Services::class.java)
            .getInfoAsync(connectionManager.getPath(API_NAME), EncryptionGetInfo())
    }

    interface Services {
        @POST("webapi/{path}")
        fun getInfoAsync(
            @Path("path") path: String,
            @Body body: EncryptionGetInfo,
        ): Deferred<BaseVo<EncryptionInfoVo>>
    }

    /**
     * @param publicKey the RSA modulus, hexadecimal
     * @param cipherKey the name of the field that carries the encrypted parameters
     * @param cipherToken the name of the parameter that carries [serverTime]
     */
    data class EncryptionInfoVo(
        @SerializedName("public_key")
        val publicKey: String = "",
        @SerializedName("cipherkey")
        val cipherKey: String = "",
        @SerializedName("ciphertoken")
        val cipherToken: String = "",
        @SerializedName("server_time")
        val serverTime: Long = 0,
    )

    class EncryptionGetInfo {
        @ApiName
        val api = API_NAME

        @Method
        val method = API_METHOD_GET_INFO

        @Version
        val version = VERSION_1
    }
}
