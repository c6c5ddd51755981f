/*
 * Holds a session's sid, did and portal-port flag as a Parcelable, and converts it to and from the
 * two API response types that carry the same values.
 */
package com.zalvono.sylibx.login.model

import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.zalvono.sylib.syapi.webapi.vos.response.LoginResponseVo
import com.zalvono.sylibx.login.codeauth.AuthV7WebApi

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AuthVo(
    val sid: String? = null,
    val did: String? = null,
    @SerializedName("is_portal_port") val isPortalPort: Boolean = false,
) : Parcelable {
    companion object {
        fun from(v7Vo: AuthV7WebApi.AuthV7Vo) = AuthVo(
            sid = v7Vo.sid,
            did = v7Vo.deviceId,
            isPortalPort = v7Vo.isPortalPort,
        )

        fun from(sidVo: LoginResponseVo.SidVo) = AuthVo(
            sid = sidVo.sid,
            did = sidVo.did,
            isPortalPort = sidVo.isPortalPort,
        )

        /**
         * Converts by round-tripping through JSON, so values only carry over where SidVo reads the
         * same names. For example, isPortalPort is written as is_portal_port.
         */
        fun toSidVo(authVo: AuthVo): LoginResponseVo.SidVo {
            val json = Gson().toJson(authVo)
            return Gson().fromJson(json, LoginResponseVo.SidVo::class.java)
        }
    }
}
