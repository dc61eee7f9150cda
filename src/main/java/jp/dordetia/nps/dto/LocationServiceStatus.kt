/*
 * Carries two flags and an optional record id between Android components as a Parcelable.
 * writeToParcel stores them as three ints in a fixed order, and CREATOR rebuilds the object
 * through the private constructor, which reads them back in that same order.
 */
package jp.dordetia.nps.dto

import android.os.Parcel
import android.os.Parcelable

data class LocationServiceStatus (
        var locationUpdated: Boolean,
        var recording: Boolean,
        var recordId: Int?
        ): Parcelable {
    /**
     * The reads must match the write order exactly: locationUpdated, then recording, then
     * recordId. A stored 1 becomes true and any other int becomes false.
     */
    private constructor(source: Parcel) : this(
            1 == source.readInt(),
            1 == source.readInt(),
            source.readInt()
    ) {
        // -1 marks a missing record id in the parcel
        if (recordId == -1) recordId = null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (locationUpdated) 1 else 0)
        dest.writeInt(if (recording) 1 else 0)
        // Null is written as -1, so an actual recordId of -1 also reads back as null.
        dest.writeInt(recordId?: -1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<LocationServiceStatus> = object : Parcelable.Creator<LocationServiceStatus> {
            override fun createFromParcel(source: Parcel): LocationServiceStatus {
                return LocationServiceStatus(source)
            }

            override fun newArray(size: Int): Array<LocationServiceStatus?> {
                return arrayOfNulls(size)
            }
        }
    }
}
