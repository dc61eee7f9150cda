package jp.dordetia.nps.map

import android.location.Location
import android.location.LocationListener
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import java.text.SimpleDateFormat
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.db.entity.Spot
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.util.GpxUtil
import jp.dordetia.nps.util.LocationFormat
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.viewmodel.MyMapViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the info popups anchored on the map (spot, my spot, plan, record and AIS) and reports user
 * actions through MyMapManagerListener.
 */
class MyMapManager(val activity: AppCompatActivity,
                   val listener: MyMapManagerListener,
                   private val mapView: MapView,
                   private val mapboxMap: MapboxMap,
                   private val markerViewManager: MarkerViewManager,
                   private val viewModel: MyMapViewModel,
                   private val _navigationStatus: NavigationStatus): PermissionsListener, LocationEngineCallback<LocationEngineResult>, MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener, LocationListener {
	lateinit var _symbolManager: SymbolManager
	lateinit var _lineManager: LineManager

	companion object

	interface MyMapManagerListener {
		fun onChangeRulerLayer(on: Boolean)
		fun onUpdateCameraZoom(zoom: Double)
		fun onUpdatePlanPoint(distance: Float, updated: Boolean, canSave: Boolean)
		fun onNavigationAutoStop()
		fun onInfoChange(currentPosition: Location, target: LatLng, distance: Distance)
		fun onGetPointInquiry(points: MutableList<String>)
		fun onStyleSetted()
		fun onMapLongClick(target: LatLng)
		fun onTideSelect(target: LatLng)
		fun onClickSGuide(fileName: String)
		fun onNavigationSpot(target: LatLng)
		fun onNavigationMySpot(target: LatLng)
		fun onNavigationPlan(target: LatLng, planPoint: Pair<Boolean, Boolean>)
		fun onClickMyPointInfoEditButton(mySpot: MySpot)
		fun onClickPlanInfoEditButton(plan: Plan)
		fun onClickRecordInfoEditButton(record: Record)
	}

	private var _spotInfoView: View
	private lateinit var _aisInfoView: View
	private var mySpotInfoView: View
	private var planInfoView: View
	private var recordInfoView: View
	private var _spotInfoMarkerView: MarkerView? = null
	private var mySpotInfoMarkerView: MarkerView? = null
	private var planInfoMarkerView: MarkerView? = null
	private var recordInfoMarkerView: MarkerView? = null

	/**
	 * Only the target changes; the zoom, bearing and tilt of the current camera are kept.
	 */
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

	private fun showAisInfoMarkerView() {
		// The AIS view is touched only when AIS is enabled, so it can stay uninitialized
		// otherwise.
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

	private fun setMySpotInfoView(mySpot: MySpot?) {
		if (mySpot == null) {
			return
		}
		val latLng = mySpot.latLng()
		// Each info type keeps a single MarkerView that is created on first use and only moved
		// afterwards, so the marker manager never holds duplicates for one view.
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
		// The distance is fixed when the popup is filled and is not refreshed while it stays open.
		mySpotInfoView.findViewById<TextView>(R.id.distanceText).text = UnitConvertor.distanceString(distance.distance)

		mySpotInfoView.findViewById<TextView>(R.id.latitudeText).text = location.first
		mySpotInfoView.findViewById<TextView>(R.id.longitudeText).text = location.second
		// A new formatter is built on each call, using the pattern from resources and the default
		// locale.
		val sdf = SimpleDateFormat(activity.getString(R.string.datetime_at_format))
		mySpotInfoView.findViewById<TextView>(R.id.createdAtText).text = sdf.format(mySpot.createdAt)
		// An empty memo shows a placeholder string instead of blank text.
		mySpotInfoView.findViewById<TextView>(R.id.memoText).text = if (mySpot.memo.isEmpty()) {
			activity.getString(R.string.mypoint_info_memo_empty)
		} else {
			mySpot.memo
		}

		//ナビゲーションボタンのみ10m以内ならメッセージ/したい
        mySpotInfoView.findViewById<FrameLayout>(R.id.navigationButton).setOnClickListener {
            // Distance is measured again at click time because the position may have moved since
            // the popup was filled. Targets closer than 10 metres get a dialog and do not start
            // navigation.
            val mapLocation = MapLocation.distanceBetween(currentLocationLatLng(), mySpot.latLng())
            if (mapLocation.distance < 10f) {
                showNavigationShortDistanceDialog()
            } else {
                // The selection is cleared and the target set before the line is drawn and the
                // listener is called, so both see the new target.
                viewModel.clearSelectedSpot()
                _navigationStatus.setNavigation(mySpot)
                hideMarkerViews()
                updateNavigationLine()
                listener.onNavigationMySpot(_navigationStatus.navigationLatLng())
            }
		}

		mySpotInfoView.findViewById<FrameLayout>(R.id.rulerButton).setOnClickListener {
			// The ruler is toggled for this spot, then the popup is hidden so it does not cover
			// the ruler.
			toggleRulerLayer(mySpot) { on -> listener.onChangeRulerLayer(on) }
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

	private fun setPlanInfoView(plan: Plan?) {
		if (plan == null) {
			return
		}
		// The popup is anchored at the plan's first point, so a plan with an empty points list
		// throws here.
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
		// A missing departure or arrival time is shown as the "not set" string, never as a
		// formatted date.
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

		// Unlike spots, plans start navigation with no minimum-distance check.
		planInfoView.findViewById<FrameLayout>(R.id.navigationButton).setOnClickListener {
			viewModel.clearSelectedSpot()
			_navigationStatus.setNavigation(plan)
			hideMarkerViews()
			updateNavigationLine()
			// The listener receives the pair returned by hasNextPrev, taken after the plan has
			// been set.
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

	private fun setRecordInfoView(record: Record?) {
		if (record == null || record.standardPoint == null) {
			return
		}
		val standardPoint: RecordPoint? = record.standardPoint
		// The guard above ensures standardPoint is set, but point is still asserted with !! and
		// throws if it is null.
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
		// An endAt of epoch zero means the record has no end time yet, so dashes are shown in
		// place of a date.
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

		// The guide button is shown only when the spot has a file name and the NPS flag is on.
		_spotInfoView.findViewById<FrameLayout>(R.id.sGuideButton).visibility = if (spot.fileName != null && MyEnvironment.isNps()) {
			View.VISIBLE
		} else {
			View.GONE
		}
		_spotInfoView.findViewById<FrameLayout>(R.id.sGuideButton).setOnClickListener {
			// The click handler checks fileName again, so a null name never reaches the listener.
			if (spot.fileName != null) {
				listener.onClickSGuide(spot.fileName!!)
			}
		}
	}

	/**
	 * The symbol and line managers are lateinit and may never have been assigned. Reading them
	 * unassigned would throw, so each is destroyed only if it was initialized.
	 */
	fun onDestroy() {
		markerViewManager.onDestroy()
		if (::_symbolManager.isInitialized) {
			_symbolManager.onDestroy()
		}
		if (::_lineManager.isInitialized) {
			_lineManager.onDestroy()
		}
	}
}
