package jp.dordetia.nps.map

import android.Manifest
import android.graphics.PointF
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.offMain
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.mapscaleview.MapScaleView
import jp.dordetia.nps.stubserver.StubServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Hosts MyMapManager as SetUpMap does (MainActivity is not in the build yet): the activity is the
 * listener and hands over its MapView, the map from getMapAsync and its scale view. Listener calls
 * are recorded by name.
 */
class MapHostActivity : AppCompatActivity(), MyMapManager.MyMapManagerListener {
    lateinit var mapView: MapView
    lateinit var manager: MyMapManager
    val events = mutableListOf<Pair<String, Any?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        mapView = MapView(this)
        root.addView(mapView, FrameLayout.LayoutParams(-1, -1))
        val scaleView = MapScaleView(this)
        root.addView(scaleView)
        setContentView(root)
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            manager = MyMapManager(this, this, mapView, map, scaleView, object : OnCameraTrackingChangedListener {
                override fun onCameraTrackingChanged(currentMode: Int) { events += "tracking" to currentMode }
                override fun onCameraTrackingDismissed() { events += "trackingDismissed" to null }
            })
        }
    }

    fun event(name: String) = events.lastOrNull { it.first == name }?.second

    override fun onStyleSetted() { events += "styleSetted" to null }
    override fun onInfoChange(locationLatLng: Location?, cameraLatLng: LatLng, distance: Distance) { events += "info" to locationLatLng }
    override fun onMapLongClick(latLng: LatLng) { events += "longClick" to latLng }
    override fun onClickSGuide(sguideFileName: String) { events += "sguide" to sguideFileName }
    override fun onClickMyPointInfoEditButton(mySpot: MySpot) { events += "editMySpot" to mySpot }
    override fun onClickRecordInfoEditButton(record: Record) { events += "editRecord" to record }
    override fun onClickPlanInfoEditButton(plan: Plan) { events += "editPlan" to plan }
    override fun onGetPointInquiry(pointInquiries: List<String>) { events += "inquiry" to pointInquiries }
    override fun onUpdateCameraZoom(zoom: Double) { events += "zoom" to zoom }
    override fun onChangeRulerLayer(on: Boolean) { events += "ruler" to on }
    override fun onUpdatePlanPoint(distanceMeter: Float, planEditted: Boolean, canSave: Boolean) { events += "planPoint" to Triple(distanceMeter, planEditted, canSave) }
    override fun onNavigationAutoStop() { events += "autoStop" to null }
    override fun onNavigationMySpot(latLng: LatLng?) { events += "naviMySpot" to latLng }
    override fun onNavigationSpot(latLng: LatLng?) { events += "naviSpot" to latLng }
    override fun onNavigationPlan(latLng: LatLng?, nextPrev: Pair<Boolean, Boolean>) { events += "naviPlan" to (latLng to nextPrev) }
    override fun onTideSelect(latLng: LatLng) { events += "tide" to latLng }
}

/** Starts the host with location permission at zoom 10 over the stand-in style's chart, and waits for the style. */
fun startMap(): MapHostActivity {
    StubServer.ensureStarted()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    PreferenceHelper.lastLatLng = LatLng(35.3, 139.75)
    PreferenceHelper.lastZoom = 10f
    // the style Splash applies on NPS (styleVersionCheck)
    PreferenceHelper.styleJsonName = "newpec-style-1.json"
    // the my-spot cache outlives each test's database
    offMain { EntityCache.loadMySpotList(true) }
    val host = Robolectric.buildActivity(MapHostActivity::class.java).setup().get()
    awaitUntil { host.events.any { it.first == "styleSetted" } }
    // taps within 300 ms of the manager's start count as the end of a drag
    Thread.sleep(300)
    return host
}

/** Runs the main looper (and waits for background work) until the condition holds. */
fun awaitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        Thread.sleep(10)
    }
}

fun MapHostActivity.style(): Style {
    var style: Style? = null
    manager.mapboxMap.getStyle { style = it }
    return style!!
}

fun MapHostActivity.features(layer: MyLayer): List<Feature> = features(layer.sourceId)

fun MapHostActivity.features(sourceId: String): List<Feature> =
    style().getSourceAs<GeoJsonSource>(sourceId)?.querySourceFeatures(null) ?: emptyList()

private fun MapHostActivity.touch(action: Int, point: PointF, downTime: Long) {
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point.x, point.y, 0)
    mapView.dispatchTouchEvent(event)
    event.recycle()
}

/** A tap on the MapView at the point of the map. */
fun MapHostActivity.tap(latLng: LatLng) {
    val point = manager.mapboxMap.projection.toScreenLocation(latLng)
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, point, downTime)
    touch(MotionEvent.ACTION_UP, point, downTime)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A long press on the MapView at the point of the map. */
fun MapHostActivity.longPress(latLng: LatLng) {
    val point = manager.mapboxMap.projection.toScreenLocation(latLng)
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, point, downTime)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    touch(MotionEvent.ACTION_UP, point, downTime)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The visible bubble (marker view) over the map that holds the view with this id. */
fun MapHostActivity.bubble(idInside: Int): android.view.View =
    (0 until mapView.childCount).map { mapView.getChildAt(it) }
        .single { it.visibility == android.view.View.VISIBLE && it.findViewById<android.view.View>(idInside) != null }

/** A GPS fix, as the platform's location manager delivers it. */
fun MapHostActivity.locate(latLng: LatLng) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    val location = Location(android.location.LocationManager.GPS_PROVIDER).apply {
        latitude = latLng.latitude
        longitude = latLng.longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(getSystemService(android.location.LocationManager::class.java)).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A field of a stand-in object the SDK gives no getter for (layer properties, raster tiles). */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String, type: Class<*> = javaClass): T =
    type.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** A drag on the MapView that takes a pin (icon 11 px above its point) from one point of the map to another. */
fun MapHostActivity.drag(from: LatLng, to: LatLng) {
    val a = manager.mapboxMap.projection.toScreenLocation(from).apply { offset(0f, -11f) }
    val b = manager.mapboxMap.projection.toScreenLocation(to).apply { offset(0f, -11f) }
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, a, downTime)
    (1..4).forEach { touch(MotionEvent.ACTION_MOVE, PointF(a.x + (b.x - a.x) * it / 4, a.y + (b.y - a.y) * it / 4), downTime) }
    touch(MotionEvent.ACTION_UP, b, downTime)
    shadowOf(Looper.getMainLooper()).idle()
}
