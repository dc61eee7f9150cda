package jp.dordetia.nps.map

import android.Manifest
import android.graphics.PointF
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import jp.dordetia.nps.AppStart
import jp.dordetia.nps.MainActivity
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.offMain
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import kotlin.reflect.KClass
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MyMapManager as setUpMap made it, and the MapView it draws on. */
val MainActivity.manager get() = _myMapManager
val MainActivity.mapView get() = contentMainBinding.mapView

/** The dialog MainActivity shows under its class name, once it shows. */
fun MainActivity.dialog(type: KClass<*>) =
    supportFragmentManager.findFragmentByTag(type.simpleName) as DialogFragment?

/** Starts the app with location permission at zoom 10 over the stand-in style's chart, until the map has its style. */
fun startMap(): MainActivity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    PreferenceHelper.lastLatLng = LatLng(35.3, 139.75)
    PreferenceHelper.lastZoom = 10f
    // the my-spot cache outlives each test's database
    offMain { EntityCache.loadMySpotList(true) }
    val main = AppStart().launch()
    // taps within 300 ms of the manager's start count as the end of a drag
    Thread.sleep(300)
    return main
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

fun MainActivity.style(): Style {
    var style: Style? = null
    manager.mapboxMap.getStyle { style = it }
    return style!!
}

fun MainActivity.features(layer: MyLayer): List<Feature> = features(layer.sourceId)

fun MainActivity.features(sourceId: String): List<Feature> =
    style().getSourceAs<GeoJsonSource>(sourceId)?.querySourceFeatures(null) ?: emptyList()

private fun MainActivity.touch(action: Int, point: PointF, downTime: Long) {
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point.x, point.y, 0)
    mapView.dispatchTouchEvent(event)
    event.recycle()
}

/** A tap on the MapView at the point of the map. */
fun MainActivity.tap(latLng: LatLng) {
    val point = manager.mapboxMap.projection.toScreenLocation(latLng)
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, point, downTime)
    touch(MotionEvent.ACTION_UP, point, downTime)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A long press on the MapView at the point of the map. */
fun MainActivity.longPress(latLng: LatLng) {
    val point = manager.mapboxMap.projection.toScreenLocation(latLng)
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, point, downTime)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    touch(MotionEvent.ACTION_UP, point, downTime)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The visible bubble (marker view) over the map that holds the view with this id. */
fun MainActivity.bubble(idInside: Int): android.view.View =
    (0 until mapView.childCount).map { mapView.getChildAt(it) }
        .single { it.visibility == android.view.View.VISIBLE && it.findViewById<android.view.View>(idInside) != null }

/** A GPS fix, as the platform's location manager delivers it. */
fun MainActivity.locate(latLng: LatLng) {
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
fun MainActivity.drag(from: LatLng, to: LatLng) {
    val a = manager.mapboxMap.projection.toScreenLocation(from).apply { offset(0f, -11f) }
    val b = manager.mapboxMap.projection.toScreenLocation(to).apply { offset(0f, -11f) }
    val downTime = SystemClock.uptimeMillis()
    touch(MotionEvent.ACTION_DOWN, a, downTime)
    (1..4).forEach { touch(MotionEvent.ACTION_MOVE, PointF(a.x + (b.x - a.x) * it / 4, a.y + (b.y - a.y) * it / 4), downTime) }
    touch(MotionEvent.ACTION_UP, b, downTime)
    shadowOf(Looper.getMainLooper()).idle()
}
