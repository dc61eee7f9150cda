package jp.dordetia.nps.map

import android.location.LocationListener
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.util.ArrayList
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper

class MyMapManager(
    private val activity: AppCompatActivity,
    private val mapboxMap: MapboxMap
) : PermissionsListener, LocationEngineCallback<LocationEngineResult>, MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener, LocationListener {
    companion object {
        private const val LAYER_ID_RULER_INFO = "ruler-info"

        private val LAYER_RULER_INFO = MyLayer(
            LAYER_ID_RULER_INFO
        )
    }

    private var _rulerMarkerSymbol: List<Symbol> = emptyList()

    /**
     * Without cameraLatLng, at least two ruler markers must exist, because the first two positions
     * are read by index.
     */
    private fun updateRulerInfo(style: Style, cameraLatLng: List<LatLng>? = null) {
        // One image is made per position. Feature i takes the i-th image key, so the keys must
        // come back in input order.
        val images = SymbolGenerator.generateBubbleSymbolImage(
            activity,
            "ruler-bubble-%d",
            cameraLatLng ?: listOf(
                _rulerMarkerSymbol[0].latLng,
                _rulerMarkerSymbol[1].latLng
            )
        )
        // Images are registered before the source changes, so every feature's "image" property
        // already names an image in the style.
        style.addImages(images)

        val features = ArrayList<Feature>()
        if (cameraLatLng == null) {
            // Images were built from only the first two markers, so this loop needs the marker
            // count to match that.
            _rulerMarkerSymbol.forEachIndexed { idx, symbol ->
                val feature = Feature.fromGeometry(
                    Point.fromLngLat(
                        symbol.latLng.longitude,
                        symbol.latLng.latitude
                    )
                )
                val imageRes = images.keys.toList()[idx]
                feature.addStringProperty("image", imageRes)
                features.add(feature)
            }
        } else {
            cameraLatLng.forEachIndexed { idx, ltlg ->
                val feature = Feature.fromGeometry(Point.fromLngLat(ltlg.longitude, ltlg.latitude))
                feature.addStringProperty("image", images.keys.toList()[idx])
                features.add(feature)
            }
        }
        val collection = FeatureCollection.fromFeatures(features)

        // update or add source
        val source: GeoJsonSource? = style.getSourceAs(LAYER_RULER_INFO.sourceId)
        // A source ID can be added only once, so later calls replace the GeoJSON in the existing
        // source.
        if (source == null) {
            style.addSource(GeoJsonSource(LAYER_RULER_INFO.sourceId, collection))
        } else {
            source.setGeoJson(collection)
        }
    }

    fun toggleCameraMode() {
        if (!checkLocationPermission()) {
            return
        }
        val locationComponent = mapboxMap.locationComponent
        // The location component must be activated before its camera mode is read or set.
        if (!locationComponent.isLocationComponentActivated) {
            return
        }
        // Switches between TRACKING and TRACKING_GPS. Any other mode becomes TRACKING.
        if (locationComponent.cameraMode == CameraMode.TRACKING) {
            locationComponent.cameraMode = CameraMode.TRACKING_GPS
        } else {
            locationComponent.cameraMode = CameraMode.TRACKING
        }
    }

    fun cameraModeIsGpsTracking(): Boolean {
        if (!checkLocationPermission()) {
            return false
        }
        val locationComponent = mapboxMap.locationComponent
        if (!locationComponent.isLocationComponentActivated) {
            return false
        }
        return locationComponent.cameraMode == CameraMode.TRACKING_GPS
    }

    /**
     * Returns -1 when permission is missing or the component is inactive. Otherwise it returns the
     * CameraMode value.
     */
    fun cameraMode(): Int {
        if (!checkLocationPermission()) {
            return -1
        }
        val locationComponent = mapboxMap.locationComponent
        if (!locationComponent.isLocationComponentActivated) {
            return -1
        }
        return locationComponent.cameraMode
    }

    fun cameraModeIsFitCenter(): Boolean {
        if (!checkLocationPermission()) {
            return false
        }
        val locationComponent = mapboxMap.locationComponent
        if (!locationComponent.isLocationComponentActivated) {
            return false
        }
        return (locationComponent.cameraMode == CameraMode.TRACKING_GPS ||
                locationComponent.cameraMode == CameraMode.TRACKING)
    }

    fun saveLastPosition() {
        PreferenceHelper.lastLatLng = mapboxMap.cameraPosition.target
        // The camera zoom is a double and is stored as a float, so precision is lost.
        PreferenceHelper.lastZoom = mapboxMap.cameraPosition.zoom.toFloat()
    }

    fun toggleLayer() {
        // The callback runs once the style is loaded, so the toggle never sees a missing style.
        mapboxMap.getStyle {
            toggleLayerOnStyle(it)
        }
    }
}
