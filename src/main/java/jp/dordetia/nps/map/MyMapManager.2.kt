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
     * Loads the style from PreferenceHelper.styleJsonUrl with its icons and app layers. Listeners
     * and location are wired only after that style has loaded.
     */
    fun setMapStyle() {

        mapboxMap ?: return

        val red = activity.resources.getDrawable(R.drawable.ic_pin, activity.theme).also {
            it.setTint(
                activity.resources.getColor(
                    R.color.red,
                    activity.theme
                )
            )
            // SRC_IN keeps only the drawable's alpha shape and fills it with the tint, so the pin
            // shows solid red whatever its source colours.
            it.setTintMode(
                PorterDuff.Mode.SRC_IN
            )
        }
        // Same red SRC_IN tint as the pin. It is registered as "minus-red" for the delete marker
        // on edit-plan points.
        val minus = activity.resources.getDrawable(R.drawable.ic_minus, activity.theme).also {
            it.setTint(
                activity.resources.getColor(
                    R.color.red,
                    activity.theme
                )
            )
            it.setTintMode(
                PorterDuff.Mode.SRC_IN
            )
        }
        // Genre icons keep their own colours. Layers using iconImage("{image}") pick an icon by
        // the feature's "image" property, so that value must equal a name passed to withImage
        // below, e.g. "harbor", or no icon is drawn.
        val fisharina =
            activity.resources.getDrawable(R.drawable.ic_genre_fisharina, activity.theme)
        val fishingPort =
            activity.resources.getDrawable(R.drawable.ic_genre_fishing_port, activity.theme)
        val harbor = activity.resources.getDrawable(R.drawable.ic_genre_harbor, activity.theme)
        val marina = activity.resources.getDrawable(R.drawable.ic_genre_marina, activity.theme)
        val seaStation =
            activity.resources.getDrawable(R.drawable.ic_genre_sea_station, activity.theme)
        val gyosyo = activity.resources.getDrawable(R.drawable.ic_genre_gyosho, activity.theme)
        val timei = activity.resources.getDrawable(R.drawable.ic_genre_ne, activity.theme)

        // Each withLayer stacks its layer above the previous one, so the order below is the draw
        // order: plan lines under record lines, and the navigation, spot and my-spot symbols on
        // top.
        mapboxMap.setStyle(
            Style.Builder().fromUri(PreferenceHelper.styleJsonUrl)
                .withImage("pin-red", red)
                .withImage("minus-red", minus)
                .withImage("fisharina", fisharina)
                .withImage("fishing-port", fishingPort)
                .withImage("harbor", harbor)
                .withImage("marina", marina)
                .withImage("sea-station", seaStation)
                .withImage("gyosyo", gyosyo)
                .withImage("timei", timei)
                .withLayer(
                    SymbolLayer(
                        LAYER_RULER_INFO.layerId,
                        LAYER_RULER_INFO.sourceId
                    ).withProperties(
                        PropertyFactory.iconImage("{image}"),
                        PropertyFactory.iconAnchor("bottom"),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconOffset(arrayOf(-2.0f, -28.0f)),
                        PropertyFactory.visibility(Property.NONE)
                    )
                )

                .withLayer(
                    SymbolLayer(
                        LAYER_EDIT_PLAN_INFO.layerId,
                        LAYER_EDIT_PLAN_INFO.sourceId
                    )
                        .withProperties(
                            PropertyFactory.iconImage("{image}"),
                            PropertyFactory.iconAnchor("bottom"),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconOffset(arrayOf(-2.0f, -28.0f)),
                            PropertyFactory.visibility(Property.NONE)
                        )
                )
                .withLayer(
                    SymbolLayer(
                        LAYER_EDIT_PLAN_POINT_DEL.layerId,
                        LAYER_EDIT_PLAN_INFO.sourceId
                    )
                        .withProperties(
                            PropertyFactory.iconImage("minus-red"),
                            PropertyFactory.iconAnchor("bottom"),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconOffset(arrayOf(35.0f, -60.0f)),
                            PropertyFactory.visibility(Property.NONE)
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_EDIT_PLAN_LINE.layerId,
                        LAYER_EDIT_PLAN_LINE.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(2.0f),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineColor(Color.RED),
                            PropertyFactory.visibility(Property.NONE)
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_PLAN_LINES[LineType.NORMAL]!!.layerId,
                        LAYER_PLAN_LINES[LineType.NORMAL]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.kouroKeikaku) {
                                    // Plan lines get one layer per LineType because lineDasharray
                                    // is given a single constant per layer. Width and colour still
                                    // vary per feature through "line_width" and "line_color".
                                    // NORMAL sets no dash array, so it draws solid. Every `!!`
                                    // needs its LineType key in LAYER_PLAN_LINES. Visibility comes
                                    // from layerSetting.kouroKeikaku, read once when the style is
                                    // built.
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_PLAN_LINES[LineType.DOTTED]!!.layerId,
                        LAYER_PLAN_LINES[LineType.DOTTED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.DOTTED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.kouroKeikaku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_PLAN_LINES[LineType.DASHED]!!.layerId,
                        LAYER_PLAN_LINES[LineType.DASHED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.DASHED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.kouroKeikaku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_PLAN_LINES[LineType.ONE_POINT_DASSHED]!!.layerId,
                        LAYER_PLAN_LINES[LineType.ONE_POINT_DASSHED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.ONE_POINT_DASSHED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.kouroKeikaku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_PLAN_LINES[LineType.TWO_POINT_DASSHED]!!.layerId,
                        LAYER_PLAN_LINES[LineType.TWO_POINT_DASSHED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.TWO_POINT_DASSHED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.kouroKeikaku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_CURRENT_RECORDING_LINE.layerId,
                        LAYER_CURRENT_RECORDING_LINE.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(2.0f),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineColor(Color.RED),
                            PropertyFactory.visibility(Property.NONE)
                        )
                )

                .withLayer(
                    LineLayer(
                        LAYER_RECORD_LINES[LineType.NORMAL]!!.layerId,
                        LAYER_RECORD_LINES[LineType.NORMAL]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.koukaiKiroku) {
                                    // Split by LineType in the same way as the plan lines. Initial
                                    // visibility comes from layerSetting.koukaiKiroku, read when
                                    // the style is built.
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_RECORD_LINES[LineType.DOTTED]!!.layerId,
                        LAYER_RECORD_LINES[LineType.DOTTED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.DOTTED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.koukaiKiroku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_RECORD_LINES[LineType.DASHED]!!.layerId,
                        LAYER_RECORD_LINES[LineType.DASHED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.DASHED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.koukaiKiroku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_RECORD_LINES[LineType.ONE_POINT_DASSHED]!!.layerId,
                        LAYER_RECORD_LINES[LineType.ONE_POINT_DASSHED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.ONE_POINT_DASSHED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.koukaiKiroku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
                .withLayer(
                    LineLayer(
                        LAYER_RECORD_LINES[LineType.TWO_POINT_DASSHED]!!.layerId,
                        LAYER_RECORD_LINES[LineType.TWO_POINT_DASSHED]!!.sourceId
                    )
                        .withProperties(
                            PropertyFactory.lineWidth(Expression.get("line_width")),
                            PropertyFactory.lineCap(LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                            PropertyFactory.lineDasharray(LineType.TWO_POINT_DASSHED.getLineDashArray()),
                            PropertyFactory.lineColor(Expression.toColor(Expression.get("line_color"))),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.koukaiKiroku) {
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )

                // Weather rasters are placed below the style's "#weather" layer
                .withLayerBelow(
                    RasterLayer(
                        LAYER_WEATHER_WIND_SPEED.layerId,
                        LAYER_WEATHER_WIND_SPEED.sourceId
                    )
                    , "#weather"
                )
                .withLayerBelow(
                    RasterLayer(
                        LAYER_WEATHER_WAVE_HEIGHT.layerId,
                        LAYER_WEATHER_WAVE_HEIGHT.sourceId
                    )
                    , "#weather"
                )
                .withLayerBelow(
                    RasterLayer(
                        LAYER_WEATHER_SEA_SURFACE_TEMPERATURE.layerId,
                        LAYER_WEATHER_SEA_SURFACE_TEMPERATURE.sourceId
                    )
                    , "#weather"
                )
                .withLayer(
                    LineLayer(
                        LAYER_NAVIGATION_LINE.layerId,
                        LAYER_NAVIGATION_LINE.sourceId
                    ).withProperties(
                        PropertyFactory.lineWidth(3.0f),
                        PropertyFactory.lineCap(LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(LINE_JOIN_ROUND),
                        PropertyFactory.lineColor(activity.getColor(R.color.navigation_line)),
                        PropertyFactory.visibility(Property.VISIBLE)
                    )
                )
                .withLayer(
                    SymbolLayer(
                        LAYER_PLAN_NAVIGATION_SYMBOL.layerId,
                        LAYER_PLAN_NAVIGATION_SYMBOL.sourceId
                    )
                        .withProperties(
                            PropertyFactory.iconImage("pin-red"),
                            PropertyFactory.iconAnchor("bottom"),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.visibility(Property.VISIBLE)
                        )
                )
                .withLayer(
                    SymbolLayer(
                        LAYER_SPOT_SYMBOL.layerId,
                        LAYER_SPOT_SYMBOL.sourceId
                    )
                        .withProperties(
                            PropertyFactory.iconImage("{image}"),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true)
                        )
                )
                .withLayer(
                    SymbolLayer(
                        LAYER_MY_SPOT.layerId,
                        LAYER_MY_SPOT.sourceId
                    )
                        .withProperties(
                            PropertyFactory.iconImage("{image}"),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.visibility(
                                if (PreferenceHelper.layerSetting.mypoint) {
                                    // Visibility follows layerSetting.mypoint at style build time.
                                    // Because allowOverlap and ignorePlacement are both set, these
                                    // icons are never hidden by collisions and never hide other
                                    // symbols.
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
        ) { style ->
            if (mapboxMap.locationComponent.isLocationComponentActivated) {
                // The image added depends on whether the location component is already activated
                // when the style finishes loading. Only one of "triangle" and "my-spot" is
                // registered per load.
                style.addImage(
                    "triangle",
                    activity.resources.getDrawable(R.drawable.ic_my_navigation, activity.theme)
                )
            } else {
                style.addImage(
                    "my-spot",
                    activity.resources.getDrawable(R.drawable.ic_navigation, activity.theme)
                )
            }
            mapboxMap.addOnMapClickListener(this)
            mapboxMap.addOnMapLongClickListener(this)
            // Must run before the next line, which reads the lateinit locationEngine and makes the
            // location component use it.
            setLocationEngine()
            mapboxMap.locationComponent.locationEngine = locationEngine
            // Starts the 1500 ms location polling loop.
            locationInfoChangeForView()
        }
    }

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
     * Each call starts its own self-repeating loop: the first run comes after 1500 ms, then it
     * reposts itself every 1500 ms. Handler() binds to the calling thread's Looper, so callers
     * need one; the style and camera callbacks that call it run on the main thread.
     */
    fun locationInfoChangeForView() {
        val handler = Handler()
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
