/*
 * A route id paired with a count, made Parcelable so it can be put in a Bundle or Intent. The
 * Parcel holds two ints, route_id then count, and CREATOR rebuilds the object through the Parcel
 * constructor.
 */
package jp.dordetia.nps.dto.backup

import android.os.Parcel
import android.os.Parcelable

data class RouteSummary(val route_id: Int, val count: Int): Parcelable {
    /**
     * Must read fields in the order writeToParcel writes them, route_id then count.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(route_id)
        parcel.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RouteSummary> {
        override fun createFromParcel(parcel: Parcel): RouteSummary {
            return RouteSummary(parcel)
        }

        /**
         * Gives the Parcel machinery an array of nulls of the asked size to fill.
         */
        override fun newArray(size: Int): Array<RouteSummary?> {
            return arrayOfNulls(size)
        }
    }
}
