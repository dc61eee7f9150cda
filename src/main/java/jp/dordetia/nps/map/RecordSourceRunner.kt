/*
 * Builds line features from stored records, groups them by line type and writes each group as one
 * feature collection into that type's GeoJSON source. The grouping runs inside runBlocking on the
 * calling thread. Each write to the style is launched on the main dispatcher and joined before the
 * caller continues.
 */
package jp.dordetia.nps.map

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import jp.dordetia.nps.db.entity.Record
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class RecordSourceRunner(
    private val recordList: List<Record>,
    private val manager: MyMapManager,
    private val style: Style
) {
    // データソースの更新
    fun update() {
        // 線種ごとの空のリストが入ったマップ
        val featuresMap = mapOf(
            LineType.NORMAL to ArrayList<Feature>(),
            LineType.DOTTED to ArrayList<Feature>(),
            LineType.DASHED to ArrayList<Feature>(),
            LineType.ONE_POINT_DASSHED to ArrayList<Feature>(),
            LineType.TWO_POINT_DASSHED to ArrayList<Feature>()
        )
        runBlocking {
            for (r in recordList) {
                // 録画中のレコードの線はここでは描かない
                if (manager._recording && manager._recordingId == r.id) {
                    continue
                }
                // 点数が0の場合は線は描けないのでスキップ
                if (r.recordPoints.isEmpty()) {
                    continue
                }
                // Each stored point becomes a GeoJSON position in longitude, latitude order.
                val points = r.recordPoints
                    .map { Point.fromLngLat(it.point.longitude, it.point.latitude) }
                val feature = Feature.fromGeometry(LineString.fromLngLats(points))
                feature.addNumberProperty("record_id", r.id)
                feature.addNumberProperty("line_width", r.lineWidth)
                // The color property is stored as the string value of a lineColor property built
                // from the record's ARGB color.
                feature.addStringProperty(
                    "line_color",
                    PropertyFactory.lineColor(r.colorARGB(manager.activity)).value as String
                )
                // A record whose line type has no entry in the map is dropped after its feature is
                // built.
                val featuresList = featuresMap[r.lineType] ?: continue
                featuresList.add(feature)
            }
            // データソースに流し込む
            val featureCollectionBuf = mutableMapOf<String, FeatureCollection>()
            // Every line type gets a collection, even an empty one, so a type with no records left
            // has its source cleared.
            featuresMap.forEach {
                val (lineType, features) = it
                val fc = FeatureCollection.fromFeatures(features)
                val layer = MyMapManager.LAYER_RECORD_LINES[lineType]!!
                featureCollectionBuf[layer.sourceId] = fc

                if (featureCollectionBuf.size >= 100) {
                    val job = CoroutineScope(Dispatchers.Main).launch {
                        GeoJsonSourceBatchWriter(featureCollectionBuf, style).write()
                    }
                    job.join()
                    featureCollectionBuf.clear()
                }
            }
            // The buffered collections are written on the main dispatcher, and join blocks until
            // the style has been updated.
            if (featureCollectionBuf.isNotEmpty()) {
                val job = CoroutineScope(Dispatchers.Main).launch {
                    GeoJsonSourceBatchWriter(featureCollectionBuf, style).write()
                }
                job.join()
            }
        }
    }

}
