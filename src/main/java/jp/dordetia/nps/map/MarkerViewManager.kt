package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * Shows MarkerViews over the map: each marker's view is added to the MapView, gets the map's
 * projection and is moved again whenever the camera moves.
 */
class MarkerViewManager(private val mapView: MapView, private val mapboxMap: MapboxMap) {
    private val markers = mutableListOf<MarkerView>()

    private val cameraMoveListener = MapboxMap.OnCameraMoveListener {
        markers.forEach { it.update() }
    }

    init {
        mapboxMap.addOnCameraMoveListener(cameraMoveListener)
    }

    fun addMarker(markerView: MarkerView) {
        markerView.setProjection(mapboxMap.projection)
        mapView.addView(markerView.view)
        markers.add(markerView)
        markerView.update()
    }

    fun onDestroy() {
        mapboxMap.removeOnCameraMoveListener(cameraMoveListener)
        markers.forEach { mapView.removeView(it.view) }
        markers.clear()
    }
}
