/*
 * Room entity for one map spot; latLng is marked @Ignore, so it is not stored as a column.
 */
package jp.dordetia.nps.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * スポットテーブル
 */
@Entity
data class Spot(
    @PrimaryKey val id: Int,                    // ID
    var name: String,               // タイトル
    var latitude: Double,           // 緯度
    var longitude: Double,          // 経度
    var genreId: Int,               // ジャンルID
    var iconName: String?,          // アイコン名
    var fileName: String?           // ファイル名
) {
    /**
     * Built once from latitude and longitude at construction, so later changes to those vars do
     * not update it.
     */
    @Ignore
    var latLng: LatLng = LatLng(latitude, longitude)
}
