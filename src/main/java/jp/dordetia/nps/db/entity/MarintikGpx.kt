package jp.dordetia.nps.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A GPX file of a Marintik route. Deleting the route deletes its files (CASCADE).
 */
@Entity(
    foreignKeys = [ForeignKey(
        entity = Marintik::class,
        parentColumns = ["id"],
        childColumns = ["routeId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index(value = ["routeId"], name = "index_MarintikGpx_recordId")]
)
data class MarintikGpx(
    @PrimaryKey(autoGenerate = true) val id: Int?,
    var routeId: Int,
    var fileId: Int,
    var title: String?,
    var filename: String?,
    var gpxhash: String?,
    var createdAt: Long = System.currentTimeMillis()
)
