package jp.dordetia.nps.map

import android.location.LocationListener
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import java.text.SimpleDateFormat
import java.util.Date
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.Ais
import jp.dordetia.nps.util.LocationFormat
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.viewmodel.MyMapViewModel
import org.json.JSONArray

/**
 * Serves as the map's click, long-click, location and permission callback, and owns the AIS info
 * marker plus the plan-mode state.
 */
class MyMapManager(
    private val mapboxMap: MapboxMap,
    private val viewModel: MyMapViewModel,
    private val markerViewManager: MarkerViewManager,
    private val handler: Handler,
) :
    PermissionsListener,
    LocationEngineCallback<LocationEngineResult>,
    MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener,
    LocationListener {
    private var _aisInfoMarkerView: MarkerView? = null
    private var _planMode = false
    internal var _planEditted = false
    private var _editTargetPlan: Plan? = null
    private lateinit var _aisInfoView: View
    private var _lastAisFeature: Feature? = null
    private var rulerVisible: Boolean = false

    /**
     * Reapplies preferences and reloads every source. When AIS is enabled, _aisInfoView must
     * already be initialised before this runs.
     */
    fun refresh() {
        // The setting is compared with the current gesture flag before the flag is overwritten. A
        // changed setting resets the bearing to 0 so the map is not left rotated.
        if (mapboxMap.uiSettings.isRotateGesturesEnabled != PreferenceHelper.rotateMap) {
            mapboxMap.setCameraPosition(CameraPosition.Builder().bearing(0.0).build())
        }
        mapboxMap.uiSettings.isRotateGesturesEnabled = PreferenceHelper.rotateMap

        // The same applies to tilt: a changed sky-view setting returns the camera to tilt 0.
        if (mapboxMap.uiSettings.isTiltGesturesEnabled != PreferenceHelper.displaySkyView) {
            mapboxMap.setCameraPosition(CameraPosition.Builder().tilt(0.0).build())
        }
        mapboxMap.uiSettings.isTiltGesturesEnabled = PreferenceHelper.displaySkyView

        toggleLayer()
        reloadMySpotSource()
        reloadPlanSource()
        reloadRecordSource()
        reloadSpotSource()
        if (MyEnvironment.enableAis) {
            // Only a visible info view is redrawn, using the last feature shown.
            if (_aisInfoView.visibility == View.VISIBLE) {
                setAisInfoView()
            }
        }
        updateCenterLine()

        if (rulerVisible) {
            mapboxMap.getStyle {
                updateRulerInfo(it)
            }
        }
        if (_planMode) {
            mapboxMap.getStyle {
                updatePlanInfo(it)
            }
        }
    }

    fun moveCameraToAis(latLng: LatLng) {
        if (!MyEnvironment.enableAis) {
            return
        }

        // Markers are hidden while the camera moves. The AIS marker is shown again 500 ms after
        // the animation starts.
        hideMarkerViews()
        val position = CameraPosition.Builder()
            .target(latLng)
            .build()
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        handler.postDelayed({
            showAisInfoMarkerView()
        }, 500)
    }

    /**
     * The default argument lets refresh() redraw the last feature. A null feature leaves the view
     * unchanged and returns null.
     */
    private fun setAisInfoView(feature: Feature? = _lastAisFeature): LatLng? {
        if (!MyEnvironment.enableAis) {
            return null
        }

        if (feature == null) return null
        _lastAisFeature = feature
        // Coordinates are stored scaled by 1,000,000, so 35123456 becomes 35.123456.
        val latLng = LatLng(
            feature.getNumberProperty("lat").toDouble() / 1000000.0,
            feature.getNumberProperty("lon").toDouble() / 1000000.0
        )
        // The marker view is created once and moved on later calls.
        if (_aisInfoMarkerView == null) {
            _aisInfoMarkerView = MarkerView(latLng, _aisInfoView, 30)
            markerViewManager.addMarker(_aisInfoMarkerView!!)
        } else {
            _aisInfoMarkerView!!.latLng = latLng
        }

        _aisInfoView.findViewById<TextView>(R.id.titleTextView).text =
            if (feature.hasProperty("name")) {
                val str = feature.getStringProperty("name")
                if (str.isEmpty()) "-----"
                else str
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.callsignTextView).text =
            if (feature.hasProperty("callsign")) {
                val str = feature.getStringProperty("callsign")
                if (str.isEmpty()) "-----"
                else str
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.mmsiTextView).text =
            if (feature.hasProperty("mmsi")) {
                val str = "${feature.getNumberProperty("mmsi").toInt()}"
                if (str.isEmpty()) "-----"
                else str
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.imoTextView).text =
            if (feature.hasProperty("imo")) {
                val d = feature.getNumberProperty("imo").toInt()
                // An IMO of 0 or Int.MAX_VALUE is shown as dashes.
                if (d == 0 || d == Int.MAX_VALUE) {
                    "-----"
                } else {
                    "${d}"
                }
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.lengthTextView).text =
            if (feature.hasProperty("length")) {
                val d = feature.getNumberProperty("length").toInt()
                // The value is in tenths and integer division truncates it, so 1234 is shown as
                // "123M". Zero, negatives and anything from 10220 up show dashes.
                if (d < 10220 && d > 0) {
                    "${d / 10}M"
                } else {
                    "-----"
                }
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.widthTextView).text =
            if (feature.hasProperty("width")) {
                val d = feature.getNumberProperty("width").toInt()
                // Uses the same tenths scale as length, with an upper limit of 1260 inclusive.
                if (d <= 1260 && d > 0) {
                    "${d / 10}M"
                } else {
                    "-----"
                }
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.shiptypeTextView).text =
            if (feature.hasProperty("shiptype")) {
                Ais.shipTypeString(feature.getNumberProperty("shiptype").toInt())
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.destTextView).text =
            if (feature.hasProperty("dest")) {
                val str = feature.getStringProperty("dest")
                if (str.isEmpty()) "-----"
                else str
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.navistatTextView).text =
            if (feature.hasProperty("navistat")) {
                Ais.navistatString(feature.getNumberProperty("navistat").toInt())
            } else {
                "-----"
            }
        val coordinateLocation = LocationFormat.coordinateLocation(latLng)
        // Out-of-range coordinates show dashes instead of the formatted text.
        _aisInfoView.findViewById<TextView>(R.id.latitudeTextView).text =
            if (latLng.latitude >= -90.0 && latLng.latitude <= 90.0) {
                coordinateLocation.first
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.longitudeTextView).text =
            if (latLng.longitude >= -180.0 && latLng.longitude <= 180.0) {
                coordinateLocation.second
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.hdgTextView).text =
            if (feature.hasProperty("hdg")) {
                val d = feature.getNumberProperty("hdg").toInt()
                // The value is in hundredths of a degree, so 12345 is shown as 123.45°.
                if (d in 0..35900) {
                    "${d / 100f}°"
                } else {
                    "-----"
                }
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.cogTextView).text =
            if (feature.hasProperty("cog")) {
                val d = feature.getNumberProperty("cog").toInt()
                if (d in 0..35990) {
                    "${d / 100f}°"
                } else {
                    "-----"
                }
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.sogTextView).text =
            if (feature.hasProperty("sog")) {
                val d = feature.getNumberProperty("sog").toInt()
                if (d in 0..52576) {
                    // The value is divided by 1000 before unit conversion, so 12500 is passed as
                    // 12.5.
                    UnitConvertor.speedString(d / 1000f)
                } else {
                    "-----"
                }
            } else {
                "-----"
            }
        _aisInfoView.findViewById<TextView>(R.id.lasttimeTextView).text =
            if (feature.hasProperty("lasttime")) {
                val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                // The value is in seconds and Date expects milliseconds. It is formatted in the
                // device's default time zone.
                val d = feature.getNumberProperty("lasttime").toLong() * 1000
                dateFormat.format(Date(d))
            } else {
                "-----"
            }

        return latLng
    }

    fun updateAis(data: JSONArray?) {
        if (!MyEnvironment.enableAis) {
            return
        }

        // If the "shipfinder" source is missing, nothing changes. Null or empty data replaces the
        // source with an empty collection, which clears all ships.
        mapboxMap.getStyle { style ->
            (style.getSourceAs<GeoJsonSource>("shipfinder"))?.let { source ->
                val features: MutableList<Feature> = mutableListOf()

                val length = data?.length() ?: 0
                // The do-while only runs when length > 0, which also guarantees data is non-null
                // here.
                if (length > 0) {
                    var i = 0
                    do {
                        val next = i++
                        val jSONObject = data!!.getJSONObject(next)
                        val lng = jSONObject.getDouble("lon") / 1000000.0
                        val lat = jSONObject.getDouble("lat") / 1000000.0
                        val point = Point.fromLngLat(lng, lat)
                        val feature = Feature.fromGeometry(point)

                        // Every key is copied onto the feature as a property. Integer-looking
                        // values become number properties, which setAisInfoView reads with
                        // getNumberProperty.
                        var exclude = false
                        val iterator = jSONObject.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            val valueStr = jSONObject.getString(key)
                            val valueInt = valueStr.toIntOrNull()
                            if (key == "mmsi") Log.d(
                                MyMapManager::class.java.simpleName,
                                "mmsi: $valueStr"
                            )
                            if (key == "mmsi") {
                                // A matching MMSI drops the whole feature. The continue only skips
                                // copying that key; the remaining keys are still read.
                                if (valueStr == PreferenceHelper.hiddenMMSI) {
                                    Log.d(
                                        MyMapManager::class.java.simpleName,
                                        "exclude mmsi: $valueStr"
                                    )
                                    exclude = true
                                    continue
                                } else if (valueStr.length != 9) {
                                    exclude = true
                                    continue
                                } else if ("^9943[12].{4}$".toRegex().matches(valueStr)) {
                                    // 9943で始まり、1か2で始まり、4桁の何かで終わる9桁
                                    exclude = true
                                    continue
                                }
                            }
                            if (valueInt == null) {
                                feature.addStringProperty(key, valueStr)
                            } else {
                                feature.addNumberProperty(key, valueInt)
                            }
                        }
                        if (!exclude) {
                            features.add(feature)
                        }
                    } while (i < length)
                }
                Log.d(MyMapManager::class.java.simpleName, "mmsi count: ${features.size}")
                source.setGeoJson(FeatureCollection.fromFeatures(features))
            }
        }
    }

    fun setPlanMode(planMode: Boolean, plan: Plan? = null) {
        _planMode = planMode
        // Every mode change clears the edit flag. A target plan is only kept while plan mode is
        // on.
        _planEditted = false

        _editTargetPlan = if (planMode) plan else null

        viewModel.loadPlans()
        viewModel.loadSelectedPlan(null)

        hideMarkerViews()

        mapboxMap.getStyle { style ->
            applyPlanMode(plan, style)
        }
    }

}
