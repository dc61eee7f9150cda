package jp.dordetia.nps.map

import android.content.Context
import android.graphics.RectF
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.viewmodel.MyMapViewModel
import org.json.JSONArray

// This file shows one part of the MyMapManager class. This part handles map taps and long presses,
// picking what was tapped, location updates and the info and marker views.
// Members used here but declared in other parts of the class:
//   private val LAYER_PLAN_LINES: Map<LineType, MyLayer> (companion)
//   val LAYER_RECORD_LINES: Map<LineType, MyLayer> (companion)
//   fun locationEnabled(): Boolean
//   fun enableLocationComponent(flag: Boolean = <default>)
//   private fun showMySpotInfoMarkerView()
//   fun hideMySpotInfoMarkerView()
//   private fun hideAisInfoMarkerView()
//   private fun hidePlanInfoMarkerView()
//   private fun hideRecordInfoMarkerView()
//   private fun hideSpotInfoMarkerView()
//   fun moveCameraToAis(latLng: LatLng)
//   private fun setAisInfoView(feature: Feature): LatLng?
//   private fun addPlanEditPoint(latLng: LatLng, position: Int?)
//   fun deletePlanEditPoint(index: Int)
//   private fun updateNavigationLine()
//   private fun checkNavigationAutoStop()
class MyMapManager(
    val activity: AppCompatActivity,
    private val listener: MyMapManagerListener,
    val mapboxMap: MapboxMap,
    private val viewModel: MyMapViewModel,
    private val handler: Handler,
    private val tideLayerIds: List<String>,
    private val spotLayerIds: List<String>,
    private val holeLayerIds: List<String>,
) : PermissionsListener, LocationEngineCallback<LocationEngineResult>,
    MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, LocationListener {

    companion object {
        private val LAYER_MY_SPOT = MyLayer("my-spot")
        private val LAYER_EDIT_PLAN_POINT_DEL = MyLayer("edit-plan-point-del")
        private val LAYER_EDIT_PLAN_LINE = MyLayer("edit-plan-line")
        private val LAYER_SPOT_SYMBOL = MyLayer("spot-symbol")
    }

    private var _planMode = false
    private var _pointInquiryMode = false
    internal var _symbolDragging = false
    private var permissionsManager: PermissionsManager? = null
    internal var _symbolDragEndTimeMillis = 0L

    interface MyMapManagerListener {
        fun onUpdateCameraZoom(zoom: Double)

        fun onInfoChange(
            locationLatLng: Location?,
            cameraLatLng: LatLng,
            distance: Distance
        )

        fun onTideSelect(latLng: LatLng)

        fun onGetPointInquiry(pointInquiries: List<String>)

        fun onNavigationMySpot(latLng: LatLng)

        fun onNavigationSpot(latLng: LatLng)

        fun onNavigationPlan(
            latLng: LatLng,
            nextPrev: Pair<Boolean, Boolean>
        )

        fun onNavigationAutoStop()

        fun onMapLongClick(latLng: LatLng)

        fun onClickSGuide(sguideFileName: String)

        fun onClickMyPointInfoEditButton(mySpot: MySpot)

        fun onStyleSetted()

        fun onUpdatePlanPoint(
            distanceMeter: Float,
            planEditted: Boolean,
            canSave: Boolean
        )

        fun onChangeRulerLayer(on: Boolean)

        fun onClickPlanInfoEditButton(plan: Plan)

        fun onClickRecordInfoEditButton(record: Record)

    }

    /**
     * permission result
     */
    fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Does nothing when no PermissionsManager has been created.
        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initLocationEngine() {
        startNativeLocationUpdates()

        val locationEngine = LocationEngineProvider.getBestLocationEngine(activity)

        // The Mapbox engine asks for 1 s high-accuracy fixes and lets them be batched for up to 5
        // s. Callbacks run on the main looper.
        val request = LocationEngineRequest.Builder(1000L)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setMaxWaitTime(5000L).build()

        locationEngine.requestLocationUpdates(
            request,
            this,
            Looper.getMainLooper()
        )
        // Delivers the cached fix to onSuccess at once, so the info panel fills before the first
        // new fix.
        locationEngine.getLastLocation(this)
    }

    private val _locationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun startNativeLocationUpdates() {
        if (MyMapPermissionsManager.areFineLocationPermissionsGranted(activity)) {
            // The interval is voyageRecordInterval in seconds, converted to ms (5 gives 5000 ms),
            // with a 1 m minimum distance. Nothing is requested without fine location permission.
            _locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                PreferenceHelper.voyageRecordInterval * 1000L,
                1f,
                this
            )
        }
    }

    override fun onLocationChanged(location: Location) {
        // Native GPS fixes are pushed into the location component only on API 31 and 32 (S through
        // S_V2). On other versions the Mapbox engine alone feeds it.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.S..Build.VERSION_CODES.S_V2)
            mapboxMap.locationComponent.forceLocationUpdate(location)
    }

    fun onResume() {
        startNativeLocationUpdates()
    }

    fun onPause() {
        // Stops only the native GPS updates. The Mapbox engine request is left running.
        _locationManager.removeUpdates(this)
    }

    override fun onPermissionResult(granted: Boolean) {
        // The component is re-enabled whether or not permission was granted.
        enableLocationComponent()
    }

    /**
     * location engine callback
     */
    override fun onSuccess(result: LocationEngineResult?) {
        // The engine result is ignored. The component's last known location is read instead, with
        // the camera target as a fallback, which gives a distance of zero.
        val location = mapboxMap.locationComponent.lastKnownLocation
        val currentLocation =
            if (location == null) mapboxMap.cameraPosition.target else LatLng(
                location.latitude,
                location.longitude
            )
        updateNavigationLine()
        checkNavigationAutoStop()
        // Navigation line and auto-stop still update when the camera target is null. Only the info
        // callback is skipped.
        if (mapboxMap.cameraPosition.target == null) return
        val distance =
            MapLocation.distanceBetween(currentLocation, mapboxMap.cameraPosition.target!!)
        listener.onInfoChange(location, mapboxMap.cameraPosition.target!!, distance)
    }

    override fun onFailure(exception: Exception) {
        Log.d(MyMapManager::class.java.simpleName, "onfailure")
    }

    /**
     * on click map
     */
    override fun onMapClick(point: LatLng): Boolean {
        // Line layers are hit-tested with a 60×60 px box (30 px each side), since a thin line is
        // hard to hit on an exact pixel. Point layers use the exact pixel.
        val pointF = mapboxMap.projection.toScreenLocation(point)
        val rectF = RectF(
            pointF.x - 30f,
            pointF.y - 30f,
            pointF.x + 30f,
            pointF.y + 30f
        )

        // Swallows taps while a symbol is being dragged and for 300 ms after the drag ends, so
        // releasing a drag is not read as a tap. Returning true keeps the map from handling it
        // either.
        if (_symbolDragging || System.currentTimeMillis() - _symbolDragEndTimeMillis < 300L)
            return true

        // In plan mode every tap is consumed. A delete-marker hit removes that point. Otherwise a
        // hit on the edit line inserts at that segment's point_index, and a miss appends (null).
        if (_planMode) {
            val delFeatures =
                mapboxMap.queryRenderedFeatures(pointF, LAYER_EDIT_PLAN_POINT_DEL.layerId)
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
                    lineFeatures[0].getNumberProperty("point_index").toInt()
                } else null
            )
            return true
        }

        // Inquiry uses a smaller 20×20 px box. It always consumes the tap, even when nothing is
        // found.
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
                // Features also found in a hole layer are collected by fid so they can be left out
                // of the inquiry result.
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
                        // "at" holds a JSON array of [key, value] pairs. Pairs with fewer than two
                        // items are skipped, and the "レイヤ" entry prints its value without a key.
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
                    // distinct() drops identical blocks from overlapping features.
                    listener.onGetPointInquiry(infoLines.distinct())
            }
            return true
        }

        // Selection is cleared first, so a tap that hits nothing leaves nothing selected. The
        // checks below set priority: my spot, plans, records, spot symbols, spot layers, AIS, then
        // tides. The first hit wins.
        clearSelectedSpot()

        // my spot
        val mySpotFeatures = mapboxMap.queryRenderedFeatures(pointF, LAYER_MY_SPOT.layerId)
        if (mySpotFeatures.size > 0) {
            viewModel.loadSelectedMySpot(
                mySpotFeatures[0].getNumberProperty("spot_id")!!
                    .toInt()
            )
            return true
        }

        // plans
        for ((_, layer) in LAYER_PLAN_LINES) {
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
            val spotFeatures = mapboxMap.queryRenderedFeatures(pointF, layerId)
            if (spotFeatures.size > 0) {
                val feature = spotFeatures[0]
                val point = feature.geometry() as Point
                // An unknown category breaks out of the whole spot-layer loop, not just this
                // layer, and control falls through to AIS and tides.
                val spotGenre =
                    if (MyEnvironment.isNps()) {
                        SpotGenre.fromCategory(feature.getNumberProperty("分類番号").toInt())
                            ?: break
                    } else {
                        SpotGenre.fromCategory(feature.getNumberProperty("category").toInt())
                            ?: break
                    }
                // A spot built from tile properties gets id -1 and no guide. Name and category
                // keys depend on isNps, but the PDF key is the same in both.
                val spot = Spot(
                    -1,
                    spot_name = feature.getStringProperty(if (MyEnvironment.isNps()) "名称" else "name"),
                    latitude = point.latitude(),
                    longitude = point.longitude(),
                    spot_category = spotGenre.value,
                    spot_guide = null,
                    spot_pdf = feature.getStringProperty("Sガイドページ")
                )
                viewModel.loadSelectedSpot(spot)
                return true
            }
        }

        // ais
        if (MyEnvironment.enableAis) {
            // AIS is checked on one fixed layer id, and only when enableAis is set.
            for (layerId in listOf("#d#shipfinder#hull")) {
                val aisFeatures = mapboxMap.queryRenderedFeatures(pointF, layerId)
                if (aisFeatures.size > 0) {
                    Log.d(MyMapManager::class.java.simpleName, "ais clicked.")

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

        // Nothing was hit, so all info markers close and false lets the map handle the click
        // further.
        hideMarkerViews()

        return false
    }

    override fun onMapLongClick(point: LatLng): Boolean {
        // Long press is forwarded only outside drags and plan mode. The my-spot marker is hidden
        // and the press consumed either way.
        if (!_symbolDragging && !_planMode)
            listener.onMapLongClick(point)
        hideMySpotInfoMarkerView()
        return true
    }

    /**
     * latlng of current location
     */
    fun currentLocationLatLng(): LatLng {
        val location =
            if (locationEnabled())
                mapboxMap.locationComponent.lastKnownLocation
            else null
        // Falls back to the camera target when location is disabled or there is no fix yet.
        return if (location == null) mapboxMap.cameraPosition.target!!
        else LatLng(location.latitude, location.longitude)

    }

    /**
     * Null when the location component is disabled, even if a fix exists.
     */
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

    private fun clearSelectedSpot() {
        viewModel.loadSelectedMySpot(null)
        viewModel.loadSelectedPlan(null)
        viewModel.loadSelectedRecord(null)
        // The cast picks the Spot? overload of loadSelectedSpot, not the Int one.
        viewModel.loadSelectedSpot(null as Spot?)
    }

    fun moveCameraToMySpot(mySpot: MySpot) {
        hideMarkerViews()

        val cameraPosition = CameraPosition.Builder()
            .target(mySpot.latLng())
            .build()
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        // The marker appears 500 ms after the animation starts, a fixed delay that is not tied to
        // when the animation ends.
        handler.postDelayed({
            showMySpotInfoMarkerView()
        }, 500)
    }

    fun moveCameraToCurrentLocation() {
        val cameraPosition = CameraPosition.Builder()
            .target(currentLocationLatLng())
            .build()
        // Jumps without animation, unlike moveCameraToMySpot.
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

}
