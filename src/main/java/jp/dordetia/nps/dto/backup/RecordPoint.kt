/*
 * Holds one track point read from a backup file and turns it into a database point row.
 */
package jp.dordetia.nps.dto.backup

import com.mapbox.mapboxsdk.geometry.LatLng

import java.util.Date

data class RecordPoint(
    val route_id: Int,
    val lat: Double,
    val lon: Double,
    val record_time: Long,
    val accuracy: Double,
    val speed: Double
){
    /**
     * The row gets the caller's recordId instead of route_id, a null id, and record_time used as
     * epoch milliseconds.
     */
    fun convertTo(recordId: Int): jp.dordetia.nps.db.entity.RecordPoint {
        val lat = LatLng(this.lat, this.lon)
        return jp.dordetia.nps.db.entity.RecordPoint(
            null,
            recordId,
            lat,
            this.speed.toFloat(),
            this.accuracy.toFloat(),
            Date(record_time),
        )
    }
}
