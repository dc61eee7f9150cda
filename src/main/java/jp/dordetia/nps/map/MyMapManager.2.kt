// Left out of the merge into MyMapManager.kt (see README): this part belongs to another design of
// the map manager. Its listener variant (LayerView, LayerPoiView, onClickBackgroundMap, ...) is
// implemented by no activity of this app, and its 1500 ms locationInfoChangeForView loop, its
// setLocationEngine and its layer ids lost to the forms MyMapManager.kt keeps (the one-shot
// locationInfoChangeForView, initLocationEngine and the .kt layer ids). setMapStyle now stands in
// MyMapManager.kt. This file is not compiled.
package jp.dordetia.nps.map

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationListener
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.Property.LINE_CAP_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.LINE_JOIN_ROUND
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import jp.dordetia.nps.R
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper

/**
 * Holds the map's style, click listeners and location engine for one activity. The activity must
 * also implement MyMapManagerListener, or construction fails with ClassCastException at the cast
 * in `listener`.
 */
class MyMapManager(private val activity: AppCompatActivity, val mapboxMap: MapboxMap) :
    PermissionsListener, LocationEngineCallback<LocationEngineResult>, MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener, LocationListener {
    /**
     * Callbacks delivered to the hosting activity, which is cast to this type when the manager is
     * built.
     */
    public interface MyMapManagerListener {
        fun onUpdateCameraZoom(zoom: Double)
        fun onClickBackgroundMap(point: LatLng)
        fun onLongClickBackgroundMap(point: LatLng)
        fun onClickLayerViewOnSpot(layerView: LayerView)
        fun onClickLayerViewOnDeleteEditPoint(index: Int)
        fun onClickLayerViewOnSpotPoiArea(layerPoiView: LayerPoiView)
        fun onClickLayerViewOnEditInfo(layerView: LayerView)
        fun onLocationChangeForMoveCamera(point: LatLng)
        fun onLocationChangeForView(point: LatLng)
    }

    /**
     * Assigned only in setLocationEngine. Reading it before the style callback has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var locationEngine: LocationEngine
    /**
     * Polled every 1500 ms by locationInfoChangeForView. While it is null nothing is reported.
     */
    private var currentPoint: LatLng? = null


    /**
     * Requests fixes every 1000 ms at high accuracy with zero displacement, so updates arrive even
     * when the device is stationary. Up to 15000 ms of fixes may be batched before delivery.
     * Results go to this class's LocationEngineCallback on the main looper. Location permission
     * must already be granted.
     */
    private fun setLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(activity).also {
            it.requestLocationUpdates(
                LocationEngineRequest.Builder(
                    1000
                ).setDisplacement(0.0F).setMaxWaitTime(15000)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                    .build(), this, activity.mainLooper
            )
            // Asks for the last known fix right away, so a position can be reported before the
            // first periodic update.
            it.getLastLocation(this)
        }
    }

    /**
     * Handler of the running loop started by locationInfoChangeForView, or null before the first call.
     */
    private var locationViewHandler: Handler? = null

    /**
     * Each call stops the loop of the previous call and starts its own self-repeating loop: the
     * first run comes after 1500 ms, then it reposts itself every 1500 ms. Handler() binds to the
     * calling thread's Looper, so callers need one; the style and camera callbacks that call it
     * run on the main thread.
     */
    fun locationInfoChangeForView() {
        locationViewHandler?.removeCallbacksAndMessages(null)
        val handler = Handler()
        locationViewHandler = handler
        handler.postDelayed(object : Runnable {
            @SuppressLint("SetTextI18n")
            override fun run() {
                // A latitude or longitude of exactly 0.0 is treated as no fix, so a position on
                // the equator or the prime meridian is not reported.
                if (currentPoint != null && currentPoint?.latitude != 0.0 && currentPoint?.longitude != 0.0) {
                    listener.onLocationChangeForView(currentPoint!!)
                }
                handler.postDelayed(this, 1500)
            }
        }, 1500)
    }

    /**
     * Property initializers run in declaration order, so this cast happens before the init block
     * below uses it.
     */
    val listener = activity as MyMapManagerListener

    /**
     * getStyle waits for the style to load, so the camera-idle listener is registered only after
     * that.
     */
    init {
        mapboxMap.getStyle {
            // Report the zoom level and refresh the location view once the camera settles
            mapboxMap.addOnCameraIdleListener {
                listener.onUpdateCameraZoom(mapboxMap.cameraPosition.zoom)
                locationInfoChangeForView()
            }
        }
    }

    /**
     * Each MyLayer supplies the layerId and sourceId used when setMapStyle builds the layers.
     */
    companion object {
        private val LAYER_MY_SPOT = MyLayer("my-spot")
        private val LAYER_RULER_INFO = MyLayer("ruler-info")
        private val LAYER_EDIT_PLAN_INFO = MyLayer("edit-plan-info")
        private val LAYER_EDIT_PLAN_POINT_DEL = MyLayer("edit-plan-point-del")
        private val LAYER_EDIT_PLAN_LINE = MyLayer("edit-plan-line")
        private val LAYER_WEATHER_WIND_SPEED = MyLayer("weather-wind-speed")
        private val LAYER_WEATHER_WAVE_HEIGHT = MyLayer("weather-wave-height")
        private val LAYER_WEATHER_SEA_SURFACE_TEMPERATURE = MyLayer("weather-sea-surface-temperature")
        private val LAYER_NAVIGATION_LINE = MyLayer("navigation-line")
        private val LAYER_SPOT_SYMBOL = MyLayer("spot-symbol")
        private val LAYER_PLAN_NAVIGATION_SYMBOL = MyLayer("layer_plan_navigation_symbol")
        internal val LAYER_CURRENT_RECORDING_LINE = MyLayer("current-recording-line")

        /**
         * Internal, so other classes in the module can reach the recording layers. The keys must
         * cover every LineType looked up in setMapStyle, because those lookups use `!!`.
         */
        internal val LAYER_RECORD_LINES: Map<LineType, MyLayer> = mapOf(
            LineType.NORMAL to MyLayer("koukai_kiroku_normal"),
            LineType.DOTTED to MyLayer("koukai_kiroku_dottend"),
            LineType.DASHED to MyLayer("koukai_kiroku_dashed"),
            LineType.ONE_POINT_DASSHED to MyLayer("koukai_kiroku_onepoint"),
            LineType.TWO_POINT_DASSHED to MyLayer("koukai_kiroku_twopoint")
        )
        private val LAYER_PLAN_LINES: Map<LineType, MyLayer> = mapOf(
            LineType.NORMAL to MyLayer("kouro_keikaku_normal"),
            LineType.DOTTED to MyLayer("kouro_keikaku_dottend"),
            LineType.DASHED to MyLayer("kouro_keikaku_dashed"),
            LineType.ONE_POINT_DASSHED to MyLayer("kouro_keikaku_onepoint"),
            LineType.TWO_POINT_DASSHED to MyLayer("kouro_keikaku_twopoint")
        )
    }

}
