/*
 * Pushes buffered feature collections into the map style, keyed by source ID, adding a GeoJSON
 * source where none exists.
 */
package jp.dordetia.nps.map

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

class GeoJsonSourceBatchWriter(
    private val featureCollectionBuf: Map<String, FeatureCollection>,
    private val style: Style
) {
    fun write() {
        featureCollectionBuf.forEach {
            val sourceId = it.key
            val source = style.getSourceAs<GeoJsonSource>(sourceId)
            // A missing source is created with the data; an existing one has its data replaced.
            if (source == null) {
                style.addSource(GeoJsonSource(sourceId, it.value))
            } else {
                source.setGeoJson(it.value)
            }
        }
    }
}
