/*
 * Pairs a plan_id with a count and makes the pair Parcelable so it can pass between Android
 * components.
 */
package jp.dordetia.nps.dto.backup

import android.os.Parcel
import android.os.Parcelable

data class PlanSummary(val plan_id: Int, val count: Int): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    /**
     * Writes plan_id and then count, and the Parcel constructor reads them in this same order, so
     * the two must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(plan_id)
        parcel.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PlanSummary> {
        override fun createFromParcel(parcel: Parcel): PlanSummary {
            return PlanSummary(parcel)
        }

        override fun newArray(size: Int): Array<PlanSummary?> {
            return arrayOfNulls(size)
        }
    }
}
