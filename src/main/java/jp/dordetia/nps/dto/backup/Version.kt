/*
 * Holds a device model, OS and version as strings, each empty by default, and parcels them as
 * three strings that CREATOR reads back through the Parcel constructor.
 */
package jp.dordetia.nps.dto.backup

import android.os.Parcel
import android.os.Parcelable

/**
 * The reading constructor turns a null string into "", so no field ever holds null.
 */
data class Version(val model: String = "", val os: String = "", val version: String = ""): Parcelable {
    /**
     * Must read fields in the order writeToParcel writes them, model, os, then version.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(model)
        parcel.writeString(os)
        parcel.writeString(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Version> {
        override fun createFromParcel(parcel: Parcel): Version {
            return Version(parcel)
        }

        override fun newArray(size: Int): Array<Version?> {
            return arrayOfNulls(size)
        }
    }
}
