/*
 * Runs a marine map screen on Mapbox: it loads a style with the app's own images, line, symbol and
 * raster layers, then fills GeoJSON sources from view-model LiveData (my spots, plans, records,
 * spots) and from callers (AIS ships, weather tiles, navigation and recording lines). Control
 * comes in through the constructor (observers, camera listeners, setMapStyle), through the
 * style-loaded callback onStyleSet, which rebuilds the annotation managers and starts location,
 * and through the map click, location engine, platform location and permission callbacks. These
 * paths share mutable state: plan-edit pins, ruler pins, the layer id lists built by
 * applyLayerVisibility, the navigation status and the recording fields kept under _recordingLock.
 * Map taps depend on the id lists from a visibility pass, and plan editing and rulers need
 * _symbolManager, so both only work once a style has loaded.
 */
package jp.dordetia.nps.map

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.concat
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.step
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.Property.LINE_CAP_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.LINE_JOIN_ROUND
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.mapbox.mapboxsdk.utils.ColorUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.Constants
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.mapscaleview.MapScaleView
import jp.dordetia.nps.util.Ais
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.util.LocationFormat
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.util.Util
import jp.dordetia.nps.viewmodel.MyMapViewModel
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The manager itself is registered as the permission, location-engine, map click, long-click and
 * platform location callback.
 *
 * Binds the map style, annotation managers and GeoJSON sources to the view model's spot, plan and
 * record data. It reports map events through MyMapManagerListener.
 *
 * Owns the info popups anchored on the map (spot, my spot, plan, record and AIS) and reports user
 * actions through MyMapManagerListener.
 */
