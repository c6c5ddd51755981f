/*
 * Carries the key pair, remote key and device id from a code auth so they can cross Android
 * component boundaries as a Parcelable.
 */
package com.zalvono.sylibx.login.codeauth

import android.os.Parcel
import android.os.Parcelable

/**
 * The data returned from the code auth in [CodeAuthHelper.codeAuth].
 * Use this data in [CodeAuthHelper.codeAuthWithExistingNoise] and
 * [CodeAuthHelper.resumeSession]
 */
data class NoiseData(
    val pk: String,
    val sk: String,
    val rs: String,
    val did: String? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pk)
        dest.writeString(sk)
        dest.writeString(rs)
        dest.writeString(did)
    }

    class Creator : Parcelable.Creator<NoiseData> {
        /**
         * Only did may be null; a null in the first three fields throws.
         */
        override fun createFromParcel(source: Parcel): NoiseData {
            return NoiseData(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()
            )
        }

        override fun newArray(size: Int): Array<NoiseData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Android looks up Parcelable creators through a static CREATOR field.
         */
        @JvmField
        val CREATOR = Creator()
    }
}
