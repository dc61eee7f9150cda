/*
 * Builds the in-progress recording line from the database bit by bit and pushes it into the
 * style's current-recording GeoJSON source. While holding _recordingLock, it picks up after the
 * record_point_id kept on the cached feature. It adds the new points to _recordingCoordinates and
 * rebuilds a single LineString feature from them. The resulting collection is then applied on the
 * main thread, and the source is created if the style does not have it yet.
 */
package jp.dordetia.nps.map

import android.util.Log
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.helper.PreferenceHelper
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 記録中レイヤーの GeoJsonSource をデータベースから更新する suspend 関数。
 *
 * 前回読み込んだ record_point_id 以降の点だけを追加する。記録精度設定が
 * 変わった場合は保持している線を破棄して最初から読み直す。
 */
suspend fun MyMapManager.loadRecordingLineSource(recordingId: Int, style: Style) {
    // The lock stops overlapping loads from interleaving their reads and appends on the shared
    // coordinate list and feature.
    val featureCollection = _recordingLock.withLock {
        val voyageRecordAccuracy = PreferenceHelper.voyageRecordAccuracy
        val lastRecordPointId = if (_recordingFeature != null) {
            if (_voyageRecordAccuracy == voyageRecordAccuracy) {
                _recordingFeature!!.getNumberProperty("record_point_id").toInt()
            } else {
                // A changed accuracy setting means the cached coordinates came from the other
                // query, so they are discarded and reading restarts from id 0.
                _recordingFeature = null
                _recordingCoordinates.clear()
                0
            }
        } else {
            0
        }
        _voyageRecordAccuracy = voyageRecordAccuracy
        val points = if (_voyageRecordAccuracy) {
            MyDatabase.db.recordPointDao().findByRecordId(recordingId, lastRecordPointId)
        } else {
            MyDatabase.db.recordPointDao().findByRecordIdWithAccuracy(recordingId, lastRecordPointId)
        }
        Log.d(MyMapManager::class.simpleName, "recording record point size: ${points.size}")
        if (points.isNotEmpty()) {
            _recordingCoordinates.addAll(points.map { Point.fromLngLat(it.point.longitude, it.point.latitude) })
            _recordingFeature = Feature.fromGeometry(LineString.fromLngLats(_recordingCoordinates))
            // Keeping the last id lets the next call ask only for newer points; for example, after
            // ids 1 to 5 the next query is passed 5 as its start.
            _recordingFeature?.addNumberProperty("record_point_id", points.last().id)
        }
        // If no points have ever loaded, the collection is empty and the source shows no line.
        val features = mutableListOf<Feature>()
        if (_recordingFeature != null) {
            features.add(_recordingFeature!!)
        }
        FeatureCollection.fromFeatures(features)
    }

    withContext(Dispatchers.Main) {
        val source = style.getSourceAs<GeoJsonSource>(MyMapManager.LAYER_CURRENT_RECORDING_LINE.sourceId)
        if (source == null) {
            style.addSource(GeoJsonSource(MyMapManager.LAYER_CURRENT_RECORDING_LINE.sourceId, featureCollection))
        } else {
            source.setGeoJson(featureCollection)
        }
    }
}
