package jp.dordetia.nps.map

import android.location.LocationListener
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression.concat
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.step
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.viewmodel.MyMapViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class MyMapManager : PermissionsListener, LocationEngineCallback<LocationEngineResult>,
    MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener,
    LocationListener {

    internal companion object {

        internal val LAYER_CURRENT_RECORDING_LINE = MyLayer("current-recording-line")

        private val LAYER_WEATHER_WIND_SPEED = MyLayer("weather-wind-speed")
        private val LAYER_WEATHER_WAVE_HEIGHT = MyLayer("weather-wave-height")
        private val LAYER_WEATHER_SEA_SURFACE_TEMPERATURE = MyLayer("weather-sea-surface-temperature")

        private val LAYER_NAVIGATION_LINE = MyLayer("navigation-line")
    }

    private var _planMode = false
    private var _pointInquiryMode = false

    private var _recording = false
    private var _recordingId: Int? = null
    private var _recordingFeature: Feature? = null
    private val _recordingCoordinates = mutableListOf<Point>()
    /**
     * Main-looper handler, so the delayed marker views are shown on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards _recording, _recordingId, _recordingFeature and _recordingCoordinates, which
     * updateRecording resets together.
     */
    private val _recordingLock = ReentrantLock()
    private lateinit var listener: MyMapManagerListener
    private lateinit var mapboxMap: MapboxMap
    private lateinit var recordInfoView: View
    private lateinit var viewModel: MyMapViewModel

    private val _navigationStatus = NavigationStatus()

    fun moveCameraToPlan(plan: Plan) {
        hideMarkerViews()

        // The plan must have at least one point; the camera targets the first one.
        val position = CameraPosition.Builder()
                .target(LatLng(plan.points[0].latitude, plan.points[0].longitude))
                .build()

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))

        // The plan info marker is only shown outside plan mode.
        if(!_planMode) {
            // Posted 500 ms after the camera animation starts, following hideMarkerViews.
            handler.postDelayed({ showPlanInfoMarkerView() }, 500)
        }
    }

    fun setPointInquiryMode(pointInquiryMode: Boolean) {
        _pointInquiryMode = pointInquiryMode

        toggleLayer()
    }

    fun updateRecording(recording: Boolean, recordingId: Int? = null) {
        // 記録した情報でレイヤーを更新するため、先にソースに反映させる
        if(!recording && _recording) {
            reloadRecordSource()
        }

        mapboxMap.getStyle { style ->
            _recordingLock.withLock {
                _recording = recording

                // Recording state is reset when recording stops or the id changes, and the old
                // line source is removed so a new recording never shows the previous track.
                if(!_recording || _recordingId != recordingId) {
                    _recordingFeature = null
                    _recordingCoordinates.clear()

                    style.removeSource(LAYER_CURRENT_RECORDING_LINE.sourceId)
                }
                _recordingId = recordingId
            }

            val lineLayer = style.getLayer(LAYER_CURRENT_RECORDING_LINE.layerId)

            if(_recording) {
                CoroutineScope(Dispatchers.Main).launch {
                    updateRecordingLine(lineLayer, this@MyMapManager)
                }
            }
            else {
                lineLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
            }
        }

        // Reads the id under the lock used in updateRecording. With no recording id, no line
        // source is applied.
        _recordingLock.withLock {
            _recordingId?.let {
                setCurrentRecordingLineSource(it)
            }
        }
    }

    private fun setCurrentRecordingLineSource(recordingId: Int) {
        mapboxMap.getStyle { style ->
            CoroutineScope(Dispatchers.Default).launch {
                applyCurrentRecordingLine(this@MyMapManager, recordingId, style)
            }
        }
    }

    private fun setRecordSource(recordList: List<Record>) {
        mapboxMap.getStyle { style ->
            CoroutineScope(Dispatchers.Default).launch {
                applyRecordSource(recordList, this@MyMapManager, style)
            }
        }
    }

    fun reloadRecordSource(recordId: Int? = null) {
        viewModel.loadRecords()

        var selectedId = recordId
        // With no id given, the current selection survives the reload only while the record info
        // view is visible; otherwise null is loaded.
        if(selectedId == null && recordInfoView.visibility == View.VISIBLE) {
            selectedId = viewModel.selectedRecord.value?.id
        }

        viewModel.loadSelectedRecord(selectedId)
    }

    fun moveCameraToRecord(record: Record) {
        // Records without a standard point leave the camera and marker views untouched.
        if(record.standardPoint == null) return

        hideMarkerViews()

        val position = CameraPosition.Builder()
                .target(LatLng(record.standardPoint!!.point.latitude, record.standardPoint!!.point.longitude))
                .build()

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))

        handler.postDelayed({ showRecordInfoMarkerView() }, 500)
    }

    fun moveCameraToSpot(spot: Spot) {
        hideMarkerViews()

        val position = CameraPosition.Builder()
                .target(spot.latLng)
                .build()

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))

        handler.postDelayed({ showSpotInfoMarkerView() }, 500)
    }

    fun updateTidalTime(dateTimeString: String) {
        mapboxMap.getStyle { style ->
            style.layers.forEach {
                // Ids are split on "#", trimmed and emptied parts dropped, e.g. "#tidal # a"
                // becomes ["tidal", "a"]. Every layer with a "tidal" part must be a SymbolLayer,
                // or the cast below throws.
                val category = it.id.split("#")
                    .map { c -> c.trim() }
                    .filter { c -> c.isNotEmpty() }

                if(!category.contains("tidal")) return@forEach

                // アイコンと angle と text-field を変える
                (it as SymbolLayer).setProperties(
                    PropertyFactory.iconImage(step(
                        get("speed-$dateTimeString"),
                        literal("arrow-daytime-0"),
                        stop(0, "arrow-daytime-0"),
                        stop(0.5, "arrow-daytime-1"),
                        stop(1, "arrow-daytime-2"),
                        stop(1.5, "arrow-daytime-3"),
                        stop(2, "arrow-daytime-4"),
                    )),
                    PropertyFactory.iconRotate(get("angle-$dateTimeString")),
                    PropertyFactory.textField(concat(get("speed-$dateTimeString"), literal(" knot")))
                )
            }
        }
    }

    fun updateWindSpeedSource(dateTime: Long) {
        updateWeatherSource(
            LAYER_WEATHER_WIND_SPEED,
            dateTime,
            "https://tiles.example/weather-tile/wd/%s/{z}/{x}/{y}.png".format(dateTime)
        )
    }

    /**
     * 波高情報のSourceを更新
     */
    fun updateWaveHeightSource(dateTime: Long) {
        updateWeatherSource(
            LAYER_WEATHER_WAVE_HEIGHT,
            dateTime,
            "https://tiles.example/weather-tile/wa/%s/{z}/{x}/{y}.png".format(dateTime)
        )
    }

    /**
     * 海温情報のSourceを更新
     */
    fun updateSeaSurfaceTemperatureSource(dateTime: Long) {
        updateWeatherSource(
            LAYER_WEATHER_SEA_SURFACE_TEMPERATURE,
            dateTime,
            "https://tiles.example/weather-tile/seate/%s/{z}/{x}/{y}.png".format(dateTime)
        )
    }

    /**
     * 天気情報TMS版
     */
    private fun updateWeatherSource(myLayer: MyLayer, dateTime: Long, url: String) {
        mapboxMap.getStyle {
            // Stays null when no weather layer exists yet. For the three known weather layers, the
            // preference check below overrides this carried-over visibility.
            var visible: PropertyValue<String>? = null
            it.getLayerAs<RasterLayer>(myLayer.layerId)?.let { rasterLayer ->
                visible = rasterLayer.visibility

                // Sourceを削除
                it.getSourceAs<RasterSource>(rasterLayer.sourceId)?.let { oldSource ->
                    it.removeSource(oldSource)
                }
                // Layerを削除
                it.removeLayer(rasterLayer)
            }

            // A time-in-millis suffix gives every source a fresh id, so it never clashes with the
            // source just removed, while the layer keeps its fixed id for the lookup on the next
            // call.
            val sourceId = "${myLayer.sourceId}${Date().time}"
            Log.d(MyMapManager::class.simpleName, "source $sourceId")
            val layer = RasterLayer(myLayer.layerId, sourceId)
            layer.setProperties(visible)
            // #weather (D_weather) レイヤーの下に追加
            it.addLayerBelow(
                layer,
                if(MyEnvironment.isNps()) { "#weather" } else { "D_weather" }
            )

            Log.d(MyMapManager::class.simpleName, "url $url")
            val tileSet = TileSet("tileset_${myLayer.layerId}", url)
            // TMS numbers tile rows from the bottom, unlike the XYZ default, so the tile URLs rely
            // on this scheme.
            tileSet.scheme = "tms"

            // Tiles are requested as 256 px.
            val rasterSource = RasterSource(sourceId, tileSet, 256)
            it.addSource(rasterSource)

            val settings = PreferenceHelper.layerSetting
            when {
                myLayer == LAYER_WEATHER_WIND_SPEED -> {
                    layer.setProperties(PropertyFactory.visibility(if (settings.windSpeed) { Property.VISIBLE } else { Property.NONE }))
                }
                myLayer == LAYER_WEATHER_WAVE_HEIGHT -> {
                    layer.setProperties(PropertyFactory.visibility(if (settings.waveHeight) { Property.VISIBLE } else { Property.NONE }))
                }
                myLayer == LAYER_WEATHER_SEA_SURFACE_TEMPERATURE -> {
                    layer.setProperties(PropertyFactory.visibility(if (settings.seaSurfaceTemperature) { Property.VISIBLE } else { Property.NONE }))
                }
            }
        }
    }

    fun navigationCancel() {
        // Status is cleared first, so the line update below draws an empty collection.
        _navigationStatus.clear()
        updateNavigationLine()
        setSpotSource()
    }

    /**
     * Returns the live status object held by this manager.
     */
    fun navigationStatus(): NavigationStatus {
        return _navigationStatus
    }

    private fun updateNavigationLine() {
        // Without location permission, neither the plan symbol nor the line is updated.
        if(!checkLocationPermission()) return

        mapboxMap.getStyle { style ->
            // ナビゲーション中のプランのシンボル
            setNavigationPlanSymbol(_navigationStatus.navigationingPlan(), style)

            // ライン
            val points = mutableListOf<Pair<LatLng, LatLng>>()
            // The line runs from the current location to the target. If one end is missing, a
            // zero-length line sits on the other end. If both are missing, the callback returns
            // before the source is touched, so the previously drawn line stays.
            if(_navigationStatus.navigationing()) {
                val location = currentLocation()
                val target = _navigationStatus.navigationLatLng()

                if(location == null) {
                    if(target == null) {
                        return@getStyle
                    }

                    points.add(Pair(target, target))
                }
                else {
                    val current = LatLng(location.latitude, location.longitude)
                    if(target == null) {
                        points.add(Pair(current, current))
                    }
                    else {
                        points.add(Pair(current, target))
                    }
                }
            }

            // When not navigating, this list stays empty and the empty collection clears the
            // navigation line.
            val features = listOf<Feature>().toMutableList()
            points.forEach {
                features.add(
                    Feature.fromGeometry(
                        LineString.fromLngLats(
                            listOf(
                                Point.fromLngLat(it.first.longitude, it.first.latitude),
                                Point.fromLngLat(it.second.longitude, it.second.latitude),
                            )
                        )
                    )
                )
            }

            val collection = FeatureCollection.fromFeatures(features)
            val source = style.getSourceAs<GeoJsonSource>(LAYER_NAVIGATION_LINE.sourceId)
            // The source is created on first use and updated in place afterwards.
            if(source == null) {
                style.addSource(GeoJsonSource(LAYER_NAVIGATION_LINE.sourceId, collection))
            }
            else {
                source.setGeoJson(collection)
            }
        }
    }

    private fun checkNavigationAutoStop() {
        if(!checkLocationPermission()) return

        // Auto-stop applies only to spot and my-spot targets, not to plans.
        if(_navigationStatus.navigationing()
            && (_navigationStatus.navigationingMySpot() != null
                    || _navigationStatus.navigationingSpot() != null)) {
            val target = _navigationStatus.navigationLatLng()
            if(target != null) {
                val distanceBetween = MapLocation.distanceBetween(currentLocationLatLng(), target)
                // 10m 以内で自動停止
                if(distanceBetween.distance < 10) {
                    // The listener is notified before the dialog is shown.
                    listener.onNavigationAutoStop()
                    showNavigationAutoStopDialog()
                }
            }
        }
    }
}
