/*
 * Room entity storing one sampled location of a track, linked by recordId, with speed and
 * accuracy; the named index speeds lookups by recordId.
 */
package jp.dordetia.nps.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date

@Entity(indices = [Index(value = ["recordId"], name = "index_RecordPoint_recordId")])
data class RecordPoint(
    @PrimaryKey(autoGenerate = true) val id: Int? = null,
    var recordId: Int,
    var point: LatLng,
    var speed: Float,
    var accuracy: Float,
    var createdAt: Date = Date()
)
