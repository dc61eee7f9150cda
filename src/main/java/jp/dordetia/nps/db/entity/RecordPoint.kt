package jp.dordetia.nps.db.entity

import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date

/**
 * createdAt defaults to construction time, so points built at different moments are unequal.
 */
data class RecordPoint(
    val id: Int? = null,
    var recordId: Int,
    var point: LatLng,
    var speed: Float,
    var accuracy: Float,
    var createdAt: Date = Date()
)
