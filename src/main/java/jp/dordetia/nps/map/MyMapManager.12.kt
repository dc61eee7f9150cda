package jp.dordetia.nps.map

import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.map.MyLayer

class MyMapManager(
    private val activity: AppCompatActivity,
    private val mapboxMap: MapboxMap,
    context: Context
)
    : PermissionsListener
    , LocationEngineCallback<LocationEngineResult>
    , MapboxMap.OnMapClickListener
    , MapboxMap.OnMapLongClickListener
    , LocationListener{

    private val _navigationStatus = NavigationStatus()

    // A null plan yields an empty collection, which clears any symbols already drawn.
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
        // Adds the source only on the first call and later replaces its data, since Mapbox rejects
        // a second source with the same id.
        if(source == null) style.addSource(GeoJsonSource(LAYER_PLAN_NAVIGATION_SYMBOL.sourceId, featureCollection))
        else source.setGeoJson(featureCollection)

    }


    // Moves at most one step: prev wins when both flags are set, and a move happens only if the
    // status allows it in that direction. The line is redrawn even when nothing moved.
    fun navigationPositionChange(prev: Boolean, next: Boolean = false): Pair<Boolean, Boolean> {
        val accessBool = _navigationStatus.hasNextPrev()

        if (accessBool.first && prev) {
            _navigationStatus.decrementPlanLatLng()
        } else if (accessBool.second && next) {
            _navigationStatus.incrementPlanLatLng()
        }

        updateNavigationLine()
        // Queried again so the caller gets the limits after the move, not before it.
        return _navigationStatus.hasNextPrev()
    }

    /**
     * テスト用メソッド(カメラアニメーション試験)
     */
    fun testZoom(){
        // Saved so the final step restores the zoom the map had before the test.
        val zoom = mapboxMap.cameraPosition.zoom
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .zoom(5.0)
            .build()
        // Blocks the calling thread for about two seconds in total across both waits.
        Thread.sleep(1000L)
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .zoom(18.0)
            .build()
        Thread.sleep(1000L)
        mapboxMap.cameraPosition = CameraPosition.Builder()
            .zoom(zoom)
            .build()
    }

    fun showNavigationShortDistanceDialog(){
        val dialog = AlertDialog.Builder(activity)
            .setTitle("ナビゲーション")
            .setMessage("目的地が近くにあるため開始出来ません。離れてからご利用ください")
            .setPositiveButton(R.string.ok2) { dialog, which -> Unit }
            .setCancelable(false)

        dialog.show()
    }

    fun showNavigationAutoStopDialog(){
        val dialog = AlertDialog.Builder(activity)
            .setTitle("ナビゲーション")
            .setMessage("目的地周辺です。　案内を終了しました")
            .setPositiveButton(R.string.ok2) { dialog, which ->  }
            .setCancelable(false)

        dialog.show()
    }

    // These callbacks are required by the implemented interfaces and intentionally do nothing.
    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>?) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    interface MyMapManagerListener{
        fun onClickSGuide(sguideFileName: String)
        fun onClickPlanInfoEditButton(plan: Plan)
        fun onMapLongClick(latLng: LatLng)
        fun onTideSelect(latLng: LatLng)
        fun onUpdateCameraZoom(zoom: Double)
        fun onNavigationPlan(latLng: LatLng, nextPrev: Pair<Boolean, Boolean>)
        fun onNavigationSpot(latLng: LatLng)
        fun onNavigationMySpot(latLng: LatLng)
        fun onNavigationAutoStop()
        fun onStyleSetted()
        fun onClickRecordInfoEditButton(record: Record)
        fun onGetPointInquiry(pointInquiries: MutableList<String>)
        fun onChangeRulerLayer(on: Boolean)
        fun onClickMyPointInfoEditButton(mySpot: MySpot)
        fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean)
        fun onInfoChange(locationLatLng: Location, cameraLatLng: LatLng, distance: Distance)
    }

    companion object{
        private val LAYER_PLAN_NAVIGATION_SYMBOL = MyLayer("layer_plan_navigation_symbol")
    }
}
