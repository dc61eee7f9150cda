/*
 * Four login flags and an optional inactive reason, parcelled as four bytes followed by the
 * reason's name or null.
 */
package jp.dordetia.nps.dto.corporate

import android.os.Parcel
import android.os.Parcelable

/**
 * The corporate login state as CorporateUtil.loggedIn() computes it. active is what grants access.
 */
data class LoginStatus(
    val loggedIn: Boolean,
    val offlineMode: Boolean,
    val offlineModeAvailable: Boolean,
    val active: Boolean,
    val inactiveReason: InactiveReason?
) : Parcelable {

    /**
     * Reads four bytes, each nonzero meaning true, then the name; a null string gives a null
     * reason, and a name not in InactiveReason makes valueOf throw IllegalArgumentException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString()?.let { InactiveReason.valueOf(it) }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (loggedIn) 1 else 0)
        parcel.writeByte(if (offlineMode) 1 else 0)
        parcel.writeByte(if (offlineModeAvailable) 1 else 0)
        parcel.writeByte(if (active) 1 else 0)
        // The enum name, not its ordinal, is written, so reordering InactiveReason keeps parcels
        // readable but renaming a constant breaks them.
        parcel.writeString(inactiveReason?.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LoginStatus> {
        override fun createFromParcel(parcel: Parcel): LoginStatus {
            return LoginStatus(parcel)
        }

        override fun newArray(size: Int): Array<LoginStatus?> {
            return arrayOfNulls(size)
        }
    }
}