@SuppressLint("ClickableViewAccessibility")
class MyMapManager(
    activity: AppCompatActivity,
    listener: MyMapManagerListener,
    mapview: MapView,
    mapboxMap: MapboxMap,
    scaleView: MapScaleView,
    onCameraTrackingChangeListener: OnCameraTrackingChangedListener
) :
    PermissionsListener, LocationEngineCallback<LocationEngineResult>, MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, LocationListener {

    /**
     * Image ids, feature property keys and layer descriptors used by setMapStyle, the source
     * setters and tap handling; several methods repeat the same values as string literals
     * ("pin-red", "plan_id", "point_index" and others), so renaming a constant here does not
     * rename those uses.
     */
    companion object {
        private const val PIN_RED_IMAGE_ID = "pin-red"
        private const val MINUS_RED_IMAGE_ID = "minus-red"

        private const val GENRE_FISHING_PORT_IMAGE_ID = "fishing-port"
        private const val GENRE_SEA_STATION_IMAGE_ID = "sea-station"

        private const val GENRE_HARBOR_IMAGE_ID = "harbor"
        private const val GENRE_MARINA_IMAGE_ID = "marina"
        private const val GENRE_FISHARINA_IMAGE_ID = "fisharina"
        private const val GENRE_TIMEI_IMAGE_ID = "timei"
        private const val GENRE_GYOSYO_IMAGE_ID = "gyosyo"

        /**
         * The %d is filled with a point index; updatePlanInfoBubbleLayout formats the plan pattern
         * the same way, so the third plan point uses the id plan-bubble-2.
         */
        private const val RULER_BUBBLE_IMAGE_ID_FORMAT = "ruler-bubble-%d"

        private const val PLAN_BUBBLE_IMAGE_ID_FORMAT = "plan-bubble-%d"
        /**
         * Feature property names read by the style expressions in setMapStyle (width and color of
         * plan and record lines) and by onMapClick when a tapped feature is mapped back to a plan,
         * record, spot or plan-edit segment.
         */
        private const val LINE_WIDTH_PROPERTY_KEY = "line_width"
        private const val LINE_COLOR_PROPERTY_KEY = "line_color"
        private const val PLAN_ID_PROPERTY_KEY = "plan_id"
        private const val EDIT_PLAN_POINT_INDEX_PROPERTY_KEY = "point_index"

        private const val RECORD_ID_PROPERTY_KEY = "record_id"
        private const val RECORD_POINT_ID_PROPERTY_KEY = "record_point_id"

        private const val IMAGE_PROPERTY_KEY = "image"

        private const val SPOT_ID_PROPERTY_KEY = "spot_id"

        /**
         * MyLayer turns this one name into the layerId, sourceId and simpleTag used below;
         * applyLayerVisibility compares the simpleTag with the '#'-separated parts of each style
         * layer id.
         */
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

        /**
         * One layer per dash style, because setMapStyle gives each layer a fixed dash array;
         * setPlanSource therefore splits plans over five sources by LineType, and onMapClick
         * checks all five for a tapped plan.
         */
        private val LAYER_PLAN_LINES = mapOf(
            LineType.NORMAL to MyLayer("plan_line_normal"),
            LineType.DOTTED to MyLayer("plan_line_dotted"),
            LineType.DASHED to MyLayer("plan_line_dashed"),
            LineType.ONE_POINT_DASSHED to MyLayer("plan_line_one_point_dasshed"),
            LineType.TWO_POINT_DASSHED to MyLayer("plan_line_two_point_dashed")
        )

        private val LAYER_PLAN_NAVIGATION_SYMBOL = MyLayer("layer_plan_navigation_symbol")

        /**
         * The same five-way split by LineType for stored tracks; onMapClick reads record_id from
         * features in these layers to select a record.
         */
        val LAYER_RECORD_LINES = mapOf(
            LineType.NORMAL to MyLayer("record_line_normal"),
            LineType.DOTTED to MyLayer("record_line_dotted"),
            LineType.DASHED to MyLayer("record_line_dashed"),
            LineType.ONE_POINT_DASSHED to MyLayer("record_line_one_point_dasshed"),
            LineType.TWO_POINT_DASSHED to MyLayer("record_line_two_point_dashed")
        )

        val LAYER_CURRENT_RECORDING_LINE = MyLayer("current-recording-line")

        /**
         * Zoom range set on the map in the constructor; zoom above NOT_SUBSCRIBED_MAX_ZOOM is
         * handled by the camera idle listener through Billing.
         */
        private const val MAX_ZOOM: Double = 18.0
        private const val MIN_ZOOM: Double = 5.0
        private const val NOT_SUBSCRIBED_MAX_ZOOM: Double = 10.8

        private const val DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L
        private const val DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5

        // Mapbox のカメラモード値 / 描画モード値
        const val TRACKING_CAMERA_MODE = 34
        const val RENDER_MODE = 8

        // プランモード設定 (スタイル取得後の処理)
        private fun applyPlanMode(_this: MyMapManager, plan: Plan?, style: Style) {
            // The function sits in the companion object, so it gets the manager as _this; it reads
            // _this._planMode, which setPlanMode assigns before it calls this, so the branch below
            // follows the new mode.
            val symbolPointManageLayer     = style.getLayer(LAYER_EDIT_PLAN_INFO.layerId)
            val symbolPointDeleteManageLayer = style.getLayer(LAYER_EDIT_PLAN_POINT_DEL.layerId)
            val linePolygonStyle       = style.getLayer(LAYER_EDIT_PLAN_LINE.layerId)

            // プランポイント用シンボル削除
            _this._symbolManager.delete(_this._planEditMarkerSymbol)
            // Old edit pins are deleted from the symbol manager just above and the list is emptied
            // here, so entering or leaving the mode never leaves stale draggable pins; this needs
            // _symbolManager, which onStyleSet creates.
            _this._planEditMarkerSymbol.clear()

            // In plan mode the three edit layers are shown and one draggable pin is created per
            // stored point, in plan order; that list order is the route order used by
            // setPlanEditLineSource, updatePlanInfo and savePlan. With plan null (a new plan) the
            // list stays empty.
            if (_this._planMode) {
                // Visible layer
                symbolPointManageLayer?.setProperties(visibility(Property.VISIBLE))
                symbolPointDeleteManageLayer?.setProperties(visibility(Property.VISIBLE))
                linePolygonStyle?.setProperties(visibility(Property.VISIBLE))

                // プランポイント用シンボル追加
                if (plan != null) {
                    for (l in plan.points) {
                        _this._planEditMarkerSymbol.add(
                            _this._symbolManager.create(SymbolOptions()
                                .withIconImage("pin-red")
                                .withLatLng(l)
                                .withIconOffset(arrayOf(0.0f, -11.0f))
                                .withDraggable(true)
                            )
                        )
                    }
                }
            } else {
                // Remove preview images
                _this.mapboxMap.getStyle { s ->
                    for (id in _this._planImageIds) {
                        // Leaving plan mode removes the bubble images made by the last
                        // updatePlanInfo; the id list is then refilled by the updatePlanInfo call
                        // at the end of this function.
                        s.removeImage(id)
                    }
                }

                // None layer
                symbolPointManageLayer?.setProperties(visibility(Property.NONE))
                symbolPointDeleteManageLayer?.setProperties(visibility(Property.NONE))
                linePolygonStyle?.setProperties(visibility(Property.NONE))
            }

            // Runs in both modes: with an empty pin list it writes empty segment and bubble
            // sources, which clears the edit overlay, and updatePlanInfo reports the new distance
            // and save state to the listener.
            _this.setPlanEditLineSource()
            _this.updatePlanInfo(style)
        }
    }

    // リスナー宣言
    interface MyMapManagerListener {
        /**
         * Called at the end of onStyleSet on every style load, after the annotation managers exist
         * and layer visibility has been applied.
         */
        fun onStyleSetted()
        /**
         * location is null when the location component is not active or has no fix; distance is
         * then measured from the camera target to itself.
         */
        fun onInfoChange(locationLatLng: Location?, cameraLatLng: LatLng, distance: Distance)
        fun onMapLongClick(latLng: LatLng)
        fun onClickSGuide(sguideFileName: String)
        fun onClickMyPointInfoEditButton(mySpot: MySpot)
        fun onClickRecordInfoEditButton(record: Record)
        fun onClickPlanInfoEditButton(plan: Plan)
        /**
         * Gets de-duplicated text blocks, one per tapped feature with an attribute list, from
         * point inquiry mode in onMapClick.
         */
        fun onGetPointInquiry(pointInquiries: List<String>)
        fun onUpdateCameraZoom(zoom: Double)

        fun onChangeRulerLayer(on: Boolean)
        /**
         * distanceMeter is the total from planDistance; planEditted and canSave mirror
         * _planEditted and planCanSave at the moment of the change.
         */
        fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean)

        fun onNavigationAutoStop()
        fun onNavigationMySpot(latLng: LatLng?)
        fun onNavigationSpot(latLng: LatLng?)
        /**
         * nextPrev comes from NavigationStatus.hasNextPrev; navigationPositionChange treats its
         * first value as "a previous point exists" and its second as "a next point exists".
         */
        fun onNavigationPlan(latLng: LatLng?, nextPrev: Pair<Boolean, Boolean>)

        /**
         * Gets the geometry point of the first tapped feature in a tide-tagged layer.
         */
        fun onTideSelect(latLng: LatLng)
    }

    val activity: AppCompatActivity
    val listener: MyMapManagerListener
    val mapview: MapView
    val mapboxMap: MapboxMap
    internal val scaleView: MapScaleView
    private val onCameraTrackingChangeListener: OnCameraTrackingChangedListener

    /**
     * Scoped to the activity by ViewModelProviders, so the same MyMapViewModel instance is
     * returned to anything else in the activity that asks for it.
     */
    private val viewModel: MyMapViewModel

    /**
     * Anchors the inflated popup views to map coordinates; each popup's MarkerView is added once
     * and then only moved with setLatLng.
     */
    private val markerViewManager: MarkerViewManager

    /**
     * Created on first use by setMySpotInfoView; later selections only move it.
     */
    private var mySpotInfoMarkerView: MarkerView? = null

    private var planInfoMarkerView: MarkerView? = null

    private var recordInfoMarkerView: MarkerView? = null

    private var _spotInfoMarkerView: MarkerView? = null
    private var _aisInfoMarkerView: MarkerView? = null

    /**
     * lateinit: created anew in onStyleSet for each loaded style; methods reached before the first
     * load check isInitialized or run inside a getStyle callback.
     */
    lateinit var _lineManager: LineManager
    lateinit var _symbolManager: SymbolManager

    /**
     * Points of the track being recorded; cleared together with _recordingFeature when recording
     * stops or the recording id changes, under _recordingLock.
     */
    internal val _recordingCoordinates: MutableList<Point> = mutableListOf()

    private var mySpotInfoView: View
    private var planInfoView: View
    private var recordInfoView: View
    private var _spotInfoView: View
    /**
     * Inflated only when MyEnvironment.enableAis is set, so every use of it sits behind that same
     * check.
     */
    private lateinit var _aisInfoView: View

    /**
     * Set only when the user confirms the location dialog; until then permissionResult has nothing
     * to forward to and does nothing.
     */
    private var permissionsManager: PermissionsManager? = null

    /**
     * Main-looper handler that shows a popup 500 ms after a camera animation starts.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * _lastAisFeature lets refresh redraw the ship popup from the last tapped ship;
     * _lastAisVisibility holds the last applied value so toggleAISLayer skips a style walk that
     * would change nothing.
     */
    private var _lastAisFeature: Feature? = null
    private var _lastAisVisibility: String? = null

    // プランモード
    private var _planMode: Boolean = false

    /**
     * Line from the current position to the camera target, owned by updateCenterLine; set back to
     * null whenever the line manager is emptied so the next update creates it on the new manager.
     */
    private var _centerLine: Line? = null

    /**
     * While the ruler is shown, _rulerMarkerSymbol holds exactly two draggable endpoints, start
     * first; otherwise it is empty. The symbol click listener in onStyleSet swaps their positions.
     */
    internal var _rulerLine: Line? = null
    internal var _rulerMarkerSymbol: MutableList<Symbol> = mutableListOf()

    // プランポイント用シンボル
    internal var _planEditMarkerSymbol: MutableList<Symbol> = mutableListOf()

    internal var _recording: Boolean = false
    internal var _recordingFeature: Feature? = null
    // プラン編集中
    internal var _planEditted: Boolean = false
    /**
     * Read from preferences once, when the manager is built.
     */
    internal var _voyageRecordAccuracy: Boolean = PreferenceHelper.voyageRecordAccuracy

    /**
     * Ids of the current plan bubble images, replaced by each updatePlanInfo and removed from the
     * style when plan mode ends.
     */
    private var _planImageIds: MutableList<String> = mutableListOf()
    /**
     * Icon image ids currently added to the style for my spots; setMySpotSource adds only ids it
     * has not added yet and removes ids no longer used.
     */
    private val _spotImageIds: MutableList<String> = mutableListOf()

    /**
     * Filled from the tags in style layer ids by applyLayerVisibility and used by onMapClick to
     * hit-test tides, chart spots and holes; empty until the first visibility pass after a style
     * load.
     */
    private val tideLayerIds = mutableListOf<String>()
    private val spotLayerIds = mutableListOf<String>()
    private val holeLayerIds = mutableListOf<String>()

    // 編集対象のプラン (null = 新規作成など)
    private var _editTargetPlan: Plan? = null

    /**
     * onMapClick ignores taps while _symbolDragging is true and for 300 ms after
     * _symbolDragEndTimeMillis; the start value is the construction time, so taps in the first 300
     * ms are ignored too.
     */
    internal var _symbolDragging = false
    internal var _symbolDragEndTimeMillis = System.currentTimeMillis()

    /**
     * When true, map taps list feature attributes instead of selecting items, and
     * applyLayerVisibility hides the weather and tidal layers.
     */
    private var _pointInquiryMode = false

    private val _navigationStatus = NavigationStatus()

    /**
     * updateRecording changes _recordingId and the recording fields under _recordingLock, and
     * setCurrentRecordingLineSource hands the id to a coroutine on the Default dispatcher.
     */
    internal var _recordingId: Int? = null
    internal val _recordingLock = ReentrantLock()

    /**
     * Base icon and text size per layer id, stored the first time a layer is scaled, so each
     * visibility pass multiplies the original size by the ratio instead of compounding. Example:
     * base icon size 1.0 with ratio 1.5 gives 1.5 on every pass, never 2.25.
     */
    private val _layerSimbolSizeMap = mutableMapOf<String, Pair<Float, Float>>()

    var rulerVisible = false
        private set

    /**
     * Platform location manager used next to the Mapbox engine; onLocationChanged forwards its
     * fixes to the location component on some SDK levels.
     */
    private val _locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private var _locationEngine: LocationEngine? = null

    /**
     * Guards toggleAISLayer's compare-and-launch; the style walk itself runs later on the main
     * dispatcher, outside the lock.
     */
    private val _getStyleLock = ReentrantLock()

    init {
        this.activity = activity
        this.listener = listener
        this.mapview = mapview
        this.mapboxMap = mapboxMap
        this.scaleView = scaleView
        this.onCameraTrackingChangeListener = onCameraTrackingChangeListener

        // Everything that reads the view model below relies on this assignment coming first.
        viewModel = ViewModelProviders.of(this.activity).get(MyMapViewModel::class.java)

        markerViewManager = MarkerViewManager(this.mapview, this.mapboxMap)

        // かぶせるViewを生成し、LayoutParamを設定
        mySpotInfoView = LayoutInflater.from(this.activity)
            .inflate(R.layout.myspot_info_bubble_layout, null)
        // The view is inflated with no parent, so its root layout params are not applied;
        // WRAP_CONTENT FrameLayout params are set by hand so the popup takes its content size.
        mySpotInfoView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        planInfoView = LayoutInflater.from(this.activity)
            .inflate(R.layout.plan_info_bubble_layout, null)
        planInfoView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        recordInfoView = LayoutInflater.from(this.activity)
            .inflate(R.layout.record_info_bubble_layout, null)
        recordInfoView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // かぶせるViewを生成し、LayoutParamを設定
        _spotInfoView =
            LayoutInflater.from(this.activity).inflate(R.layout.spot_info_bubble_layout, null)
        _spotInfoView.layoutParams =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

        // LiveData observers bound to the activity's lifecycle; each list change rebuilds the
        // matching map source, and each selection change opens or closes the matching popup.
        this.viewModel.mySpots.observe(
            this.activity,
            Observer<List<MySpot>> { mySpotList ->
                setMySpotSource(mySpotList)
            })

        // A selected my spot shows only when it is visible; a hidden spot or a null selection
        // closes the popup, so clearing the selection in the view model also closes it.
        this.viewModel.selectedMySpot.observe(this.activity, Observer<MySpot?> { mySpot ->
            if (mySpot != null && mySpot.visible) {
                setMySpotInfoView(mySpot)
                moveCameraToMySpot(mySpot)
            } else {
                hideMySpotInfoMarkerView()
            }
        })

        this.viewModel.plans.observe(
            this.activity,
            Observer<List<Plan>> { planList ->
                setPlanSource(planList)
            })

        // Same rule for plans: only a visible plan opens its popup and moves the camera.
        this.viewModel.selectedPlan.observe(this.activity, Observer<Plan?> { plan ->
            if (plan != null && plan.visible) {
                setPlanInfoView(plan)
                moveCameraToPlan(plan)
            } else {
                hidePlanInfoMarkerView()
            }
        })

        this.viewModel.records.observe(
            this.activity,
            Observer<List<Record>> { listRecord ->
                setRecordSource(listRecord)
            }
        )

        // Same rule for records; setRecordInfoView and moveCameraToRecord also skip records
        // without a standard point.
        this.viewModel.selectedRecord.observe(this.activity, Observer<Record?> { record ->
            if (record != null && record.visible) {
                setRecordInfoView(record)
                moveCameraToRecord(record)
            } else {
                hideRecordInfoMarkerView()
            }
        })

        // The spot source is rebuilt on every selection change, because it holds the selected spot
        // plus any spot being navigated to.
        this.viewModel.selectedSpot.observe(
            this.activity,
            Observer<Spot?> { spot ->
                setSpotSource()

                spot?.let {
                    setSpotInfoView(spot)
                    moveCameraToSpot(spot)
                } ?: run {
                    hideSpotInfoMarkerView()
                }
            }
        )

        // The AIS popup exists only when AIS is enabled; the show, hide and fill methods check the
        // same flag.
        if (MyEnvironment.enableAis) {
            _aisInfoView =
                LayoutInflater.from(this.activity).inflate(R.layout.ais_info_bubble_layout, null)
            _aisInfoView.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
        }

        // Logo and attribution are turned off; rotate and tilt gestures follow preferences, and
        // refresh applies them again later.
        this.mapboxMap.uiSettings.isLogoEnabled = false
        this.mapboxMap.uiSettings.isAttributionEnabled = false
        this.mapboxMap.uiSettings.isRotateGesturesEnabled = PreferenceHelper.rotateMap
        this.mapboxMap.uiSettings.isTiltGesturesEnabled = PreferenceHelper.displaySkyView

        // Starts the style load, which finishes later; sources and annotation managers only exist
        // after onStyleSet has run.
        setMapStyle()

        // Registered once here, not per loaded style: the map keeps its click listeners across
        // style changes, and a second registration would handle every tap twice.
        mapboxMap.addOnMapClickListener(this)
        mapboxMap.addOnMapLongClickListener(this)

        // With the minimum zoom of 5 and maximum of 18, the zoom values in testZoom are the two
        // ends of this range.
        this.mapboxMap.setMaxZoomPreference(MAX_ZOOM)
        this.mapboxMap.setMinZoomPreference(MIN_ZOOM)

        // 前回のカメラ位置を復元（未保存なら既定の位置）
        mapboxMap.setCameraPosition(CameraPosition.Builder()
            .target(PreferenceHelper.lastLatLng ?: LatLng(35.31248, 139.742325))
            .zoom(PreferenceHelper.lastZoom.toDouble())
            .build())

        // カメラの移動範囲をタイル地図の範囲に制限
        val bounds = LatLngBounds.Builder()
            .include(Constants.TILE_MAP_MIN_LL)
            .include(Constants.TILE_MAP_MAX_LL)
            .build()
        // The camera target is kept inside the box spanned by the two tile-map corner constants.
        this.mapboxMap.setLatLngBoundsForCameraTarget(bounds)

        // The scale bar is updated on every camera move with the zoom and the latitude of the
        // centre, because map scale in Web Mercator depends on latitude.
        this.mapboxMap.addOnCameraMoveListener {
            scaleView.update(
                this.mapboxMap.cameraPosition.zoom.toFloat(),
                this.mapboxMap.cameraPosition.target.latitude
            )
        }
        this.mapboxMap.addOnCameraIdleListener {
            listener.onUpdateCameraZoom(this.mapboxMap.cameraPosition.zoom)

            // Zoom up to and including 10.8 is open to everyone. Above it,
            // Billing.subscribedExecute decides between the two actions: the first only refreshes
            // the scale bar, and the second sets the zoom to 10 and shows the premium
            // registration dialog. Both run on the main thread.
            if (this.mapboxMap.cameraPosition.zoom > NOT_SUBSCRIBED_MAX_ZOOM) {
                // Setting the camera fires another idle event. The zoom is then 10, which is not
                // above the limit, so the else branch runs and the listener does not loop.
                Billing.subscribedExecute(ScaleUpdateAction(this), RegistDialogAction(this))
            } else {
                scaleView.update(
                    this.mapboxMap.cameraPosition.zoom.toFloat(),
                    this.mapboxMap.cameraPosition.target.latitude
                )
            }
        }


        // A second move listener keeps the centre line and the listener's location and distance in
        // step with the camera.
        mapboxMap.addOnCameraMoveListener {
            locationInfoChangeForView()
        }
    }

    /**
     * Loads the style from PreferenceHelper.styleJsonUrl with the app images and every app layer
     * attached, then adds the location image and hands over to onStyleSet. The layers name source
     * ids that the builder never adds; each source is created later by the setter that owns it,
     * which falls back from getSourceAs to addSource. A second call replaces the whole style,
     * which is why onStyleSet rebuilds the annotation managers each time.
     */
    fun setMapStyle() {

        mapboxMap ?: return

        // The pin and minus icons are tinted red with SRC_IN, so the shape's alpha is kept and its
        // color comes only from the tint.
        val red = activity.resources.getDrawable(R.drawable.ic_pin, activity.theme).also {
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

        // Layers added with withLayer are stacked in call order, later ones drawn above earlier
        // ones, so spot and my-spot symbols sit above the plan, record and navigation lines.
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
                                    // Plan lines start visible or hidden from the kouroKeikaku
                                    // setting; applyLayerVisibility later also requires
                                    // MyEnvironment.isNps() for them.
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
                                    // Record lines start from the koukaiKiroku setting, the same
                                    // flag applyLayerVisibility applies later.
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
                    , if (MyEnvironment.isNps()) { "#weather" } else { "D_weather" }
                )
                .withLayerBelow(
                    RasterLayer(
                        LAYER_WEATHER_WAVE_HEIGHT.layerId,
                        LAYER_WEATHER_WAVE_HEIGHT.sourceId
                    )
                    , if (MyEnvironment.isNps()) { "#weather" } else { "D_weather" }
                )
                .withLayerBelow(
                    RasterLayer(
                        LAYER_WEATHER_SEA_SURFACE_TEMPERATURE.layerId,
                        LAYER_WEATHER_SEA_SURFACE_TEMPERATURE.sourceId
                    )
                    , if (MyEnvironment.isNps()) { "#weather" } else { "D_weather" }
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
                                    // My spots start from the mypoint setting, matching the rule
                                    // in applyLayerVisibility.
                                    Property.VISIBLE
                                } else {
                                    Property.NONE
                                }
                            )
                        )
                )
        ) { style ->
            if (mapboxMap.locationComponent.isLocationComponentActivated) {
                // The image added depends on whether the location component is already active,
                // which holds once enableLocationComponent has run for an earlier style.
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
            // The click listeners, the location engine and the first location report are set up
            // once per loaded style in onStyleSet.
            onStyleSet(style)
        }
    }

    /**
     * Setup for each loaded style: activates location, asks the view model to reload my spots,
     * plans and records (their observers then fill the new style's sources), replaces both
     * annotation managers with ones bound to this style, wires symbol clicks and drags, and
     * applies layer visibility before telling the listener. The old managers are emptied first
     * because their annotations belong to the previous style, and _centerLine is dropped so
     * updateCenterLine creates a new line on the new manager.
     */
    private fun onStyleSet(style: Style) {
        enableLocationComponent()

        style.sources.forEach {
            Log.d(MyMapManager::class.simpleName, "source id: ${it.id}")
        }
        viewModel.loadMySpots()
        viewModel.loadPlans()
        viewModel.loadRecords()

        if (::_lineManager.isInitialized) {
            _lineManager.deleteAll()
            _centerLine = null
        }
        if (::_symbolManager.isInitialized) _symbolManager.deleteAll()

        _lineManager = LineManager(mapview, mapboxMap, style)
        _symbolManager = SymbolManager(mapview, mapboxMap, style)

        // 現在地と画面中心を結ぶ線
        updateCenterLine()

        // Padding and overlap apply to every symbol of this manager, that is the plan edit pins
        // and the ruler endpoints.
        _symbolManager.iconPadding = 20f
        _symbolManager.iconAllowOverlap = true
        // Returns true only when a ruler endpoint was tapped, which consumes the click; other
        // symbol taps go on to onMapClick. Swapping the two positions reverses the ruler, and
        // updateRulerInfo redraws the bubbles in the new order.
        _symbolManager.addClickListener(OnSymbolClickListener { clicked ->
            // ルーラーのマーカーがタップされたら始点と終点を入れ替える
            _rulerMarkerSymbol.firstOrNull { symbol -> symbol == clicked }?.let {
                Log.d(MyMapManager::class.simpleName, "clicked")
                val tmp = _rulerMarkerSymbol[0].latLng
                _rulerMarkerSymbol[0].latLng = _rulerMarkerSymbol[1].latLng
                _rulerMarkerSymbol[1].latLng = tmp
                _symbolManager.update(_rulerMarkerSymbol)
                updateRulerInfo(style)
            } != null
        })
        // The drag listener gets this manager and this style, so a new one is registered with each
        // new manager.
        _symbolManager.addDragListener(SymbolDragListener(this, style))

        locationInfoChangeForView()

        toggleLayer()

        listener.onStyleSetted()
    }

    /**
     * Reports location, camera target and the distance between them. Without an active component
     * or a fix, location is null and locationLatLng falls back to the camera target, so the
     * reported distance is from the target to itself. Also refreshes the centre line so both
     * follow each camera move.
     */
    fun locationInfoChangeForView() {
        val location = if (locationEnabled()) mapboxMap.locationComponent.lastKnownLocation else null

        val locationLatLng = location?.let { LatLng(it.latitude, it.longitude) } ?: mapboxMap.cameraPosition.target
        updateCenterLine()
        listener.onInfoChange(
            location,
            mapboxMap.cameraPosition.target,
            MapLocation.distanceBetween(
                locationLatLng,
                mapboxMap.cameraPosition.target,
            )
        )
    }

    fun cameraPosition() : LatLng {
        return mapboxMap.cameraPosition.target
    }

    /**
     * Drops the cached base sizes so the next applyLayerVisibility reads them again from the
     * layers.
     */
    fun clearLayerSimbolSizeMap() {
        _layerSimbolSizeMap.clear()
    }

    /**
     * Draws or removes a thin line from the current position to the camera target, depending on
     * the distance-to-cursor preference; does nothing before onStyleSet creates the line manager.
     * Without a fix currentLocationLatLng returns the camera target, so the line shrinks to a
     * point instead of going away.
     */
    fun updateCenterLine() {
        if (!::_lineManager.isInitialized) return
        if (PreferenceHelper.getDistanceToCursor()) {
            val location = currentLocationLatLng()
            _centerLine?.let {
                it.latLngs = listOf(
                    location,
                    mapboxMap.cameraPosition.target,
                )
                // An existing line is moved and updated in place instead of being created again on
                // each camera move.
                _lineManager.update(_centerLine)
            } ?: run {
                _centerLine = _lineManager.create(
                    LineOptions()
                        .withLatLngs(
                            listOf(
                                location,
                                mapboxMap.cameraPosition.target,
                            )
                        )
                        .withLineColor(ColorUtils.colorToRgbaString(activity.resources.getColor(R.color.center_line, activity.theme)))
                        .withLineWidth(1.0f)
                )
            }
        } else {
            _centerLine?.let {
                _lineManager.delete(_centerLine)
                _centerLine = null
            }
        }
    }


    /**
     * Builds one point feature per my spot with an icon image id and spot_id, adds each icon
     * bitmap to the style once per id, then replaces the my-spot source. Image ids come from the
     * icon and its color, so two spots with the same icon and color share one image. A spot whose
     * bitmap cannot be made is left out of the map; images no longer used by any spot are removed
     * from the style.
     */
    private fun setMySpotSource(mySpotList: List<MySpot>) {
        mapboxMap.getStyle {style ->
            var ids = mutableListOf<String>()
            val features = mutableListOf<Feature>()

            mySpotList.forEach { mySpot ->
                val feature = Feature.fromGeometry(Point.fromLngLat(mySpot.longitude, mySpot.latitude))
                val id = mySpot.icon.iconUniqueKey(mySpot.colorARGB(activity))

                if (!_spotImageIds.contains(id)) {
                    // When bitmap returns null, return@forEach leaves this spot out of both the
                    // ids and the features.
                    mySpot.icon.bitmap(activity, mySpot.colorARGB(activity), true)?.let {
                        style.addImage(id, it)
                    } ?: return@forEach
                }
                ids.add(id)
                feature.addStringProperty("image", id)
                feature.addNumberProperty("spot_id", mySpot.id)
                features.add(feature)
            }
            // Ids not used by this list are removed from the style before the tracking list is
            // replaced, so the style keeps only the current icons.
            _spotImageIds.forEach {
                if (!ids.contains(it)) style.removeImage(it)
            }
            _spotImageIds.clear()
            _spotImageIds.addAll(ids.toList())

            val layer = LAYER_MY_SPOT
            val features_adapted = FeatureCollection.fromFeatures(features)
            // Updates the source if it exists, or creates it on the first call after a style load,
            // since setMapStyle declares the layer but not its source.
            style.getSourceAs<GeoJsonSource>(layer.sourceId)?.let {
                it.setGeoJson(features_adapted)
            } ?: run {
                style.addSource(GeoJsonSource(layer.sourceId, features_adapted))
            }
        }
    }

    /**
     * Reloads the list and reselects: an explicit spotId wins; otherwise the selected spot is
     * reselected only while its popup is visible, and null clears the selection. Reselecting
     * refreshes the popup through the selectedMySpot observer.
     */
    fun reloadMySpotSource(spotId: Int? = null) {
        viewModel.loadMySpots()
        viewModel.loadSelectedMySpot(
            spotId ?: if (mySpotInfoView.visibility == View.VISIBLE) viewModel.selectedMySpot.value?.id else null
        )
    }

    /**
     * Sorts plans into the five line-type sources as LineString features carrying plan_id, width
     * and color, then writes all five sources, empty ones included, so deleted plans disappear.
     * The plan being edited in plan mode is left out so only its editable copy shows, and plans
     * with no points are skipped.
     */
    private fun setPlanSource(planList: List<Plan>) {
        mapboxMap.getStyle {style ->
            val featuresMap: MutableMap<LineType, MutableList<Feature>> = mutableMapOf(
                LineType.NORMAL to mutableListOf(),
                LineType.DOTTED to mutableListOf(),
                LineType.DASHED to mutableListOf(),
                LineType.ONE_POINT_DASSHED to mutableListOf(),
                LineType.TWO_POINT_DASSHED to mutableListOf(),
            )

            planList.forEach loop@ { plan ->
                if (_planMode && _editTargetPlan != null && _editTargetPlan!!.id == plan.id) return@loop

                if (plan.points.isEmpty()) return@loop
                val points = mutableListOf<Point>()
                plan.points.forEach { lngLat ->
                    points.add(Point.fromLngLat(lngLat.longitude, lngLat.latitude))
                }
                val feature = Feature.fromGeometry(LineString.fromLngLats(points))
                feature.addNumberProperty("plan_id", plan.id)
                feature.addNumberProperty("line_width", plan.lineWidth)
                // PropertyFactory.lineColor turns the ARGB int into an rgba color string, which
                // the to-color expression in the line layers reads back.
                feature.addStringProperty("line_color", PropertyFactory.lineColor(plan.colorARGB(activity)).value as String)

                featuresMap[plan.lineType]?.add(feature)
            }

            featuresMap.forEach { (lineType, features) ->
                val features_adapted = FeatureCollection.fromFeatures(features)
                // Both maps have entries for the same five line types, so the !! lookups here
                // always find a layer.
                LAYER_PLAN_LINES[lineType]!!.sourceId.let { sourceId ->
                    style.getSourceAs<GeoJsonSource>(sourceId)?.let {
                        it.setGeoJson(features_adapted)
                    } ?: run {
                        LAYER_PLAN_LINES[lineType]!!.sourceId.let { sourceId ->
                            style.addSource(GeoJsonSource(sourceId, features_adapted))
                        }
                    }
                }
            }
        }
    }

    /**
     * Same reselect rule as reloadMySpotSource: an explicit id, else the current selection while
     * the plan popup is visible, else none.
     */
    fun reloadPlanSource(planId: Int? = null) {
        viewModel.loadPlans()
        viewModel.loadSelectedPlan(
            planId ?: if (planInfoView.visibility == View.VISIBLE) viewModel.selectedPlan.value?.id else null
        )
    }

    /**
     * Holds at most two symbols: the selected spot and the spot being navigated to, merged when
     * their latitude and longitude are identical (distinctBy on the joined text). Example:
     * selecting the spot you are navigating to gives one feature, not two. The image is chosen
     * from the spot genre, with the red pin for any other genre.
     */
    private fun setSpotSource() {
        mapboxMap.getStyle {style ->
            val selectedSpot = viewModel.selectedSpot.value
            val naviSpot = _navigationStatus.navigationingSpot()
            val spotList = mutableListOf<Spot>()
            if (selectedSpot != null) spotList.add(selectedSpot)
            if (naviSpot != null) spotList.add(naviSpot)
            val uniqueSpotList = spotList.toList().distinctBy {
                "${it.latitude}_${it.longitude}"
            }

            val features = mutableListOf<Feature>()

            uniqueSpotList.forEach { spot ->
                val feature = Feature.fromGeometry(Point.fromLngLat(spot.longitude, spot.latitude))
                feature.addStringProperty("image", when (SpotGenre.fromInt(spot.genreId)) {
                    SpotGenre.TIMEI -> "timei"
                    SpotGenre.SEA_STATION -> "sea-station"
                    SpotGenre.FISHING_PORT -> "fishing-port"
                    SpotGenre.GYOSYO -> "gyosyo"
                    SpotGenre.FISHALINA -> "fisharina"
                    SpotGenre.MARINA -> "marina"
                    SpotGenre.HARBOR -> "harbor"
                    else -> "pin-red"
                })
                feature.addNumberProperty("spot_id", spot.id)
                features.add(feature)
            }
            val layer = LAYER_SPOT_SYMBOL
            val features_adapted = FeatureCollection.fromFeatures(features)
            style.getSourceAs<GeoJsonSource>(layer.sourceId)?.let {
                it.setGeoJson(features_adapted)
            } ?: run {
                style.addSource(GeoJsonSource(layer.sourceId, features_adapted))
            }
        }
    }

    /**
     * With no argument the selected spot is kept only while its popup is visible; otherwise
     * loadSelectedSpot(null) clears it.
     */
    fun reloadSpotSource(spot: Spot? = null) {
        var spot = spot
        if (spot == null && _spotInfoView.visibility == View.VISIBLE) {
            spot = viewModel.selectedSpot.value
        }
        viewModel.loadSelectedSpot(spot)
    }

    /**
     * Generates one bubble image per ruler point and writes a point feature for each with its
     * image id. With cameraLatLng null the positions come from the two endpoint symbols, so these
     * must exist; toggleRulerLayer passes the points directly because it creates the symbols after
     * this call. Index i takes the i-th key of the image map, so the map's order must follow the
     * point order.
     */
    internal fun updateRulerInfo(style: Style, cameraLatLng: List<LatLng>? = null) {
        val images = SymbolGenerator.generateBubbleSymbolImage(
            activity,
            "ruler-bubble-%d",
            cameraLatLng ?: listOf(
                _rulerMarkerSymbol[0].latLng,
                _rulerMarkerSymbol[1].latLng
            )
        )
        style.addImages(images)

        val features = ArrayList<Feature>()
        if (cameraLatLng == null) {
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
        if (source == null) {
            style.addSource(GeoJsonSource(LAYER_RULER_INFO.sourceId, collection))
        } else {
            source.setGeoJson(collection)
        }
    }

    /**
     * Flips between TRACKING and TRACKING_GPS; any other mode, including the one set at
     * activation, becomes TRACKING. Without permission or an activated component it does nothing.
     */
    fun toggleCameraMode() {
        if (!checkLocationPermission()) {
            return
        }
        val locationComponent = mapboxMap.locationComponent
        if (!locationComponent.isLocationComponentActivated) {
            return
        }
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
     * Returns -1 when permission is missing or the component is not activated, otherwise the
     * component's own camera mode value.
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

    /**
     * Both tracking modes count as keeping the location centred.
     */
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

    /**
     * These are the values the constructor restores on the next start.
     */
    fun saveLastPosition() {
        PreferenceHelper.lastLatLng = mapboxMap.cameraPosition.target
        PreferenceHelper.lastZoom = mapboxMap.cameraPosition.zoom.toFloat()
    }

    /**
     * getStyle runs the callback at once when the style is loaded, or after loading finishes
     * otherwise.
     */
    fun toggleLayer() {
        mapboxMap.getStyle {
            applyLayerVisibility(it)
        }
    }

    /**
     * Walks every style layer and sets its visibility and symbol scale from the '#'-separated tags
     * in its id. Layers tagged for-nps-system are the app's own and follow the layer settings; all
     * other layers are chart layers, hidden by the first rule they fail and made visible at the
     * end otherwise. The same pass rebuilds tideLayerIds, spotLayerIds and holeLayerIds for
     * onMapClick.
     */
    private fun applyLayerVisibility(style: Style) {
        val layerSetting = PreferenceHelper.layerSetting
        val saftyContour = PreferenceHelper.safetyContour
        val simbolRatio = PreferenceHelper.getSymbolRatio()
        val showShipFinder = PreferenceHelper.displayAIS
        tideLayerIds.clear()
        spotLayerIds.clear()
        holeLayerIds.clear()
        // Example: the id "#b#d5#tide" gives the tags b, d5 and tide; empty pieces from a leading
        // or doubled '#' are dropped.
        style.layers.forEach { layer ->
            val tags1 = layer.id.split("#").map { it.trim() }.filter { it.isNotEmpty() }
            Log.d(MyMapManager::class.simpleName, "layer:$tags1/${layer.visibility}")
            val tags = tags1
            when {
                // App layers only get their visibility set here; an app layer matching none of the
                // cases keeps whatever visibility it has.
                tags.any { it == "for-nps-system" } -> {
                    when {
                        tags.any { it == LAYER_MY_SPOT.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.mypoint) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        // The weather rasters are also hidden while point inquiry mode is on.
                        tags.any { it == LAYER_WEATHER_WIND_SPEED.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.windSpeed && !_pointInquiryMode) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        tags.any { it == LAYER_WEATHER_WAVE_HEIGHT.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.waveHeight && !_pointInquiryMode) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        tags.any { it == LAYER_WEATHER_SEA_SURFACE_TEMPERATURE.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.seaSurfaceTemperature && !_pointInquiryMode) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        // Plan lines also require MyEnvironment.isNps(), unlike record lines.
                        tags.intersect(LAYER_PLAN_LINES.values.map { it.simpleTag }).isNotEmpty() -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.kouroKeikaku && MyEnvironment.isNps()) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        tags.intersect(LAYER_RECORD_LINES.values.map { it.simpleTag }).isNotEmpty() -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.koukaiKiroku) Property.VISIBLE else Property.NONE
                                )
                            )
                        }
                    }
                }

                else -> {
                    // A layer carrying all depth tags at once is treated as untagged for them
                    val tags2 = when {
                        // Example: the tags [b, d2, d5, d10, tide] become [tide], so that layer is
                        // judged only by its other tags.
                        tags.any { it == "b" } && tags.any { it == "d2" } && tags.any { it == "d5" } && tags.any { it == "d10" } -> tags.filter { it != "b" && it != "d2" && it != "d5" && it != "d10" }
                        else -> tags
                    }
                    // P穴 layers are collected before any hiding rule and in every environment, so
                    // their ids are known even while they are hidden.
                    if (tags2.any { it == "P穴" }) {
                        holeLayerIds.add(layer.id)
                    }
                    if (MyEnvironment.isNps()) {
                        // containsMatchIn matches anywhere in the tag, so any tag containing S5
                        // marks a spot layer.
                        if (tags2.any { tag -> Regex("S5").containsMatchIn(tag) }) {
                            spotLayerIds.add(layer.id)
                        }
                        // Tide layers are listed for tap handling even when the tyouseki setting
                        // hides them; return@forEach goes to the next layer and skips the final
                        // VISIBLE.
                        if (tags2.any { it == "tide" }) {
                            tideLayerIds.add(layer.id)
                            if (!layerSetting.tyouseki()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "tidal" }) {
                            // Tidal arrows are hidden when their setting is off, in point inquiry
                            // mode, or whenever any of the three weather rasters is switched on.
                            if ((!layerSetting.tyouryuu()) || _pointInquiryMode || layerSetting.windSpeed || layerSetting.waveHeight || layerSetting.seaSurfaceTemperature) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // The b tag and the depth tags work the opposite way: b layers need
                        // kaiteitikei on, while d2, d5 and d10 layers need it off.
                        if (tags2.any { it == "b" }) {
                            if (!layerSetting.kaiteitikei()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // A depth layer must also carry the tag equal to the safety contour
                        // preference. Example: with "d5" set, a d10 layer is hidden and a d5 layer
                        // stays.
                        if (tags2.any { it == "d2" || it == "d5" || it == "d10" }) {
                            if (layerSetting.kaiteitikei()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                            if (tags2.none { it == saftyContour }) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // C000 layers need both the kaiteitikeiSuisinti flag and kaiteitikei on.
                        if (tags2.any { it == "C000" }) {
                            if (!(layerSetting.kaiteitikeiSuisinti && layerSetting.kaiteitikei())) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "S4" || it == "L4" || it == "P4" }) {
                            if (!layerSetting.shougaibutu) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "BK" }) {
                            if (!layerSetting.kourokyoukai) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "BB" }) {
                            if (!layerSetting.byouhaku) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "BS" }) {
                            if (!layerSetting.sisetu) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // P9 and C8 below are substring matches, like S5, so any tag containing
                        // them is caught.
                        if (tags2.any { tag -> Regex("P9").containsMatchIn(tag) }) {
                            if (!layerSetting.ryouguteiti) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "C140" }) {
                            if (!layerSetting.sizisuisin) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { tag -> Regex("C8").containsMatchIn(tag) }) {
                            if (!layerSetting.timei) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "C600" }) {
                            if (!layerSetting.hasiSoudensen) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }


                        if (tags2.any { it == "LN" }) {
                            if (!layerSetting.toudaimeishow) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "LA" }) {
                            if (!layerSetting.touryaku) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }


                        if (tags2.any { it == "circle" || it == "arc" }) {
                            if (!layerSetting.toudaimeiko) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }


                        if (tags2.any { it == "mapple" }) {
                            if (!layerSetting.rikuzu) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "shipfinder" }) {
                            if (!showShipFinder) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // Matching on "C" anywhere catches every tag with a capital C, so many
                        // chart symbol layers are rescaled here; only SymbolLayers are changed.
                        // Example: base icon 1.0 and text 16 with ratio 1.25 give 1.25 and 20; the
                        // defaults 1 and 16 are used when the layer leaves a size unset.
                        if (tags2.any { tag ->
                                Regex("S3").containsMatchIn(tag) || Regex("C").containsMatchIn(
                                    tag
                                )
                            }) {
                            if (layer is SymbolLayer) {
                                if (!_layerSimbolSizeMap.containsKey(layer.id)) {
                                    _layerSimbolSizeMap[layer.id] =
                                        Pair(
                                            layer.iconSize.value ?: 1f, layer.textSize.value ?: 16f
                                        )
                                }
                                layer.setProperties(
                                    PropertyFactory.iconSize(_layerSimbolSizeMap[layer.id]!!.first * simbolRatio),
                                    PropertyFactory.textSize(_layerSimbolSizeMap[layer.id]!!.second * simbolRatio)
                                )
                            }
                        }
                    } else if (MyEnvironment.isKaichouzu()) {
                        // In this environment spot layers are known by a fixed set of S_ tag names
                        // instead of the S5 pattern, and the sediment rule is the only one that
                        // can hide a layer.
                        if (tags2.any {
                                it == "S_reef" || it == "S_port" || it == "S_marina" ||
                                    it == "S_fisharina" || it == "S_uminoeki" || it == "S_chikei"
                            }) {
                            spotLayerIds.add(layer.id)
                        }

                        if (tags2.any { it == "C_sediment" }) {
                            if (!layerSetting.teisitu()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // These patterns are anchored, so only tags starting with S_ or C_ cause
                        // rescaling here.
                        if (tags2.any { Regex("^S_").containsMatchIn(it) || Regex("^C_").containsMatchIn(it) }) {
                            if (layer is SymbolLayer) {
                                if (!_layerSimbolSizeMap.containsKey(layer.id)) {
                                    _layerSimbolSizeMap[layer.id] =
                                        Pair(
                                            layer.iconSize.value ?: 1f, layer.textSize.value ?: 16f
                                        )
                                }
                                layer.setProperties(
                                    PropertyFactory.iconSize(_layerSimbolSizeMap[layer.id]!!.first * simbolRatio),
                                    PropertyFactory.textSize(_layerSimbolSizeMap[layer.id]!!.second * simbolRatio)
                                )
                            }
                        }
                    }

                    // Reached only when no rule hid the layer, so a chart layer hidden in an
                    // earlier pass becomes visible again once its setting allows it.
                    layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                }
            }
        }
    }

    /**
     * Shows or hides every layer tagged shipfinder from the displayAIS preference, or hides them
     * when forceGone is true. Nothing is launched when the wanted value equals the last applied
     * one; the first call always runs because _lastAisVisibility starts null.
     */
    fun toggleAISLayer(forceGone: Boolean = false) {
        if (!MyEnvironment.enableAis) {
            return
        }

        _getStyleLock.withLock {
            val visibility = if (PreferenceHelper.displayAIS && !forceGone) "visible" else "none"
            if (_lastAisVisibility == null || _lastAisVisibility != visibility) {
                // Launched on the main dispatcher so the style walk runs on the UI thread even
                // when the caller is on another thread.
                CoroutineScope(Dispatchers.Main).launch {
                    mapboxMap.getStyle { style ->
                        val layerList = style.layers
                        for (layer in layerList) {
                            val idList = layer.id.split("#")
                                .map{it.trim()}
                                .filter { i -> i.isNotEmpty() }
                            if (idList.any { it == "shipfinder" }) {
                                layer.setProperties(PropertyFactory.visibility(visibility))
                                _lastAisVisibility = visibility
                            }
                        }
                    }
                }
            }
            Log.d(MyMapManager::class.simpleName, "toggleAISLayer end")
        }
    }

    /**
     * Without a spot it toggles: a visible ruler is removed, and a hidden one is drawn between the
     * points at one third and two thirds of the map width on its vertical middle. With a spot, any
     * current ruler is removed and a new one is always drawn from the current position to the
     * spot. The callback gets the visibility after each change, so replacing a ruler calls it
     * twice. Needs location permission.
     */
    fun toggleRulerLayer(spot: MySpot? = null, callback: (Boolean) -> Unit = RulerLayerToggleCallback) {
        if (!checkLocationPermission()) {
            return
        }
        mapboxMap.getStyle { style ->
            val layer = style.getLayer(LAYER_RULER_INFO.layerId)
            if (rulerVisible) {
                rulerVisible = false
                if (_rulerLine != null) {
                    _lineManager.delete(_rulerLine!!)
                    _rulerLine = null
                }
                if (_rulerMarkerSymbol.isNotEmpty()) {
                    _symbolManager.delete(_rulerMarkerSymbol)
                    _rulerMarkerSymbol.clear()
                }
                layer?.setProperties(PropertyFactory.visibility("none"))
                callback(rulerVisible)
                if (spot == null) {
                    // Without a spot this call was a plain hide, so it stops after removing.
                    return@getStyle
                }
            }

            val from: LatLng
            val to: LatLng
            if (spot == null) {
                // Example: on a 900 by 1600 pixel map the ends are the screen points (300, 800)
                // and (600, 800), converted to coordinates.
                from = mapboxMap.projection.fromScreenLocation(
                    PointF(
                        mapboxMap.width / 3f, mapboxMap.height / 2f))
                to = mapboxMap.projection.fromScreenLocation(
                    PointF(
                        mapboxMap.width / 3f * 2f, mapboxMap.height / 2f))
            }
            else {
                from = currentLocationLatLng()
                to = spot.latLng()
            }

            layer?.setProperties(PropertyFactory.visibility("visible"))

            // The bubbles are built from the explicit points because the endpoint symbols are only
            // created below.
            updateRulerInfo(style, listOf(from, to))

            // Add marker symbol
            _rulerMarkerSymbol.addAll(_symbolManager.create(listOf(
                SymbolOptions()
                    .withIconImage("pin-red")
                    .withLatLng(from)
                    .withIconOffset(arrayOf(0f, -11f))
                    .withDraggable(true),
                SymbolOptions()
                    .withIconImage("pin-red")
                    .withLatLng(to)
                    .withIconOffset(arrayOf(0f, -11f))
                    .withDraggable(true)
            )))

            // Add line
            val options: LineOptions = LineOptions()
                .withLatLngs(listOf(from, to))
                .withLineColor(ColorUtils.colorToRgbaString(
                    activity.resources.getColor(R.color.ruler_line, activity.theme))
                )
                .withLineWidth(3f)
            // The line is not dragged with the pins here; after a drag it keeps these two points
            // unless the drag handling updates _rulerLine.
            _rulerLine = _lineManager.create(options)

            rulerVisible = true
            callback(rulerVisible)
        }
    }

    fun checkLocationPermission(): Boolean {
        return PermissionsManager.areLocationPermissionsGranted(activity)
    }

    /**
     * Shows a dialog that cannot be cancelled and whose close button does nothing more.
     */
    fun showFineLocationNotSelectedDialogAndFinish() {
        AlertDialog.Builder(activity)
            .setTitle("正確な位置情報")
            .setMessage("正確な位置情報が有効になっていません。")
            .setPositiveButton(R.string.close) { _, _ -> }
            .setCancelable(false)
            .show()
    }

    /**
     * Needs both activation, done per style in enableLocationComponent, and the enabled flag;
     * methods that read lastKnownLocation through this get null in every other case.
     */
    fun locationEnabled(): Boolean =
        mapboxMap.locationComponent.isLocationComponentActivated
        && mapboxMap.locationComponent.isLocationComponentEnabled

    /**
     * With location permission: warns if precise location is missing, activates and enables the
     * component for the style, applies the marker options, sets camera and render modes, registers
     * the tracking listener and starts the location engine. Without permission and with
     * withRequest true, it shows a dialog whose confirm button starts the permission request; the
     * answer comes back through permissionResult and onPermissionResult, which call this again.
     */
    @SuppressLint("WrongConstant")
    private fun enableLocationComponent(withRequest: Boolean = true) {
        mapboxMap.getStyle { style ->
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                // Precise location permission
                if (!MyMapPermissionsManager.areFineLocationPermissionsGranted(activity)) {
                    // A missing precise location only brings up the dialog; activation still goes
                    // on below.
                    showFineLocationNotSelectedDialogAndFinish()
                }

                val locationComponent = mapboxMap.locationComponent
                locationComponent.activateLocationComponent(
                    LocationComponentActivationOptions.builder(activity, style).build()
                )
                // updateLocationComponentOptions activates again with custom drawables; the plain
                // activation above is what lets it pass its isLocationComponentActivated check.
                updateLocationComponentOptions(
                    locationComponent,
                    style = style
                )

                locationComponent.isLocationComponentEnabled = true

                // CameraMode.NONE
                locationComponent.cameraMode = 8
                // RenderMode.GPS
                locationComponent.renderMode = 8
                locationComponent.addOnCameraTrackingChangedListener(onCameraTrackingChangeListener)

                initLocationEngine()

            } else if (withRequest) {
                val appName = activity.getString(R.string.app_name)
                AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.location_use_dialog_message,
                        appName, appName, appName))
                    .setPositiveButton(R.string.verification) { _, _ ->
                        permissionsManager = MyMapPermissionsManager(this)
                        // Kept in the field so permissionResult can route the activity's result
                        // back to this manager.
                        permissionsManager!!.requestLocationPermissions(activity)
                    }
                    .show()
            }
        }
    }

    /**
     * Builds the location marker options again and reactivates the component with them; does
     * nothing until the component has been activated once. The GPS drawable comes from the marker
     * color preference: the second of its pair when the course line preference is on, the first
     * otherwise. With headingUpPositionOffsetEnable, padding moves the marker away from the
     * centre: right by half the width on a landscape phone while navigating, otherwise down by
     * half the height.
     */
    fun updateLocationComponentOptions(
        locationComponent: LocationComponent?,
        headingUpPositionOffsetEnable: Boolean = false,
        style: Style? = null)
    {
        val component = if (locationComponent == null) {
            mapboxMap.locationComponent
        }
        else {
            locationComponent
        }
        if (!component.isLocationComponentActivated) {
            return
        }
        // Every drawable except the GPS one is the same stroke image; Float.MIN_VALUE is the
        // smallest positive float, so elevation is next to zero.
        val builder = LocationComponentOptions.builder(activity)
            .foregroundDrawable(R.drawable.ic_stroke_back)
            .backgroundDrawable(R.drawable.ic_stroke_back)
            .foregroundDrawableStale(R.drawable.ic_stroke_back)
            .backgroundDrawableStale(R.drawable.ic_stroke_back)
            .bearingDrawable(R.drawable.ic_stroke_back)
            .elevation(Float.MIN_VALUE)
            .compassAnimationEnabled(true)
            .gpsDrawable(R.drawable.ic_stroke_back)

        val currentPositionMarkerColor = PreferenceHelper.currentPositionMarkerColor
        val arrowResource = currentPositionMarkerColor.arrowResource!!
        if (PreferenceHelper.courceLine) {
            // コースライン
            val courseLineDisplayFormat = PreferenceHelper.getCourseLineDisplayFormat()
            when (courseLineDisplayFormat) {
                0, 1, 2, 3, 4 -> {
                    builder.gpsDrawable(arrowResource.second)
                }
                else -> {
                    builder.gpsDrawable(arrowResource.second)
                }
            }
        }
        else {
            builder.gpsDrawable(arrowResource.first)
        }

        if (headingUpPositionOffsetEnable) {
            val paddingLeft: Int
            val paddingTop: Int
            if (!Util.screenOrientationIsPortrait(activity) &&
                !Util.isTablet(activity))
            {
                // PORTRAITの縦画面ではない && タブレットではない
                if (_navigationStatus.navigationing()) {
                    // Example: a 2000 px wide landscape map gets a left padding of 1000.
                    paddingLeft = (mapboxMap.width / 2).toInt()
                    paddingTop = 0
                }
                else {
                    paddingLeft = 0
                    paddingTop = (mapboxMap.height / 2).toInt()
                }
            }
            else {
                // 上部 中央
                paddingLeft = 0
                paddingTop = (mapboxMap.height / 2).toInt()
            }
            builder.padding(intArrayOf(paddingLeft, paddingTop, 0, 0))
        }

        val options = builder.build()
        // Without a style argument the reactivation waits for the style through getStyle.
        if (style == null) {
            mapboxMap.getStyle {
                component.activateLocationComponent(
                    LocationComponentActivationOptions.builder(activity, it)
                        .locationComponentOptions(options)
                        .build())
            }
        }
        else {
            component.activateLocationComponent(
                LocationComponentActivationOptions.builder(activity, style)
                    .locationComponentOptions(options)
                    .build())
        }
    }

    /**
     * permission result
     */
    fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Before the permission dialog has been confirmed the manager is null and results are
        // ignored.
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Starts platform GPS updates, removes this callback from any earlier engine, then gets the
     * best engine and asks for high-accuracy fixes every 1000 ms, delivered at most 5000 ms late,
     * on the main looper to onSuccess. getLastLocation also calls onSuccess with the cached fix.
     */
    private fun initLocationEngine() {
        // Runs on each style load; requesting updates again with the same listener replaces its
        // earlier request.
        startNativeLocationUpdates()

        _locationEngine?.removeLocationUpdates(this)
        val locationEngine = LocationEngineProvider.getBestLocationEngine(activity)
        _locationEngine = locationEngine

        val request = LocationEngineRequest.Builder(1000L)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setMaxWaitTime(5000L).build()

        locationEngine.requestLocationUpdates(
            request,
            this,
            Looper.getMainLooper()
        )
        locationEngine.getLastLocation(this)
    }

    /**
     * Asks for GPS fixes at the voyage record interval times 1000 (a value of 5 gives 5000 ms) and
     * at least 1 m apart; without precise location permission nothing is requested.
     */
    fun startNativeLocationUpdates() {
        if (MyMapPermissionsManager.areFineLocationPermissionsGranted(activity)) {
            _locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                PreferenceHelper.voyageRecordInterval * 1000L,
                1f,
                this
            )
        }
    }

    /**
     * Platform fixes reach the map only on Android 12 and 12L (S through S_V2), where they are
     * forced into the location component; on other versions they are ignored here.
     */
    override fun onLocationChanged(location: Location) {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.S..Build.VERSION_CODES.S_V2)
            mapboxMap.locationComponent.forceLocationUpdate(location)
    }

    /**
     * Platform updates stop in onPause and start again here, so GPS is not requested from the
     * platform while the screen is paused; the Mapbox engine keeps running until onDestroy.
     */
    fun onResume() {
        startNativeLocationUpdates()
    }

    fun onPause() {
        _locationManager.removeUpdates(this)
    }

    /**
     * Called for both outcomes; on denial enableLocationComponent shows its explanation dialog
     * again because withRequest defaults to true.
     */
    override fun onPermissionResult(granted: Boolean) {
        enableLocationComponent()
    }

    /**
     * location engine callback
     */
    override fun onSuccess(result: LocationEngineResult?) {
        // Ignores the result passed in and reads the component's last known location, falling back
        // to the camera target; then refreshes the navigation line, checks auto stop and reports
        // location and distance to the listener. With the request in initLocationEngine this runs
        // about once per second.
        val location = mapboxMap.locationComponent.lastKnownLocation
        val currentLocation =
            if (location == null) mapboxMap.cameraPosition.target else LatLng(
                location.latitude,
                location.longitude
            )
        updateNavigationLine()
        checkNavigationAutoStop()
        if (mapboxMap.cameraPosition.target == null) return
        val distance =
            MapLocation.distanceBetween(currentLocation, mapboxMap.cameraPosition.target!!)
        listener.onInfoChange(location, mapboxMap.cameraPosition.target!!, distance)
    }

    /**
     * Failures are only logged; the map keeps its last known location.
     */
    override fun onFailure(exception: Exception) {
        Log.d(MyMapManager::class.java.simpleName, "onfailure")
    }

    /**
     * on click map
     */
    override fun onMapClick(point: LatLng): Boolean {
        // Resolves a tap in a fixed order: drag guard, plan edit, point inquiry, then my spot,
        // plan line, record line, spot symbol, chart spot layer, AIS ship and tide, and finally
        // closing all popups. Point layers are hit-tested at the exact tap point, lines inside a
        // 60 by 60 pixel box, 30 px each side of the tap. true consumes the tap; false is returned
        // only when nothing matched.
        val pointF = mapboxMap.projection.toScreenLocation(point)
        val rectF = RectF(
            pointF.x - 30f,
            pointF.y - 30f,
            pointF.x + 30f,
            pointF.y + 30f
        )

        // Example: a drag that ended at 1000 ms swallows a tap at 1200 ms but not one at 1400 ms.
        if (_symbolDragging || System.currentTimeMillis() - _symbolDragEndTimeMillis < 300L)
            return true

        // In plan mode a tap on a delete icon removes that point, a tap on or near a segment
        // inserts after the segment's start point, and any other tap appends; nothing else on the
        // map can be selected meanwhile.
        if (_planMode) {
            val delFeatures =
                mapboxMap.queryRenderedFeatures(pointF, LAYER_EDIT_PLAN_POINT_DEL.layerId)
            // The delete icons use the info layer's source, so point_index here is the index of
            // the pin to remove.
            if (delFeatures.size > 0) {
                delFeatures[0].getNumberProperty("point_index")?.toInt()?.let {
                    deletePlanEditPoint(it)
                }
                return true
            }
            val lineFeatures = mapboxMap.queryRenderedFeatures(rectF, LAYER_EDIT_PLAN_LINE.layerId)
            addPlanEditPoint(
                point,
                if (lineFeatures.size > 0) {
                    // Example: a tap on segment 1, between pins 1 and 2, passes 1, and
                    // addPlanEditPoint inserts the new pin at position 2.
                    lineFeatures[0].getNumberProperty("point_index").toInt()
                } else null
            )
            return true
        }

        // Collects attribute text from features within 10 px of the tap, leaving out any feature
        // whose fid also appears in a P穴 layer at that spot.
        if (_pointInquiryMode) {
            val niseRectF = RectF(
                pointF.x - 10f,
                pointF.y - 10f,
                pointF.x + 10f,
                pointF.y + 10f
            )
            val features = mapboxMap.queryRenderedFeatures(niseRectF)
            if (features.size > 0) {
                val infoLines = mutableListOf<String>()
                val holeIds = mutableListOf<String>()
                for (holeLayerId in holeLayerIds) {
                    val features2 =
                        mapboxMap.queryRenderedFeatures(niseRectF, holeLayerId)
                    features2.forEach { feature ->
                        if (feature.hasProperty("fid")) {
                            feature.getProperty("fid").asString.let { id ->
                                holeIds.add(id)
                            }
                        }
                    }
                }
                features.forEach { feature ->
                    if (feature.hasProperty("at") && feature.hasProperty("fid")) {
                        // at holds a JSON array of [key, value] pairs; each becomes "key: value"
                        // on its own line, except the レイヤ key, whose value is written alone.
                        // Example: [["depth","5"],["レイヤ","B"]] gives "depth: 5" and "B".
                        val ats = JSONArray(feature.getProperty("at").asString)
                        if (!holeIds.contains(feature.getProperty("fid").asString)) {
                            val sb = StringBuilder()
                            for (i in 0 until ats.length()) {
                                val at = ats.getJSONArray(i)
                                if (at != null && at.length() >= 2) {
                                    val key: String = at.getString(0)
                                    val value = at.getString(1)
                                    if (key != "レイヤ")
                                        sb.append("${key}: ")
                                    sb.append("${value}\n")
                                }
                            }
                            infoLines.add(sb.toString())
                        }
                    }
                }
                if (infoLines.isNotEmpty())
                    // distinct drops identical text blocks before they reach the listener.
                    listener.onGetPointInquiry(infoLines.distinct())
            }
            return true
        }

        // All four selections are cleared first, so choosing one kind closes the other popups
        // through their observers, and a tap on empty map leaves nothing selected.
        clearSelectedSpot()

        // my spot
        val mySpotFeatures = mapboxMap.queryRenderedFeatures(pointF, LAYER_MY_SPOT.layerId)
        if (mySpotFeatures.size > 0) {
            // The popup and camera move happen in the selectedMySpot observer once the view model
            // publishes the spot.
            viewModel.loadSelectedMySpot(
                mySpotFeatures[0].getNumberProperty("spot_id")!!
                    .toInt()
            )
            return true
        }

        // plans
        for ((_, layer) in LAYER_PLAN_LINES) {
            // Plan layers are checked in map order, so on overlapping lines the first matching
            // line type wins.
            val planFeatures = mapboxMap.queryRenderedFeatures(rectF, layer.layerId)
            if (planFeatures.size > 0) {
                viewModel.loadSelectedPlan(
                    planFeatures[0].getNumberProperty("plan_id")!!
                        .toInt()
                )
                return true
            }
        }

        // records
        for ((_, layer) in LAYER_RECORD_LINES) {
            val recordFeatures = mapboxMap.queryRenderedFeatures(rectF, layer.layerId)
            if (recordFeatures.size > 0) {
                viewModel.loadSelectedRecord(
                    recordFeatures[0].getNumberProperty("record_id")!!
                        .toInt()
                )
                return true
            }
        }

        // spots
        val symbolSpotFeatures = mapboxMap.queryRenderedFeatures(pointF, LAYER_SPOT_SYMBOL.layerId)
        if (symbolSpotFeatures.size > 0) {
            viewModel.loadSelectedSpot(
                symbolSpotFeatures[0].getNumberProperty("spot_id")!!
                    .toInt()
            )
            return true
        }

        // spot layers
        for (layerId in spotLayerIds) {
            // A chart spot feature becomes a temporary Spot with id -1 and the genre from its
            // category number; an unknown category ends the search over spot layers (break), and
            // the tap goes on to the AIS and tide checks.
            val spotFeatures = mapboxMap.queryRenderedFeatures(pointF, layerId)
            if (spotFeatures.size > 0) {
                val feature = spotFeatures[0]
                val point = feature.geometry() as Point
                val spotGenre =
                    if (MyEnvironment.isNps()) {
                        SpotGenre.fromCategory(feature.getNumberProperty("分類番号").toInt())
                            ?: break
                    } else {
                        SpotGenre.fromCategory(feature.getNumberProperty("category").toInt())
                            ?: break
                    }
                val spot = Spot(
                    -1,
                    name = feature.getStringProperty(if (MyEnvironment.isNps()) "名称" else "name"),
                    latitude = point.latitude(),
                    longitude = point.longitude(),
                    genreId = spotGenre.value,
                    iconName = null,
                    fileName = feature.getStringProperty("Sガイドページ")
                )
                viewModel.loadSelectedSpot(spot)
                return true
            }
        }

        // ais
        if (MyEnvironment.enableAis) {
            // Only this one fixed layer id is hit-tested for ships.
            for (layerId in listOf("#d#shipfinder#hull")) {
                val aisFeatures = mapboxMap.queryRenderedFeatures(pointF, layerId)
                if (aisFeatures.size > 0) {
                    Log.d(MyMapManager::class.java.simpleName, "ais clicked.")

                    // The camera moves only when setAisInfoView filled the popup and returned a
                    // position.
                    setAisInfoView(aisFeatures[0])?.let { latLng ->
                        moveCameraToAis(latLng)
                    }

                    return true
                }
            }
        }

        // tides
        for (layerId in tideLayerIds) {
            val tideFeatures = mapboxMap.queryRenderedFeatures(pointF, layerId)
            if (tideFeatures.size > 0) {
                val point = tideFeatures[0].geometry() as Point
                listener.onTideSelect(LatLng(point.latitude(), point.longitude()))
                return true
            }
        }

        // Reached when nothing was hit: popups close, and false leaves the tap unconsumed for
        // other map click listeners.
        hideMarkerViews()

        return false
    }

    /**
     * Forwards long presses unless a symbol is being dragged or plan mode is on, always closes the
     * my-spot popup, and always consumes the event.
     */
    override fun onMapLongClick(point: LatLng): Boolean {
        if (!_symbolDragging && !_planMode)
            listener.onMapLongClick(point)
        hideMySpotInfoMarkerView()
        return true
    }

    /**
     * latlng of current location
     */
    fun currentLocationLatLng(): LatLng {
        // Falls back to the camera target when location is off or unknown, so distances and ruler
        // starts are then measured from the map centre.
        val location =
            if (locationEnabled())
                mapboxMap.locationComponent.lastKnownLocation
            else null
        return if (location == null) mapboxMap.cameraPosition.target!!
        else LatLng(location.latitude, location.longitude)

    }

    fun currentLocation(): Location? =
        if (locationEnabled()) mapboxMap.locationComponent.lastKnownLocation else null

    /**
     * marker を隠す
     */
    private fun hideMarkerViews() {
        Log.d(MyMapManager::class.java.simpleName, "TODO hide marker")
        hideAisInfoMarkerView()
        hideMySpotInfoMarkerView()
        hidePlanInfoMarkerView()
        hideRecordInfoMarkerView()
        hideSpotInfoMarkerView()
    }

    /**
     * Each null load makes the matching observer hide its popup; the cast selects the
     * loadSelectedSpot overload taking a Spot, since an Int overload is also called in onMapClick.
     */
    private fun clearSelectedSpot() {
        viewModel.loadSelectedMySpot(null)
        viewModel.loadSelectedPlan(null)
        viewModel.loadSelectedRecord(null)
        viewModel.loadSelectedSpot(null as Spot?)
    }

    /**
     * Hides every popup, animates to the spot, then shows the my-spot popup after a fixed 500 ms
     * whether or not the animation has finished; setMySpotInfoView has already placed the marker.
     */
    fun moveCameraToMySpot(mySpot: MySpot) {
        hideMarkerViews()

        val cameraPosition = CameraPosition.Builder()
            .target(mySpot.latLng())
            .build()
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        handler.postDelayed({
            showMySpotInfoMarkerView()
        }, 500)
    }

    fun moveCameraToCurrentLocation() {
        val cameraPosition = CameraPosition.Builder()
            .target(currentLocationLatLng())
            .build()
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

	fun moveCameraTo(latLng: LatLng) {
		val cp = CameraPosition.Builder()
			.target(latLng)
			.build()
		mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp))
	}

	private fun showMySpotInfoMarkerView() {
		mySpotInfoView.visibility = View.VISIBLE
	}

	fun hideMySpotInfoMarkerView() {
		mySpotInfoView.visibility = View.GONE
	}

	/**
	 * The AIS show and hide check enableAis because _aisInfoView is lateinit and only inflated in
	 * that case; reading it uninitialized throws UninitializedPropertyAccessException.
	 */
	private fun showAisInfoMarkerView() {
		if (MyEnvironment.enableAis) {
			_aisInfoView.visibility = View.VISIBLE
		}
	}

	private fun hideAisInfoMarkerView() {
		if (MyEnvironment.enableAis) {
			_aisInfoView.visibility = View.GONE
		}
	}

	private fun showPlanInfoMarkerView() {
		planInfoView.visibility = View.VISIBLE
	}

	private fun hidePlanInfoMarkerView() {
		planInfoView.visibility = View.GONE
	}

	private fun showRecordInfoMarkerView() {
		recordInfoView.visibility = View.VISIBLE
	}

	private fun hideRecordInfoMarkerView() {
		recordInfoView.visibility = View.GONE
	}

	private fun showSpotInfoMarkerView() {
		_spotInfoView.visibility = View.VISIBLE
	}

	private fun hideSpotInfoMarkerView() {
		_spotInfoView.visibility = View.GONE
	}

	/**
	 * Moves or creates the my-spot popup marker, fills its texts and binds all four buttons to
	 * this spot again; the listeners are replaced on each call, so they act on the latest
	 * selection. Distance comes from currentLocationLatLng, so without a fix it is measured from
	 * the map centre.
	 */
	private fun setMySpotInfoView(mySpot: MySpot?) {
		if (mySpot == null) {
			return
		}
		val latLng = mySpot.latLng()
		if (mySpotInfoMarkerView == null) {
			mySpotInfoMarkerView = MarkerView(latLng, mySpotInfoView)
			markerViewManager.addMarker(mySpotInfoMarkerView!!)
		} else {
			mySpotInfoMarkerView!!.setLatLng(latLng)
		}

		val current = currentLocationLatLng()
		val distance = MapLocation.distanceBetween(current, latLng)
		val location = LocationFormat.coordinateLocation(latLng)
		mySpotInfoView.findViewById<TextView>(R.id.nameText).text = mySpot.name
		mySpotInfoView.findViewById<TextView>(R.id.distanceText).text = UnitConvertor.distanceString(distance.distance)

		mySpotInfoView.findViewById<TextView>(R.id.latitudeText).text = location.first
		mySpotInfoView.findViewById<TextView>(R.id.longitudeText).text = location.second
		// The pattern comes from a string resource; SimpleDateFormat uses the default locale and
		// time zone.
		val sdf = SimpleDateFormat(activity.getString(R.string.datetime_at_format))
		mySpotInfoView.findViewById<TextView>(R.id.createdAtText).text = sdf.format(mySpot.createdAt)
		mySpotInfoView.findViewById<TextView>(R.id.memoText).text = if (mySpot.memo.isEmpty()) {
			activity.getString(R.string.mypoint_info_memo_empty)
		} else {
			mySpot.memo
		}

		//ナビゲーションボタンのみ10m以内ならメッセージ/したい
        mySpotInfoView.findViewById<FrameLayout>(R.id.navigationButton).setOnClickListener {
            // The distance is measured again when the button is pressed. Example: at 9.5 m the
            // short-distance dialog shows and navigation does not start; at 12 m it starts.
            val mapLocation = MapLocation.distanceBetween(currentLocationLatLng(), mySpot.latLng())
            if (mapLocation.distance < 10f) {
                showNavigationShortDistanceDialog()
            } else {
                // Selections are cleared before navigation starts, then the navigation line is
                // drawn for the new target and the listener gets its position.
                viewModel.clearSelectedSpot()
                _navigationStatus.setNavigation(mySpot)
                hideMarkerViews()
                updateNavigationLine()
                listener.onNavigationMySpot(_navigationStatus.navigationLatLng())
            }
		}

		mySpotInfoView.findViewById<FrameLayout>(R.id.rulerButton).setOnClickListener {
			// Replaces any ruler on screen with one from the current position to this spot.
			toggleRulerLayer(mySpot, RulerLayerToggle(this))
            hideMySpotInfoMarkerView()
		}

		mySpotInfoView.findViewById<FrameLayout>(R.id.shareButton).setOnClickListener {
			val intent = GpxUtil.myPointShareIntent(activity, mySpot)
			activity.startActivity(intent)
		}
		mySpotInfoView.findViewById<FrameLayout>(R.id.editButton).setOnClickListener {
			listener.onClickMyPointInfoEditButton(mySpot)
		}
	}

	/**
	 * Requires at least one point, because the popup is anchored at points[0]; the distance shown
	 * is the total along all points.
	 */
	private fun setPlanInfoView(plan: Plan?) {
		if (plan == null) {
			return
		}
		val latLng = LatLng(plan.points[0].latitude, plan.points[0].longitude)

		if (planInfoMarkerView == null) {
			planInfoMarkerView = MarkerView(latLng, planInfoView)
			markerViewManager.addMarker(planInfoMarkerView!!)
		} else {
			planInfoMarkerView!!.setLatLng(latLng)
		}

		val distance = MapLocation.totalDistance(plan.points)

		planInfoView.findViewById<TextView>(R.id.nameText).text = plan.name
		planInfoView.findViewById<TextView>(R.id.distanceText).text = UnitConvertor.distanceString(distance)

		val sdf = SimpleDateFormat(activity.getString(R.string.datetime_at_format))
		// A departure or arrival time that is not set shows the not-set string.
		planInfoView.findViewById<TextView>(R.id.departureAtText).text = if (plan.departureAt == null) {
			activity.getString(R.string.plan_info_notset)
		} else {
			sdf.format(plan.departureAt!!)
		}
		planInfoView.findViewById<TextView>(R.id.arrivalAtText).text = if (plan.arrivalAt == null) {
			activity.getString(R.string.plan_info_notset)
		} else {
			sdf.format(plan.arrivalAt!!)
		}
		planInfoView.findViewById<TextView>(R.id.memoText).text = if (plan.memo.isEmpty()) {
			activity.getString(R.string.plan_info_memo_empty)
		} else {
			plan.memo
		}

		// Plan navigation starts without the 10 m check used for spots; the listener also gets
		// whether previous and next points exist.
		planInfoView.findViewById<FrameLayout>(R.id.navigationButton).setOnClickListener {
			viewModel.clearSelectedSpot()
			_navigationStatus.setNavigation(plan)
			hideMarkerViews()
			updateNavigationLine()
			listener.onNavigationPlan(_navigationStatus.navigationLatLng(), _navigationStatus.hasNextPrev())
		}

		planInfoView.findViewById<FrameLayout>(R.id.shareButton).setOnClickListener {
			val intent = GpxUtil.planShareIntent(activity, plan)
			activity.startActivity(intent)
		}
		planInfoView.findViewById<FrameLayout>(R.id.editButton).setOnClickListener {
			listener.onClickPlanInfoEditButton(plan)
		}
	}

	/**
	 * Records without a standard point get no popup; otherwise the popup is anchored at that
	 * point.
	 */
	private fun setRecordInfoView(record: Record?) {
		if (record == null || record.standardPoint == null) {
			return
		}
		val standardPoint: RecordPoint? = record.standardPoint
		val point = standardPoint?.point!!
		val latLng = LatLng(point.latitude, point.longitude)
		if (recordInfoMarkerView == null) {
			recordInfoMarkerView = MarkerView(latLng, recordInfoView)
			markerViewManager.addMarker(recordInfoMarkerView!!)
		} else {
			recordInfoMarkerView!!.setLatLng(latLng)
		}

		recordInfoView.findViewById<TextView>(R.id.nameText).text = record.name
		recordInfoView.findViewById<TextView>(R.id.distanceText).text = UnitConvertor.distanceString(record.distance)

		val sdf = SimpleDateFormat(activity.getString(R.string.datetime_at_format))
		// An endAt of 0 ms shows dashes in place of the end time.
		recordInfoView.findViewById<TextView>(R.id.periodText).text = sdf.format(record.startAt) + "\n" + if (record.endAt.time == 0L) {
			"-----"
		} else {
			sdf.format(record.endAt)
		}
		recordInfoView.findViewById<TextView>(R.id.memoText).text = if (record.memo.isEmpty()) {
			activity.getString(R.string.record_info_memo_empty)
		} else {
			record.memo
		}

		recordInfoView.findViewById<FrameLayout>(R.id.shareButton).setOnClickListener {
			// Build the share file off the main thread, then start the share on the main thread
			GlobalScope.launch {
				val intent = GpxUtil.recordShareIntent(activity, record)
				withContext(Dispatchers.Main) {
					activity.startActivity(intent)
				}
			}
		}

		recordInfoView.findViewById<FrameLayout>(R.id.editButton).setOnClickListener {
			listener.onClickRecordInfoEditButton(record)
		}
	}

	/**
	 * Same pattern as setMySpotInfoView: move or create the marker, fill name and distance, and
	 * bind the buttons again to this spot.
	 */
	private fun setSpotInfoView(spot: Spot?) {
		if (spot == null) {
			return
		}
		val latLng = spot.latLng
		if (_spotInfoMarkerView == null) {
			_spotInfoMarkerView = MarkerView(latLng, _spotInfoView)
			markerViewManager.addMarker(_spotInfoMarkerView!!)
		} else {
			_spotInfoMarkerView!!.setLatLng(latLng)
		}

		val current = currentLocationLatLng()
		val distance = MapLocation.distanceBetween(current, latLng)
		_spotInfoView.findViewById<TextView>(R.id.nameText).text = spot.name
		_spotInfoView.findViewById<TextView>(R.id.distanceText).text = UnitConvertor.distanceString(distance.distance)

		//ナビゲーションボタンのみ10m以内ならメッセージ/したい
        _spotInfoView.findViewById<FrameLayout>(R.id.navigationButton).setOnClickListener {
            val mapLocation = MapLocation.distanceBetween(currentLocationLatLng(), spot.latLng)
            if (mapLocation.distance < 10f) {
                showNavigationShortDistanceDialog()
            } else {
                viewModel.clearSelectedSpot()
                _navigationStatus.setNavigation(spot)
                hideMarkerViews()
                updateNavigationLine()
                listener.onNavigationSpot(_navigationStatus.navigationLatLng())
            }

		}

		// The S guide button shows only for spots with a file name in the NPS environment; chart
		// spots take that name from the Sガイドページ attribute in onMapClick.
		_spotInfoView.findViewById<FrameLayout>(R.id.sGuideButton).visibility = if (spot.fileName != null && MyEnvironment.isNps()) {
			View.VISIBLE
		} else {
			View.GONE
		}
		_spotInfoView.findViewById<FrameLayout>(R.id.sGuideButton).setOnClickListener {
			if (spot.fileName != null) {
				listener.onClickSGuide(spot.fileName!!)
			}
		}
	}

	/**
	 * Stops engine callbacks and releases the marker views and annotation managers; the managers
	 * are skipped if no style ever loaded. Platform GPS updates are stopped by onPause, not here.
	 */
	fun onDestroy() {
		_locationEngine?.removeLocationUpdates(this)
		_locationEngine = null
		markerViewManager.onDestroy()
		if (::_symbolManager.isInitialized) {
			_symbolManager.onDestroy()
		}
		if (::_lineManager.isInitialized) {
			_lineManager.onDestroy()
		}
	}

    /**
     * Applies preference-driven state again: resets bearing or tilt to 0 when its gesture setting
     * changes, applies layer visibility, reloads every source while keeping open popups selected,
     * and redraws the AIS popup, centre line, ruler bubbles and plan bubbles.
     */
    fun refresh() {
        if (mapboxMap.uiSettings.isRotateGesturesEnabled != PreferenceHelper.rotateMap) {
            // The setting is compared before it is assigned, so the reset only happens on a
            // change; example: turning rotation off while the map is turned brings it back to
            // north-up.
            mapboxMap.setCameraPosition(CameraPosition.Builder().bearing(0.0).build())
        }
        mapboxMap.uiSettings.isRotateGesturesEnabled = PreferenceHelper.rotateMap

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

    /**
     * Same pattern as the other camera moves: hide popups, animate, and show the AIS popup after
     * 500 ms.
     */
    fun moveCameraToAis(latLng: LatLng) {
        if (!MyEnvironment.enableAis) {
            return
        }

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
     * Fills the ship popup from a feature's properties and returns its position, or null when AIS
     * is off or there is no feature. Defaults to the last tapped ship, which refresh uses to
     * redraw it. Numeric fields are decoded with fixed scales and shown as dashes when missing or
     * outside the accepted range.
     */
    private fun setAisInfoView(feature: Feature? = _lastAisFeature): LatLng? {
        if (!MyEnvironment.enableAis) {
            return null
        }

        if (feature == null) return null
        _lastAisFeature = feature
        // Coordinates are integers scaled by one million: 35123456 becomes 35.123456.
        val latLng = LatLng(
            feature.getNumberProperty("lat").toDouble() / 1000000.0,
            feature.getNumberProperty("lon").toDouble() / 1000000.0
        )
        if (_aisInfoMarkerView == null) {
            _aisInfoMarkerView = MarkerView(latLng, _aisInfoView, 30)
            markerViewManager.addMarker(_aisInfoMarkerView!!)
        } else {
            _aisInfoMarkerView!!.setLatLng(latLng)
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
                // 0 and Int.MAX_VALUE are both shown as no IMO number.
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
                // Length is in tenths, with integer division: 1234 shows 123M; 10220 and above, or
                // 0 and below, show dashes.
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
                // Width uses the same tenths scale, accepted up to 1260 inclusive.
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
                // Heading is in hundredths of a degree: 9050 shows 90.5°; accepted range 0 to
                // 35900.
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
                // Course uses the same scale with an upper bound of 35990.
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
                // Speed is in thousandths before speedString: 12500 is passed as 12.5.
                if (d in 0..52576) {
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
                // lasttime is in seconds and is multiplied by 1000 for Date; it is formatted in
                // the device time zone.
                val d = feature.getNumberProperty("lasttime").toLong() * 1000
                dateFormat.format(Date(d))
            } else {
                "-----"
            }

        return latLng
    }

    /**
     * Rebuilds the shipfinder source from a JSON array of ship objects, copying every key into a
     * feature property (integers as numbers, everything else as strings). A ship is dropped when
     * its MMSI equals the hidden MMSI preference, is not 9 characters long, or matches the
     * excluded pattern. Null or empty data clears the source; if the style has no shipfinder
     * source nothing happens.
     */
    fun updateAis(data: JSONArray?) {
        if (!MyEnvironment.enableAis) {
            return
        }

        mapboxMap.getStyle { style ->
            (style.getSourceAs<GeoJsonSource>("shipfinder"))?.let { source ->
                val features: MutableList<Feature> = mutableListOf()

                val length = data?.length() ?: 0
                if (length > 0) {
                    var i = 0
                    do {
                        // The length > 0 check above ensures at least one element for the
                        // do-while; i runs from 0 to length - 1.
                        val next = i++
                        val jSONObject = data!!.getJSONObject(next)
                        val lng = jSONObject.getDouble("lon") / 1000000.0
                        val lat = jSONObject.getDouble("lat") / 1000000.0
                        val point = Point.fromLngLat(lng, lat)
                        val feature = Feature.fromGeometry(point)

                        var exclude = false
                        val iterator = jSONObject.keys()
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            val valueStr = jSONObject.getString(key)
                            // Example: "123" becomes the number 123, while "12.5" stays a string
                            // because toIntOrNull fails on decimals.
                            val valueInt = valueStr.toIntOrNull()
                            if (key == "mmsi") Log.d(
                                MyMapManager::class.java.simpleName,
                                "mmsi: $valueStr"
                            )
                            if (key == "mmsi") {
                                if (valueStr == PreferenceHelper.hiddenMMSI) {
                                    Log.d(
                                        MyMapManager::class.java.simpleName,
                                        "exclude mmsi: $valueStr"
                                    )
                                    exclude = true
                                    // continue skips only the mmsi property, and the other keys
                                    // are still copied; exclude then drops the whole feature.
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

    /**
     * Enters or leaves plan editing: resets the edited flag, keeps the plan being edited (null for
     * a new plan or when leaving), reloads plans, clears the plan selection and popups, then
     * applies the mode to the style. _planMode and _editTargetPlan are set before loadPlans, so
     * setPlanSource hides or restores the edited plan's stored line.
     */
    fun setPlanMode(planMode: Boolean, plan: Plan? = null) {
        _planMode = planMode
        _planEditted = false

        _editTargetPlan = if (planMode) plan else null

        viewModel.loadPlans()
        viewModel.loadSelectedPlan(null)

        hideMarkerViews()

        mapboxMap.getStyle { style ->
            applyPlanMode(this, plan, style)
        }
    }

    // プラン編集保存
    fun planCanSave(): Boolean {
        // Needs plan mode, at least one edit, and at least two pins: 1 < size means a route of a
        // single point cannot be saved.
        return _planMode && _planEditted && 1 < _planEditMarkerSymbol.size
    }
    // プラン編集中か
    fun planEditMode(): Boolean {
        // True only while an existing plan is being edited, not for a new one.
        return _editTargetPlan != null
    }
    // 変更があるか
    fun planEditted(): Boolean {
        return _planEditted
    }
    // プランの保存
    // name が空の場合は日付から名前を生成
    fun savePlan(name: String? = null, savedListener: () -> Unit = NoOpAction) {
        // Does nothing unless planCanSave holds. The database write runs in GlobalScope; the view
        // model then reloads plans and savedListener runs on the main thread. A new plan takes its
        // points before the launch and gets the given name, or a name formatted from its creation
        // time when name is null or empty; an edited plan keeps its id and name, and its points
        // are read from the pins inside the coroutine.
        if (!_planMode) {
            return
        }
        if (!planCanSave()) {
            return
        }
        val plan = Plan(points = _planEditMarkerSymbol.map { s -> s.latLng })
        GlobalScope.launch {
            if (_editTargetPlan == null) {
                // 新規作成
                if (name.isNullOrEmpty()) {
                    // 名前なし: 日付から名前を生成
                    plan.name = SimpleDateFormat(activity.getString(R.string.default_plan_title_format)).format(plan.createdAt)
                } else {
                    plan.name = name
                }
                MyDatabase.db.planDao().insert(plan)
            } else {
                // 編集上書き: IDを維持したまま更新
                _editTargetPlan!!.points = _planEditMarkerSymbol.map { s -> s.latLng }
                MyDatabase.db.planDao().update(_editTargetPlan!!)
            }

            viewModel.loadPlans()

            // UI スレッドに戻ってコールバック処理
            withContext(Dispatchers.Main) {
                savedListener.runSavedListener()
            }
        }
    }
    // プラン編集ライン
    internal fun setPlanEditLineSource() {
        // Writes one two-point LineString per pair of neighbouring pins, tagged with the index of
        // its first pin. Example: pins 0, 1 and 2 give segments with point_index 0 and 1; a single
        // pin gives no segment.
        mapboxMap.getStyle { style ->
            val features = mutableListOf<Feature>()
            for (i in 1 until _planEditMarkerSymbol.size) {
                val fromP = _planEditMarkerSymbol[i - 1].latLng
                val toP   = _planEditMarkerSymbol[i].latLng
                val feature = Feature.fromGeometry(
                    LineString.fromLngLats(
                        listOf(
                            Point.fromLngLat(fromP.longitude, fromP.latitude),
                            Point.fromLngLat(toP.longitude, toP.latitude)
                        )
                    )
                ).also {
                    it.addNumberProperty("point_index", i - 1)
                }
                features.add(feature)
            }
            val featureCollection = FeatureCollection.fromFeatures(features)
            val sourceLay = LAYER_EDIT_PLAN_LINE
            val source = style.getSourceAs<GeoJsonSource>(sourceLay.sourceId)
            if (source == null) {
                style.addSource(
                    GeoJsonSource(sourceLay.sourceId, featureCollection)
                )
            } else {
                source.setGeoJson(featureCollection)
            }
        }
    }

    // カメラ中心位置にポイントを追加
    fun addPlanEditPointCameraPosition() {
        // 画面中央付近に描画された線を検索
        val point = mapboxMap.projection.toScreenLocation(mapboxMap.cameraPosition.target);
        // Same rule as a plan-mode tap, using the screen point of the camera target: a segment
        // within 30 px gets the new point inserted after its start, otherwise the point is
        // appended.
        val rectF = RectF(
            point.x - 30, point.y - 30, point.x + 30, point.y + 30
        )
        val touchedFeatures: List<Feature> = mapboxMap.queryRenderedFeatures(rectF, LAYER_EDIT_PLAN_LINE.layerId)
        val pointIndex = if (touchedFeatures.size > 0) {
            // 線にタッチしている場合選択中のセグメントに紐づく値を返す
            touchedFeatures[0].getNumberProperty("point_index").toInt()
        } else {
            // 末尾に追加
            null
        }
        addPlanEditPoint(mapboxMap.cameraPosition.target, pointIndex)
    }

    // ポイントを追加
    // 引数に index を取った場合 index番目のポイントの次に挿入 (ポイント間をタップで直接追加など)
    private fun addPlanEditPoint(latLng: LatLng, index: Int? = null) {
        // index is a segment index from point_index, so inserting at index + 1 places the new pin
        // between that segment's two ends; without an index it goes last. The segment and bubble
        // sources are then rebuilt from the pin list.
        _planEditted = true
        // 追加
        val symbol = _symbolManager.create(SymbolOptions()
            .withIconImage("pin-red")
            .withLatLng(latLng)
            .withIconOffset(arrayOf(0.0f, -11.0f))
            .withDraggable(true)
        )
        if (index == null) {
            _planEditMarkerSymbol.add(symbol)
        } else {
            _planEditMarkerSymbol.add(index + 1, symbol)
        }
        // ライン用データ更新
        setPlanEditLineSource()
        // ポイント情報用データの更新
        mapboxMap.getStyle { style ->
            updatePlanInfo(style)
        }
    }

    // ポイントを削除
    fun deletePlanEditPoint(index: Int) {
        // An index out of range (index >= size) is ignored without marking an edit. Example: with
        // 3 pins, index 3 returns here and index 2 removes the last pin.
        if (_planEditMarkerSymbol.size < index + 1) {
            return
        }
        _planEditted = true
        // 削除
        val symbol = _planEditMarkerSymbol[index]
        _symbolManager.delete(symbol)
        // メモリ上から削除
        _planEditMarkerSymbol.removeAt(index)
        // ライン用データ更新
        setPlanEditLineSource()
        // ポイント情報用データの更新
        mapboxMap.getStyle { style ->
            updatePlanInfo(style)
        }
    }

    // プラン管理ポイント情報更新
    private fun updatePlanInfo(style: Style, latLngList: List<LatLng>? = null) {
        // Generates bubble images for the given points (or the current pins), keeps their ids for
        // removal when plan mode ends, and writes the info source with image and point_index per
        // point; the delete-icon layer reads the same source. Ends by reporting distance, edited
        // flag and save state.
        val lls = latLngList ?: _planEditMarkerSymbol.map { s -> s.latLng }
        val icons = SymbolGenerator.generateBubbleSymbolImage(activity, "plan-bubble-%d", lls)
        style.addImages(icons)

        _planImageIds.clear()
        _planImageIds.addAll(icons.keys.toList())

        val features = arrayListOf<Feature>()
        lls.forEachIndexed { i, l ->
            features.add(
                Feature.fromGeometry(
                    Point.fromLngLat(l.longitude, l.latitude)
                ).also {
                    it.addStringProperty("image", icons.keys.toList()[i])
                    it.addNumberProperty("point_index", i)
                }
            )
        }
        val featureCollection = FeatureCollection.fromFeatures(features)
        val sourceLay = LAYER_EDIT_PLAN_INFO
        val source = style.getSourceAs<GeoJsonSource>(sourceLay.sourceId)
        if (source == null) {
            style.addSource(
                GeoJsonSource(sourceLay.sourceId, featureCollection)
            )
        } else {
            source.setGeoJson(featureCollection)
        }
        listener.onUpdatePlanPoint(planDistance(), _planEditted, planCanSave())
    }

    // ポイントの位置が変わった時の吹き出し情報更新
    internal fun updatePlanInfoBubbleLayout(style: Style, symbolIndex: Int) {
        // Lighter update after a single pin moves: returns if the info source does not exist yet,
        // adds only the images SymbolGenerator returns for the moved pin and its neighbours, and
        // rebuilds every feature with an image id formatted from its index, relying on
        // updatePlanInfo having made images for all indexes.
        val source = style.getSourceAs<GeoJsonSource>(LAYER_EDIT_PLAN_INFO.sourceId) ?: return
        // 前後のデータを参照し吹き出しを更新
        val currentLL = _planEditMarkerSymbol[symbolIndex].latLng
        val resultMap = SymbolGenerator.generateBubbleSymbolImageFrontAndBehind(activity,
            "plan-bubble-%d",
            symbolIndex,
            currentLL,
            if (symbolIndex == 0) null else _planEditMarkerSymbol[symbolIndex - 1].latLng,
            if (symbolIndex + 1 <= _planEditMarkerSymbol.size - 1) _planEditMarkerSymbol[symbolIndex + 1].latLng else null
        )
        if (0 != resultMap.size) {
            style.addImages(resultMap)
        }

        // ソースの更新
        val features = arrayListOf<Feature>()
        _planEditMarkerSymbol.forEachIndexed { i, l ->
            features.add(
                Feature.fromGeometry(
                    Point.fromLngLat(l.latLng.longitude, l.latLng.latitude)
                ).also {
                    // 各ポイントに吹き出し画像を設定
                    it.addStringProperty("image", String.format("plan-bubble-%d", i))
                    it.addNumberProperty("point_index", i)
                }
            )
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features))

        listener.onUpdatePlanPoint(planDistance(), _planEditted, planCanSave())
    }

    // プランの距離を取得
    fun planDistance(): Float {
        // Total distance along the pins in their list order, as computed by
        // MapLocation.totalDistance.
        return MapLocation.totalDistance(_planEditMarkerSymbol.map { s -> s.latLng })
    }

    /**
     * Animates to the first point; in plan mode the popup is not shown.
     */
    fun moveCameraToPlan(plan: Plan) {
        hideMarkerViews()

        val position = CameraPosition.Builder()
                .target(LatLng(plan.points[0].latitude, plan.points[0].longitude))
                .build()

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))

        if(!_planMode) {
            handler.postDelayed({ showPlanInfoMarkerView() }, 500)
        }
    }

    /**
     * Applying visibility again hides the weather and tidal layers while inquiry mode is on and
     * restores them after.
     */
    fun setPointInquiryMode(pointInquiryMode: Boolean) {
        _pointInquiryMode = pointInquiryMode

        toggleLayer()
    }

    /**
     * Switches the live recording overlay. Inside the style callback and under the lock, the line
     * state is reset and its source removed when recording stops or the id changes; the layer is
     * then styled while recording and hidden otherwise. Last, the source for the current id, if
     * any, is loaded.
     */
    fun updateRecording(recording: Boolean, recordingId: Int? = null) {
        // 記録した情報でレイヤーを更新するため、先にソースに反映させる
        if(!recording && _recording) {
            reloadRecordSource()
        }

        mapboxMap.getStyle { style ->
            _recordingLock.withLock {
                _recording = recording

                // Example: recording with id 4 and then id 5 clears the points of 4; a second call
                // with id 5 keeps them.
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
                    RecordingLineStyleUpdater(lineLayer, this@MyMapManager).update()
                }
            }
            else {
                lineLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
            }
        }

        // Runs at once on the caller's thread, while the style block above may run later; with
        // recordingId null no source is loaded.
        _recordingLock.withLock {
            _recordingId?.let {
                setCurrentRecordingLineSource(it)
            }
        }
    }

    /**
     * Loading runs on the Default dispatcher; loadRecordingLineSource gets the style captured
     * here.
     */
    private fun setCurrentRecordingLineSource(recordingId: Int) {
        mapboxMap.getStyle { style ->
            CoroutineScope(Dispatchers.Default).launch {
                loadRecordingLineSource(recordingId, style)
            }
        }
    }

    /**
     * Record sources are built off the main thread by RecordSourceRunner with this manager and
     * style.
     */
    private fun setRecordSource(recordList: List<Record>) {
        mapboxMap.getStyle { style ->
            CoroutineScope(Dispatchers.Default).launch {
                RecordSourceRunner(recordList, this@MyMapManager, style).update()
            }
        }
    }

    /**
     * Same reselect rule as the other reloads: an explicit id, else the current selection while
     * the record popup is visible, else none.
     */
    fun reloadRecordSource(recordId: Int? = null) {
        viewModel.loadRecords()

        var selectedId = recordId
        if(selectedId == null && recordInfoView.visibility == View.VISIBLE) {
            selectedId = viewModel.selectedRecord.value?.id
        }

        viewModel.loadSelectedRecord(selectedId)
    }

    /**
     * Records without a standard point are not moved to; otherwise the record popup shows 500 ms
     * after the animation starts.
     */
    fun moveCameraToRecord(record: Record) {
        if(record.standardPoint == null) return

        hideMarkerViews()

        val position = CameraPosition.Builder()
                .target(LatLng(record.standardPoint!!.point.latitude, record.standardPoint!!.point.longitude))
                .build()

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))

        handler.postDelayed({ showRecordInfoMarkerView() }, 500)
    }

    /**
     * Same pattern for spots, showing the spot popup after 500 ms.
     */
    fun moveCameraToSpot(spot: Spot) {
        hideMarkerViews()

        val position = CameraPosition.Builder()
                .target(spot.latLng)
                .build()

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))

        handler.postDelayed({ showSpotInfoMarkerView() }, 500)
    }

    /**
     * For each tidal layer, switches icon, rotation and label to one time slot by reading the
     * properties named "speed-" and "angle-" followed by the given string. The icon steps with
     * speed at 0.5, 1, 1.5 and 2. Example: a speed of 1.2 picks arrow-daytime-2 and the label
     * reads "1.2 knot".
     */
    fun updateTidalTime(dateTimeString: String) {
        mapboxMap.getStyle { style ->
            style.layers.forEach {
                val category = it.id.split("#")
                    .map { c -> c.trim() }
                    .filter { c -> c.isNotEmpty() }

                // The cast below requires every layer tagged tidal to be a SymbolLayer.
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

    /**
     * The time is inserted into the tile URL template; {z}/{x}/{y} are filled by the map for each
     * tile.
     */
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
        // Replaces a weather raster layer and its source for a new time: keeps the old layer's
        // visibility, removes both, adds the new layer under the weather anchor layer with a TMS
        // raster source of 256 px tiles, then sets visibility from the layer settings. That last
        // step ignores point inquiry mode, unlike applyLayerVisibility.
        mapboxMap.getStyle {
            var visible: PropertyValue<String>? = null
            it.getLayerAs<RasterLayer>(myLayer.layerId)?.let { rasterLayer ->
                visible = rasterLayer.visibility

                // Layerを削除
                it.removeLayer(rasterLayer)
                // Sourceを削除
                it.getSourceAs<RasterSource>(rasterLayer.sourceId)?.let { oldSource ->
                    it.removeSource(oldSource)
                }
            }

            // Appending the current time in milliseconds gives each new source an id different
            // from the one just removed.
            val sourceId = "${myLayer.sourceId}${Date().time}"
            Log.d(MyMapManager::class.simpleName, "source $sourceId")
            val layer = RasterLayer(myLayer.layerId, sourceId)
            visible?.let { layer.setProperties(it) }
            // #weather (D_weather) レイヤーの下に追加
            it.addLayerBelow(
                layer,
                if(MyEnvironment.isNps()) { "#weather" } else { "D_weather" }
            )

            Log.d(MyMapManager::class.simpleName, "url $url")
            val tileSet = TileSet("tileset_${myLayer.layerId}", url)
            // TMS counts tile rows from the south, so the map flips the y value when it requests
            // these tiles.
            tileSet.scheme = "tms"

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

    /**
     * Clears navigation, which empties the navigation line and plan symbols, and rebuilds the spot
     * source without the navigated spot.
     */
    fun navigationCancel() {
        _navigationStatus.clear()
        updateNavigationLine()
        setSpotSource()
    }

    fun navigationStatus(): NavigationStatus {
        return _navigationStatus
    }

    /**
     * Needs location permission. Draws at most one line, from the current position to the
     * navigation target, shrinking to a zero-length line at whichever end is known when the other
     * is missing; with both missing the source is left as it was. When not navigating the source
     * is emptied. The plan pins are updated first, so they follow the plan even on that early
     * return.
     */
    private fun updateNavigationLine() {
        if(!checkLocationPermission()) return

        mapboxMap.getStyle { style ->
            // ナビゲーション中のプランのシンボル
            setNavigationPlanSymbol(_navigationStatus.navigationingPlan(), style)

            // ライン
            val points = mutableListOf<Pair<LatLng, LatLng>>()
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
            if(source == null) {
                style.addSource(GeoJsonSource(LAYER_NAVIGATION_LINE.sourceId, collection))
            }
            else {
                source.setGeoJson(collection)
            }
        }
    }

    /**
     * Only spot and my-spot navigation stop on their own; plan navigation does not. Within 10 m of
     * the target the listener is told and a dialog is shown; this runs from onSuccess on each
     * engine fix.
     */
    private fun checkNavigationAutoStop() {
        if(!checkLocationPermission()) return

        if(_navigationStatus.navigationing()
            && (_navigationStatus.navigationingMySpot() != null
                    || _navigationStatus.navigationingSpot() != null)) {
            val target = _navigationStatus.navigationLatLng()
            if(target != null) {
                val distanceBetween = MapLocation.distanceBetween(currentLocationLatLng(), target)
                // 10m 以内で自動停止
                if(distanceBetween.distance < 10) {
                    listener.onNavigationAutoStop()
                    showNavigationAutoStopDialog()
                }
            }
        }
    }

    /**
     * Writes one pin per point of the navigated plan; a null plan writes an empty collection,
     * which removes the pins.
     */
    private fun setNavigationPlanSymbol(plan: Plan? = null, style: Style){

        var features = mutableListOf<Feature>()
        plan?.let {
            for(p in it.points) {
                val feature = Feature.fromGeometry(Point.fromLngLat(p.longitude, p.latitude))
                features.add(feature)
            }
        }

        val featureCollection = FeatureCollection.fromFeatures(features)
        val source: GeoJsonSource? = style.getSourceAs(LAYER_PLAN_NAVIGATION_SYMBOL.sourceId)
        if(source == null) style.addSource(GeoJsonSource(LAYER_PLAN_NAVIGATION_SYMBOL.sourceId, featureCollection))
        else source.setGeoJson(featureCollection)

    }


    /**
     * Moves the target one plan point back when prev is set and allowed, otherwise forward when
     * next is set and allowed, so prev wins when both are asked for; returns the new availability
     * pair for the buttons.
     */
    fun navigationPositionChange(prev: Boolean, next: Boolean = false): Pair<Boolean, Boolean> {
        val accessBool = _navigationStatus.hasNextPrev()

        if (accessBool.first && prev) {
            _navigationStatus.decrementPlanLatLng()
        } else if (accessBool.second && next) {
            _navigationStatus.incrementPlanLatLng()
        }

        updateNavigationLine()
        return _navigationStatus.hasNextPrev()
    }

    /**
     * テスト用メソッド(カメラアニメーション試験)
     */
    fun testZoom(){
        // Sets zoom 5, waits one second, sets zoom 18, waits, then restores the first zoom; each
        // Thread.sleep blocks the calling thread.
        val zoom = mapboxMap.cameraPosition.zoom
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .zoom(5.0)
            .build()
        Thread.sleep(1000L)
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .zoom(18.0)
            .build()
        Thread.sleep(1000L)
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .zoom(zoom)
            .build()
    }

    /**
     * Shown when navigation is asked for within 10 m of the target; the OK button does nothing
     * more.
     */
    fun showNavigationShortDistanceDialog(){
        val dialog = AlertDialog.Builder(activity)
            .setTitle("ナビゲーション")
            .setMessage("目的地が近くにあるため開始出来ません。離れてからご利用ください")
            .setPositiveButton(R.string.ok2) { dialog, which -> Unit }
            .setCancelable(false)

        dialog.show()
    }

    /**
     * Shown by checkNavigationAutoStop together with the listener's onNavigationAutoStop.
     */
    fun showNavigationAutoStopDialog(){
        val dialog = AlertDialog.Builder(activity)
            .setTitle("ナビゲーション")
            .setMessage("目的地周辺です。　案内を終了しました")
            .setPositiveButton(R.string.ok2) { dialog, which ->  }
            .setCancelable(false)

        dialog.show()
    }

    /**
     * These empty callbacks are required by the permission and platform location listener
     * interfaces; nothing happens on them.
     */
    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>?) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }
}
