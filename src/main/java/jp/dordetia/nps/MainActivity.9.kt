package jp.dordetia.nps

import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.PointInquiryDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.fragment.TideDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.LocationFormat
import jp.dordetia.nps.util.MapLocation
import jp.dordetia.nps.util.UnitConvertor

class MainActivity : BaseActivity(), LayerSettingDialogFragment.OnChangeLayerSettingListener, NavigationView.OnNavigationItemSelectedListener,
    MyMapManager.MyMapManagerListener, AddMyPointDialogFragment.OnChangeMyPointListener,
    ActivityCompat.OnRequestPermissionsResultCallback, LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener, RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener, BackupDialogFragment.BackupFragmentListener, LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    /**
     * Request codes for startActivityForResult and permission requests. Each must stay distinct so
     * that results can be told apart.
     */
    companion object {
        val REQUEST_PERMISSIONS = 0
        private val REQUEST_RECORD = 1
        private val REQUEST_CREATE_PLAN = 2
        private val REQUEST_EDIT_PLAN = 3
        private val REQUEST_RESULT_RECORD = 4

        /**
         * Kept in the companion, so these are shared by every MainActivity instance and outlive an
         * activity recreated within the same process.
         */
        private var _editRecord: Record? = null
        private var _recordRequest: Boolean = false
    }

    lateinit var _myMapManager: MyMapManager
    private var _navigationSpeed: Float = 0.0f

    private val _handler = Handler(Looper.getMainLooper())

    lateinit var contentMainBinding: ContentMainBinding

    override fun onInfoChange(locationLatLng: Location?, cameraLatLng: LatLng, distance: Distance) {

        // Null when there is no location fix. SOG, COG and the navigation distance then stay as
        // they were or show placeholders.
        val currentLatLng = locationLatLng?.run {
            LatLng(latitude, longitude)
        }

        LocationFormat.coordinateLocation(cameraLatLng).let { pair ->
            contentMainBinding.latitudeText.text = pair.first
            contentMainBinding.longitudeText.text = pair.second
        }

        // In fit-center camera mode the distance and direction are shown as 0 rather than the live
        // values.
        val lowZoom = _myMapManager.cameraModeIsFitCenter()

        contentMainBinding.distanceText.text =
            String.format(getString(R.string.info_distance), UnitConvertor.distanceString(if (lowZoom) 0.0f else distance.distance))
        contentMainBinding.directionText.text =
            String.format(getString(R.string.info_distance), UnitConvertor.directionString(if (lowZoom) 0.0f else distance.directionFromStart))

        // Speed and bearing come only from a real fix, so these fields are not updated while the
        // location is null.
        locationLatLng?.run {
            contentMainBinding.sogText.text = String.format(getString(R.string.info_sog), UnitConvertor.speedString(speed))
            contentMainBinding.cogText.text = String.format(getString(R.string.info_cog), UnitConvertor.directionString(bearing))
        }

        val status = _myMapManager.navigationStatus()
        val includedNavigationInfoLayout = contentMainBinding.includedNavigationInfoLayout
        if (status.navigationing()) {

            val navigationLatLng = status.navigationLatLng()

            if (currentLatLng != null && navigationLatLng != null) {
                MapLocation.distanceBetween(currentLatLng, navigationLatLng).let { bearingDistance ->
                    includedNavigationInfoLayout.navigationDistanceText.text = UnitConvertor.distanceString(bearingDistance.distance)

                    // Bearing and expected arrival are filled in only in the NPS environment.
                    // Elsewhere only the distance is shown.
                    if (MyEnvironment.isNps()) {
                        includedNavigationInfoLayout.navigationBearingText.text = UnitConvertor.directionString(bearingDistance.directionFromStart)

                        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

                        // With zero speed no arrival time is computed, and a placeholder is shown
                        // instead.
                        if (_navigationSpeed == 0.0f) {
                            includedNavigationInfoLayout.navigationExpectedArrivalText.text = "-----"
                        } else {
                            val arrivalAtTime =
                                MapLocation.arrivalAtTime(
                                    if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) _navigationSpeed else UnitConvertor.convertMileToMeter(
                                        _navigationSpeed
                                    ), bearingDistance.distance
                                )
                            includedNavigationInfoLayout.navigationExpectedArrivalText.text = format.format(arrivalAtTime)
                        }
                    }
                }
            } else {
                includedNavigationInfoLayout.navigationDistanceText.text = "-----"
                if (MyEnvironment.isNps()) {
                    includedNavigationInfoLayout.navigationBearingText.text = "-----"
                }
            }
        }
    }

    override fun onTideSelect(latLng: LatLng) {
        TideDialogFragment.newInstance(latLng).show(
            supportFragmentManager,
            TideDialogFragment::class.java.simpleName
        )
    }

    override fun onMapLongClick(latLng: LatLng) {
        AddMyPointDialogFragment.newInstance(latLng).show(
            supportFragmentManager,
            AddMyPointDialogFragment::class.java.simpleName
        )
    }

    override fun onClickMyPointInfoEditButton(mySpot: MySpot) {

        val intent = Intent(this, MySpotActivity::class.java)

        val latLng = _myMapManager.currentLocationLatLng()
        intent.putExtra("LATITUDE", latLng.latitude)
        intent.putExtra("LONGITUDE", latLng.longitude)
        intent.putExtra("MY_SPOT_ID", mySpot.id)
        // -1 is sent when no spot is being navigated, so the receiver can tell that case from a
        // real id.
        intent.putExtra("NAVIGATIONING_MY_SPOT_ID", _myMapManager.navigationStatus().navigationingMySpot().let { if (it != null) it.id else -1 })

        startActivityForResult(intent, 1)
    }

    override fun onClickPlanInfoEditButton(plan: Plan) {

        val intent = Intent(this, PlanActivity::class.java)

        val latLng = _myMapManager.currentLocationLatLng()
        intent.putExtra("LATITUDE", latLng.latitude)
        intent.putExtra("LONGITUDE", latLng.longitude)
        intent.putExtra("PLAN_ID", plan.id)
        // -1 is sent when no plan is being navigated.
        intent.putExtra("NAVIGATIONING_PLAN_ID", _myMapManager.navigationStatus().navigationingPlan().let { if (it != null) it.id else -1 })

        startActivityForResult(intent, REQUEST_EDIT_PLAN)
    }

    override fun onClickRecordInfoEditButton(record: Record) {

        val intent = Intent(this, RecordActivity::class.java)

        val latLng = _myMapManager.currentLocationLatLng()
        intent.putExtra("LATITUDE", latLng.latitude)
        intent.putExtra("LONGITUDE", latLng.longitude)
        intent.putExtra("RECORD_ID", record.id)

        startActivityForResult(intent, REQUEST_RESULT_RECORD)
    }

    override fun onChangeRulerLayer(on: Boolean) {
        contentMainBinding.rulerFab.setImageResource(if (on) R.drawable.ic_ruler_ban else R.drawable.ic_ruler)
    }

    override fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean) {

        Log.d(MainActivity::class.java.simpleName, "distanceMeter: $distanceMeter editted: $planEditted")

        contentMainBinding.planTotalDisstanceTextView.text = UnitConvertor.distanceString(distanceMeter)
        contentMainBinding.planAssumedTimeTextView.text = UnitConvertor.assumedTime(distanceMeter)

        // Exactly one of the end and save buttons is visible at a time. Save replaces end once the
        // plan can be saved.
        if (canSave) {
            contentMainBinding.planEndButton.visibility = View.GONE
            contentMainBinding.planSaveButton.visibility = View.VISIBLE
        } else {
            contentMainBinding.planEndButton.visibility = View.VISIBLE
            contentMainBinding.planSaveButton.visibility = View.GONE
        }

    }

    override fun onGetPointInquiry(pointInquiries: List<String>) {
        PointInquiryDialogFragment.newInstance(pointInquiries).show(
            supportFragmentManager,
            PointInquiryDialogFragment::class.java.simpleName
        )
    }

    override fun onClickSGuide(sguideFileName: String) {
        showSGuide(sguideFileName)
    }

    override fun onNavigationMySpot(latLng: LatLng?) {
        togglePointSearchLayout(View.VISIBLE)
        // Spot navigation has no sequence, so the previous/next row is hidden but keeps its space.
        contentMainBinding.includedNavigationInfoLayout.navigationNextPrevLayout.visibility = View.INVISIBLE
        toggleNavigationLayout()
    }

    override fun onNavigationPlan(latLng: LatLng?, hasNextPrev: Pair<Boolean, Boolean>) {
        togglePointSearchLayout(View.VISIBLE)

        with(contentMainBinding.includedNavigationInfoLayout) {
            // The first element of the pair controls the previous button and the second controls
            // the next button. INVISIBLE keeps each button's space so the layout does not shift.
            navigationPrevButton.visibility = if (hasNextPrev.first) View.VISIBLE else View.INVISIBLE
            navigationNextButton.visibility = if (hasNextPrev.second) View.VISIBLE else View.INVISIBLE
            navigationNextPrevLayout.visibility = View.VISIBLE
        }
        toggleNavigationLayout()
    }

    override fun onNavigationSpot(latLng: LatLng?) {
        togglePointSearchLayout(View.VISIBLE)
        contentMainBinding.includedNavigationInfoLayout.navigationNextPrevLayout.visibility = View.INVISIBLE
        toggleNavigationLayout()
    }

    /**
     * Shows the zoom message at zoom 14.0 and above and hides it below. For example, 13.9 hides it
     * and 14.0 shows it.
     */
    override fun onUpdateCameraZoom(zoom: Double) {

        // Returns early when the message is already in the target state, so repeated camera
        // updates post no redundant work.
        if (zoom >= 14.0) {
            if (contentMainBinding.zoomMessageTextView.visibility == View.VISIBLE) {
                return
            }
        } else {
            if (contentMainBinding.zoomMessageTextView.visibility == View.GONE) {
                return
            }
        }

        // Posted to the main looper, so the visibility change runs on the UI thread after the
        // current callback returns.
        _handler.post {
            contentMainBinding.zoomMessageTextView.visibility = if (zoom >= 14.0) View.VISIBLE else View.GONE
        }
    }

    override fun onNavigationAutoStop() {
        // Passing false closes the navigation layout when navigation ends without user action.
        toggleNavigationLayout(false)
    }
}
