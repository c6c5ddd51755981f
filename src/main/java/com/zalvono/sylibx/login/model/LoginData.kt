/*
 * Carries one login's connection identity and credentials across Parcel boundaries. It uses custom
 * parcelers for its Boolean and HttpUrl fields. isRecoverable tells whether enough is stored to
 * log in again.
 */
package com.zalvono.sylibx.login.model

import android.os.Parcel
import android.os.Parcelable

import com.zalvono.sylibx.login.codeauth.NoiseData

import kotlinx.parcelize.Parceler
import kotlinx.android.parcel.Parcelize
import kotlinx.parcelize.TypeParceler

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Parcelize
data class LoginData(
    override var userInputAddress: String,
    override var account: String,
    @TypeParceler<Boolean, BoolIntParceler>
    override var isHttps: Boolean,
    @TypeParceler<Boolean, BoolIntParceler>
    var isTrustDevice: Boolean = false,
    var password: String? = null,
    @TypeParceler<HttpUrl?, HttpUrlParceler>
    var baseUrl: HttpUrl? = null,
    var otpCode: String? = null,
    var noise: NoiseData? = null,
) : Parcelable,
    ConnectionInfoProvider {
    object BoolIntParceler : Parceler<Boolean> {
        /**
         * Reads back only 1 as true; any other int becomes false.
         */
        override fun create(parcel: Parcel): Boolean = parcel.readInt() == 1

        override fun Boolean.write(parcel: Parcel, flags: Int) {
            parcel.writeInt(if (this) 1 else 0)
        }
    }

    object HttpUrlParceler : Parceler<HttpUrl?> {
        /**
         * An unparsable string, or a missing one, yields null.
         */
        override fun create(parcel: Parcel): HttpUrl? = parcel.readString()?.toHttpUrlOrNull()

        override fun HttpUrl?.write(parcel: Parcel, flags: Int) {
            // A null URL is written as the text "null", which toHttpUrlOrNull reads back as null.
            parcel.writeString(this.toString())
        }
    }

    /**
     * A blank password counts as absent. So with address and account set, password "" and noise
     * null, this returns false.
     */
    fun isRecoverable(): Boolean = userInputAddress.isNotBlank() &&
        account.isNotBlank() &&
        // 這裡的判斷有兩個可能的情況
        // 1. 本來就是帳密登入，所以 password 存在，noise 為 null
        // 2. 本來就是噪音碼登入，所以 password 為 null，noise 存在
        (!password.isNullOrBlank() || noise != null)
}
