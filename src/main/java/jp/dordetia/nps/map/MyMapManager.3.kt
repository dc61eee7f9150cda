package jp.dordetia.nps.map

import android.location.Location
import android.location.LocationListener
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.utils.ColorUtils
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.viewmodel.MyMapViewModel

/**
 * Binds the map style, annotation managers and GeoJSON sources to the view model's spot, plan and
 * record data. It reports map events through MyMapManagerListener.
 */
class MyMapManager(
    val activity: AppCompatActivity,
    val listener: MyMapManagerListener,
    val mapview: MapView,
    val mapboxMap: MapboxMap,
    private val viewModel: MyMapViewModel,
    private val _navigationStatus: NavigationStatus,
    private val _layerSimbolSizeMap: MutableMap<String, Pair<Float, Float>>,
    private val _spotImageIds: MutableList<String>,
    private var _rulerMarkerSymbol: List<Symbol>,
    private var _editTargetPlan: Plan?,
    private var _centerLine: Line?,
    private var mySpotInfoView: View,
    private var planInfoView: View,
) : PermissionsListener, LocationEngineCallback<LocationEngineResult>,
    MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, LocationListener {

    lateinit var _lineManager: LineManager
    lateinit var _symbolManager: SymbolManager
    private var _planMode: Boolean = false

    // リスナー宣言
    interface MyMapManagerListener {
        fun onMapLongClick(latLng: LatLng)
        fun onUpdateCameraZoom(zoom: Double)
        fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean)
        fun onInfoChange(locationLatLng: Location?, cameraLatLng: LatLng, distance: Distance)
        fun onGetPointInquiry(pointInquiries: List<String>)
        fun onNavigationAutoStop()
        fun onNavigationSpot(latLng: LatLng)
        fun onNavigationMySpot(latLng: LatLng)
        fun onNavigationPlan(latLng: LatLng, nextPrev: Pair<Boolean, Boolean>)
        fun onStyleSetted()
        fun onChangeRulerLayer(on: Boolean)
        fun onTideSelect(latLng: LatLng)
        fun onClickMyPointInfoEditButton(mySpot: MySpot)
        fun onClickPlanInfoEditButton(plan: Plan)
        fun onClickRecordInfoEditButton(record: Record)
        fun onClickSGuide(sguideFileName: String)
    }

    private fun onStyleSet(style: Style) {
        enableLocationComponent()

        style.sources.forEach {
            Log.d(MyMapManager::class.simpleName, "source id: ${it.id}")
        }
        viewModel.loadMySpots()
        viewModel.loadPlans()
        viewModel.loadRecords()

        mapboxMap.addOnMapClickListener(this)
        mapboxMap.addOnMapLongClickListener(this)

        // onStyleSet can run again on a style change. The old managers' annotations are cleared
        // first. _centerLine is reset so updateCenterLine creates a fresh line on the new
        // LineManager instead of updating one owned by the discarded manager.
        if (::_lineManager.isInitialized) {
            _lineManager.deleteAll()
            _centerLine = null
        }
        if (::_symbolManager.isInitialized) _symbolManager.deleteAll()

        // The managers are created after the old ones are cleared and before updateCenterLine,
        // which returns early without a LineManager.
        _lineManager = LineManager(mapview, mapboxMap, style)
        _symbolManager = SymbolManager(mapview, mapboxMap, style)

        // 現在地と画面中心を結ぶ線
        updateCenterLine()

        _symbolManager.iconPadding = 20f
        // Overlap is allowed so ruler markers and other symbols stay visible when close together.
        _symbolManager.iconAllowOverlap = true
        _symbolManager.addClickListener(OnSymbolClickListener { clicked ->
            // ルーラーのマーカーがタップされたら始点と終点を入れ替える
            _rulerMarkerSymbol.firstOrNull { symbol -> symbol == clicked }?.let {
                Log.d(MyMapManager::class.simpleName, "clicked")
                // Swapping reads indices 0 and 1. This path relies on the list holding both ruler
                // markers whenever one of them can be clicked.
                val tmp = _rulerMarkerSymbol[0].latLng
                _rulerMarkerSymbol[0].latLng = _rulerMarkerSymbol[1].latLng
                _rulerMarkerSymbol[1].latLng = tmp
                _symbolManager.update(_rulerMarkerSymbol)
                updateRulerInfo(style)
            }
        })
        _symbolManager.addDragListener(SymbolDragListener(this, style))

        locationInfoChangeForView()

        toggleLayer()

        listener.onStyleSetted()
    }

    fun locationInfoChangeForView() {
        // lastKnownLocation is read only when the location component is enabled.
        val location = if (locationEnabled()) mapboxMap.locationComponent.lastKnownLocation else null

        // Without a known location the camera target is used. Both ends of the distance are then
        // the same point, giving zero.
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

    fun clearLayerSimbolSizeMap() {
        _layerSimbolSizeMap.clear()
    }

    fun updateCenterLine() {
        // Nothing is drawn until onStyleSet has created the LineManager.
        if (!::_lineManager.isInitialized) return
        if (PreferenceHelper.getDistanceToCursor()) {
            val location = currentLocationLatLng()
            _centerLine?.let {
                it.latLngs = listOf(
                    location,
                    mapboxMap.cameraPosition.target,
                )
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
            // When the preference is off, any existing center line is deleted and forgotten so it
            // is recreated when the preference turns back on.
            _centerLine?.let {
                _lineManager.delete(_centerLine)
                _centerLine = null
            }
        }
    }


    private fun setMySpotSource(mySpotList: List<MySpot>) {
        mapboxMap.getStyle {style ->
            var ids = mutableListOf<String>()
            val features = mutableListOf<Feature>()

            mySpotList.forEach { mySpot ->
                val feature = Feature.fromGeometry(Point.fromLngLat(mySpot.longitude, mySpot.latitude))
                val id = mySpot.icon.iconUniqueKey(mySpot.colorARGB(activity))

                // The image id comes from the icon and colour, so spots sharing both share one
                // image. A spot whose bitmap is null is skipped and gets no feature.
                if (!_spotImageIds.contains(id)) {
                    mySpot.icon.bitmap(activity, mySpot.colorARGB(activity), true)?.let {
                        style.addImage(id, it)
                    } ?: return@forEach
                }
                ids.add(id)
                feature.addStringProperty("image", id)
                feature.addNumberProperty("spot_id", mySpot.id)
                features.add(feature)
            }
            // Images registered earlier but not used by any current spot are removed from the
            // style. The tracked list is then replaced by this round's ids.
            _spotImageIds.forEach {
                if (!ids.contains(it)) style.removeImage(it)
            }
            _spotImageIds.clear()
            _spotImageIds.addAll(ids.toList())

            val layer = LAYER_MY_SPOT
            val features_adapted = FeatureCollection.fromFeatures(features)
            // An existing source is reused and only its data replaced. Repeated calls never add a
            // second source with the same id.
            style.getSourceAs<GeoJsonSource>(layer.sourceId)?.let {
                it.setGeoJson(features_adapted)
            } ?: run {
                style.addSource(GeoJsonSource(layer.sourceId, features_adapted))
            }
        }
    }

    fun reloadMySpotSource(spotId: Int? = null) {
        viewModel.loadMySpots()
        viewModel.loadSelectedMySpot(
            spotId ?: if (mySpotInfoView.visibility == View.VISIBLE) viewModel.selectedMySpot.value?.id else null
        )
    }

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

                // A plan with no points yields no LineString and is skipped.
                if (plan.points.isEmpty()) return@loop
                val points = mutableListOf<Point>()
                plan.points.forEach { lngLat ->
                    points.add(Point.fromLngLat(lngLat.longitude, lngLat.latitude))
                }
                val feature = Feature.fromGeometry(LineString.fromLngLats(points))
                feature.addNumberProperty("plan_id", plan.id)
                feature.addNumberProperty("line_width", plan.lineWidth)
                feature.addStringProperty("line_color", PropertyFactory.lineColor(plan.colorARGB(activity)).value as String)

                // A plan whose lineType has no list in featuresMap is dropped silently.
                featuresMap[plan.lineType]?.add(feature)
            }

            // Every line type gets its source set, even with an empty collection. This way plans
            // removed or moved to another type disappear from the old layer.
            featuresMap.forEach { (lineType, features) ->
                val features_adapted = FeatureCollection.fromFeatures(features)
                // Every LineType key in featuresMap needs an entry in LAYER_PLAN_LINES, or the !!
                // throws here.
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

    fun reloadPlanSource(planId: Int? = null) {
        viewModel.loadPlans()
        viewModel.loadSelectedPlan(
            planId ?: if (planInfoView.visibility == View.VISIBLE) viewModel.selectedPlan.value?.id else null
        )
    }

    private fun setSpotSource() {
        mapboxMap.getStyle {style ->
            val selectedSpot = viewModel.selectedSpot.value
            val naviSpot = _navigationStatus.navigationingSpot()
            val spotList = mutableListOf<Spot>()
            if (selectedSpot != null) spotList.add(selectedSpot)
            if (naviSpot != null) spotList.add(naviSpot)
            // The selected spot and the navigation spot are merged when they share coordinates, so
            // only one symbol is drawn there.
            val uniqueSpotList = spotList.toList().distinctBy {
                "${it.latitude}_${it.longitude}"
            }

            val features = mutableListOf<Feature>()

            uniqueSpotList.forEach { spot ->
                val feature = Feature.fromGeometry(Point.fromLngLat(spot.longitude, spot.latitude))
                // Genres not listed here fall back to the "pin-red" image.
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

    fun reloadSpotSource(spot: Spot? = null) {
        var spot = spot
        if (spot == null && mySpotInfoView.visibility == View.VISIBLE) {
            spot = viewModel.selectedSpot.value
        }
        viewModel.loadSelectedSpot(spot)
    }

    companion object {
        private val LAYER_MY_SPOT = MyLayer("my-spot")
        private val LAYER_SPOT_SYMBOL = MyLayer("spot-symbol")
    }

}
