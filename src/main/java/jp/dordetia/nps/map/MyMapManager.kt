package jp.dordetia.nps.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.Constants
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.mapscaleview.MapScaleView
import jp.dordetia.nps.viewmodel.MyMapViewModel

/**
 * The manager itself is registered as the permission, location-engine, map click, long-click and
 * platform location callback.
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
         * Filled with an integer, for example "ruler-bubble-3".
         */
        private const val RULER_BUBBLE_IMAGE_ID_FORMAT = "ruler-bubble-%d"

        /**
         * Filled with an integer, for example "plan-bubble-2".
         */
        private const val PLAN_BUBBLE_IMAGE_ID_FORMAT = "plan-bubble-%d"
        private const val LINE_WIDTH_PROPERTY_KEY = "line_width"
        private const val LINE_COLOR_PROPERTY_KEY = "line_color"
        private const val PLAN_ID_PROPERTY_KEY = "plan_id"
        private const val EDIT_PLAN_POINT_INDEX_PROPERTY_KEY = "point_index"

        private const val RECORD_ID_PROPERTY_KEY = "record_id"
        private const val RECORD_POINT_ID_PROPERTY_KEY = "record_point_id"

        private const val IMAGE_PROPERTY_KEY = "image"

        private const val SPOT_ID_PROPERTY_KEY = "spot_id"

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
         * Plan lines use one layer per LineType, so each line style is drawn on its own layer.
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
         * Record lines also use one layer per LineType and are public so code outside this class
         * can reach them.
         */
        val LAYER_RECORD_LINES = mapOf(
            LineType.NORMAL to MyLayer("record_line_normal"),
            LineType.DOTTED to MyLayer("record_line_dotted"),
            LineType.DASHED to MyLayer("record_line_dashed"),
            LineType.ONE_POINT_DASSHED to MyLayer("record_line_one_point_dasshed"),
            LineType.TWO_POINT_DASSHED to MyLayer("record_line_two_point_dashed")
        )

        val LAYER_CURRENT_RECORDING_LINE = MyLayer("current-recording-line")

        private const val MAX_ZOOM: Double = 18.0
        private const val MIN_ZOOM: Double = 5.0
        /**
         * This is the highest zoom allowed by the fallback block of the camera idle listener.
         * Compared with >, so 10.8 itself is allowed.
         */
        private const val NOT_SUBSCRIBED_MAX_ZOOM: Double = 10.8

        private const val DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L
        /**
         * 1000 ms × 5 = 5000 ms.
         */
        private const val DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5

        // Mapbox のカメラモード値 / 描画モード値
        const val TRACKING_CAMERA_MODE = 34
        const val RENDER_MODE = 8
    }

    interface MyMapManagerListener {
        fun onStyleSetted()
        fun onInfoChange(locationLatLng: Location, cameraLatLng: LatLng, distance: Distance)
        fun onMapLongClick(latLng: LatLng)
        fun onClickSGuide(sguideFileName: String)
        fun onClickMyPointInfoEditButton(mySpot: MySpot)
        fun onClickRecordInfoEditButton(record: Record)
        fun onClickPlanInfoEditButton(plan: Plan)
        fun onGetPointInquiry(pointInquiries: List<String>)
        fun onUpdateCameraZoom(zoom: Double)

        fun onChangeRulerLayer(on: Boolean)
        fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean)

        fun onNavigationAutoStop()
        fun onNavigationMySpot(latLng: LatLng)
        fun onNavigationSpot(latLng: LatLng)
        fun onNavigationPlan(latLng: LatLng, nextPrev: Pair<Boolean, Boolean>)

        fun onTideSelect(latLng: LatLng)
    }

    val activity: AppCompatActivity
    val listener: MyMapManagerListener
    val mapview: MapView
    val mapboxMap: MapboxMap
    internal val scaleView: MapScaleView
    private val onCameraTrackingChangeListener: OnCameraTrackingChangedListener

    private val viewModel: MyMapViewModel

    private val markerViewManager: MarkerViewManager

    private var mySpotInfoMarkerView: MarkerView? = null

    private var planInfoMarkerView: MarkerView? = null

    private var recordInfoMarkerView: MarkerView? = null

    private var _spotInfoMarkerView: MarkerView? = null
    private var _aisInfoMarkerView: MarkerView? = null

    lateinit var _lineManager: LineManager
    lateinit var _symbolManager: SymbolManager

    internal val _recordingCoordinates: MutableList<Point> = mutableListOf()

    private var mySpotInfoView: View
    private var planInfoView: View
    private var recordInfoView: View
    private var _spotInfoView: View
    private lateinit var _aisInfoView: View

    private var permissionsManager: PermissionsManager? = null

    /**
     * Posted work runs on the main (UI) thread, where map and view calls must be made.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var _lastAisFeature: Feature? = null
    private var _lastAisVisibility: String? = null

    private var _planMode: Boolean = false

    private var _centerLine: Line? = null

    internal var _rulerLine: Line? = null
    internal var _rulerMarkerSymbol: MutableList<Symbol> = mutableListOf()

    internal var _planEditMarkerSymbol: MutableList<Symbol> = mutableListOf()

    internal var _recording: Boolean = false
    internal var _recordingFeature: Feature? = null
    internal var _planEditted: Boolean = false
    /**
     * This is read once at construction. Later preference changes take effect only if the field is
     * reassigned.
     */
    internal var _voyageRecordAccuracy: Boolean = PreferenceHelper.voyageRecordAccuracy

    /**
     * Image ids for plan bubbles are kept so they can be found again by id later.
     */
    private var _planImageIds: MutableList<String> = mutableListOf()
    private val _spotImageIds: MutableList<String> = mutableListOf()

    private val tideLayerIds = mutableListOf<String>()
    private val spotLayerIds = mutableListOf<String>()
    private val holeLayerIds = mutableListOf<String>()

    private var _editTargetPlan: Plan? = null

    internal var _symbolDragging = false
    /**
     * This starts at construction time, not zero, so time measured since the last drag end starts
     * from when the manager was created.
     */
    internal var _symbolDragEndTimeMillis = System.currentTimeMillis()

    private var _pointInquiryMode = false

    private val _navigationStatus = NavigationStatus()

    internal var _recordingId: Int? = null
    internal val _recordingLock = ReentrantLock()

    /**
     * This maps a layer id to a pair of floats.
     */
    private val _layerSimbolSizeMap = mutableMapOf<String, Pair<Float, Float>>()

    var rulerVisible = false
        private set

    /**
     * The cast holds because LOCATION_SERVICE always returns a LocationManager.
     */
    private val _locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _getStyleLock = ReentrantLock()

    init {
        this.activity = activity
        this.listener = listener
        this.mapview = mapview
        this.mapboxMap = mapboxMap
        this.scaleView = scaleView
        this.onCameraTrackingChangeListener = onCameraTrackingChangeListener

        // The view model is scoped to the activity, so other screens of the same activity share
        // its LiveData.
        viewModel = ViewModelProviders.of(this.activity).get(MyMapViewModel::class.java)

        markerViewManager = MarkerViewManager(this.mapview, this.mapboxMap)

        // かぶせるViewを生成し、LayoutParamを設定
        mySpotInfoView = LayoutInflater.from(this.activity)
            .inflate(R.layout.myspot_info_bubble_layout, null)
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

        // Observers are bound to the activity lifecycle. Callbacks arrive only while it is started
        // and stop on destroy.
        this.viewModel.mySpots.observe(
            this.activity,
            Observer<List<MySpot>> { mySpotList ->
                setMySpotSource(mySpotList)
            })

        this.viewModel.selectedMySpot.observe(this.activity, Observer<MySpot> { mySpot ->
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

        this.viewModel.selectedPlan.observe(this.activity, Observer<Plan> { plan ->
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

        this.viewModel.selectedRecord.observe(this.activity, Observer<Record> { record ->
            if (record != null && record.visible) {
                setRecordInfoView(record)
                moveCameraToRecord(record)
            } else {
                hideRecordInfoMarkerView()
            }
        })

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

        // _aisInfoView is only initialised when AIS is enabled. Reading it with AIS off throws
        // UninitializedPropertyAccessException.
        if (MyEnvironment.enableAis) {
            _aisInfoView =
                LayoutInflater.from(this.activity).inflate(R.layout.ais_info_bubble_layout, null)
            _aisInfoView.layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
        }

        this.mapboxMap.uiSettings.isLogoEnabled = false
        this.mapboxMap.uiSettings.isAttributionEnabled = false
        // Rotate and tilt gestures follow the preferences as they stand at construction.
        this.mapboxMap.uiSettings.isRotateGesturesEnabled = PreferenceHelper.rotateMap
        this.mapboxMap.uiSettings.isTiltGesturesEnabled = PreferenceHelper.displaySkyView

        setMapStyle()

        // The zoom limits are set before the saved camera position is applied, so a stored zoom
        // outside 5 to 18 is held inside that range.
        this.mapboxMap.setMaxZoomPreference(MAX_ZOOM)
        this.mapboxMap.setMinZoomPreference(MIN_ZOOM)

        // 前回のカメラ位置を復元（未保存なら既定の位置）
        mapboxMap.setCameraPosition(CameraPosition.Builder()
            .target(PreferenceHelper.lastLatLng ?: LatLng(35.31248, 139.742325))
            .zoom(PreferenceHelper.lastZoom)
            .build())

        // カメラの移動範囲をタイル地図の範囲に制限
        val bounds = LatLngBounds.Builder()
            .include(Constants.TILE_MAP_MIN_LL)
            .include(Constants.TILE_MAP_MAX_LL)
            .build()
        // This bounds only the camera target, the map centre. The edges of the screen can still
        // show area beyond the tile range.
        this.mapboxMap.setLatLngBoundsForCameraTarget(bounds)

        // The scale bar follows every camera frame. A second move listener is added at the end of
        // init, and both run on each move.
        this.mapboxMap.addOnCameraMoveListener {
            scaleView.update(
                this.mapboxMap.cameraPosition.zoom.toFloat(),
                this.mapboxMap.cameraPosition.target.latitude
            )
        }
        // Idle fires once the camera stops, so the zoom listener and the subscription check run
        // once per gesture, not on every frame.
        this.mapboxMap.addOnCameraIdleListener {
            listener.onUpdateCameraZoom(this.mapboxMap.cameraPosition.zoom)

            // Zoom up to and including 10.8 is open to everyone. Above it,
            // Billing.subscribedExecute decides between the two blocks: the first only refreshes
            // the scale bar, and the second pulls the camera back to 10.8.
            if (this.mapboxMap.cameraPosition.zoom > NOT_SUBSCRIBED_MAX_ZOOM) {
                Billing.subscribedExecute(
                    {
                        scaleView.update(
                            this.mapboxMap.cameraPosition.zoom.toFloat(),
                            this.mapboxMap.cameraPosition.target.latitude
                        )
                    },
                    {
                        // Moving the camera here fires another idle event. The zoom is then
                        // exactly 10.8, which is not above the limit, so the else branch runs and
                        // the listener does not loop.
                        this.mapboxMap.moveCamera(CameraUpdateFactory.zoomTo(NOT_SUBSCRIBED_MAX_ZOOM))
                    },
                    false
                )
            } else {
                scaleView.update(
                    this.mapboxMap.cameraPosition.zoom.toFloat(),
                    this.mapboxMap.cameraPosition.target.latitude
                )
            }
        }


        // This is registered after the scale-bar listener above, so on each move it runs after the
        // scale bar has been updated.
        mapboxMap.addOnCameraMoveListener {
            updateCameraMoveListener9()
        }
    }

}
