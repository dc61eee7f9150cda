/*
 * Reads a backup's metadata from a JSON file: a my-points count, per-plan and per-route counts,
 * device version strings and a database timestamp. parseJson reads the whole file into one string
 * and builds the object from it. It returns null on any JSONException, while I/O errors from
 * opening or reading the file propagate to the caller. The result can be passed between components
 * as a Parcelable, because the Parcel constructor reads fields in the order writeToParcel wrote
 * them.
 */
package jp.dordetia.nps.dto.backup

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import jp.dordetia.nps.MyEnvironment
import org.json.JSONException
import org.json.JSONObject

data class Backup(
        val mypoints_count: Int,
        val plan_records_count: List<PlanSummary>,
        val routes_count: List<RouteSummary>,
        val version: Version,
        val db_timestamp: Long): Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Backup> = object : Parcelable.Creator<Backup> {
            override fun createFromParcel(parcel: Parcel): Backup {
                return Backup(parcel)
            }

            override fun newArray(size: Int): Array<Backup?> {
                return arrayOfNulls(size)
            }
        }

        fun parseJson(jsonFile: File): Backup? {
            Log.d(MySpots::class.simpleName, jsonFile.toString())
            val fr = FileReader(jsonFile)
            val br = BufferedReader(fr)
            val json = br.readText()
            val backup: Backup
            try {
                val root = JSONObject(json)
                // These two keys are optional: a missing db_timestamp becomes -1 and a missing
                // mypoints_count becomes 0, instead of throwing.
                val dbTimestamp = if(root.has("db_timestamp")) root.getLong("db_timestamp") else -1L
                val mypointsCount = if(root.has("mypoints_count")) root.getInt("mypoints_count") else 0

                var planRecordsCount = mutableListOf<PlanSummary>()
                // plan_records_count is read only when MyEnvironment.isNps() is true, and then it
                // is required. Otherwise the list stays empty.
                if(MyEnvironment.isNps()) {
                    val planRecordsCountArray = root.getJSONArray("plan_records_count")
                    var end = planRecordsCountArray.length()
                    var i = 0
                    // This guard keeps the do-while from reading index 0 of an empty array. For a
                    // length of 2, the loop reads indexes 0 and 1 and then stops when i equals 2.
                    if (end > 0) {
                        do {
                            val index = i++
                            val planRecordsCountObject = planRecordsCountArray.getJSONObject(index)
                            val planId = planRecordsCountObject.getInt("plan_id")
                            val count = planRecordsCountObject.getInt("count")
                            planRecordsCount.add(PlanSummary(planId, count))
                        } while (i < end)
                    }
                }

                // routes_count is always required. If it is missing, getJSONArray throws a
                // JSONException and the method returns null.
                val routesCountArray = root.getJSONArray("routes_count")
                val routesCount = mutableListOf<RouteSummary>()
                var end = routesCountArray.length()
                var i = 0
                if (end > 0) {
                    do {
                        val index = i++
                        val routeObject = routesCountArray.getJSONObject(index)
                        val routeId = routeObject.getInt("route_id")
                        val count = routeObject.getInt("count")
                        routesCount.add(RouteSummary(routeId, count))
                    } while (i < end)
                }

                // The version object and all three of its strings are required. If any one is
                // missing, parsing ends with null.
                val versionObject = root.getJSONObject("version")
                val model = versionObject.getString("model")
                val os = versionObject.getString("os")
                val version = versionObject.getString("version")
                val version2 = Version(model, os, version)
                backup = Backup(mypointsCount, planRecordsCount, routesCount, version2, dbTimestamp)
            } catch (e: JSONException) {
                e.printStackTrace()
                br.close()
                return null
            }
            fr.close()
            br.close()
            return backup
        }
    }

    /**
     * Fields are read as an int, two typed lists, a Version and a long. A null list becomes an
     * empty list, and a null Version becomes Version().
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.createTypedArrayList(PlanSummary) ?: emptyList(),
            parcel.createTypedArrayList(RouteSummary) ?: emptyList(),
            parcel.readParcelable<Version>(Version::class.java.classLoader)?: Version(),
            parcel.readLong()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mypoints_count)
        // writeTypedList pairs with createTypedArrayList in the Parcel constructor, which rebuilds
        // each element through the creator passed there.
        parcel.writeTypedList(plan_records_count)
        parcel.writeTypedList(routes_count)
        parcel.writeParcelable(version, flags)
        parcel.writeLong(db_timestamp)
    }

    override fun describeContents(): Int {
        return 0
    }
}
