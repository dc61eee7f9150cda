/*
 * Drives LocationService directly with start commands whose request_code extra is 0 to start and 2
 * to stop. GPS fixes go in through the shadow location manager, and results are read from the
 * status broadcasts and the database. After every command or fix the test runs the service's own
 * looper dry, so each assertion sees the work already done. The single test records three fixes
 * and stops, then checks the stored points and distance. It then continues the same record and
 * checks that a fourth fix is appended to it.
 */
package jp.dordetia.nps

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.dto.LocationServiceStatus
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** Voyage recording as MainActivity drives it: request_code 0 starts, GPS fixes come from the
 *  location manager, request_code 2 stops. */
@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Time base for the fixes; each fix adds 10 s, so fix times always rise.
     */
    private var time = 1_700_000_000_000L

    @Before
    fun setUp() {
        // Granted before each test; the shadow application otherwise reports the permission as
        // denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Without a controller a new service is built and created; with one, the new intent goes to
     * the same instance, so a stop reaches the service that started. The worker is idled before
     * returning, so the command's work is done.
     */
    private fun request(code: Int, service: ServiceController<LocationService>? = null, continuationId: Int? = null): ServiceController<LocationService> {
        val intent = Intent(app, LocationService::class.java).putExtra("request_code", code)
        continuationId?.let { intent.putExtra("continuation_record_id", it) }
        val controller = service?.withIntent(intent) ?: Robolectric.buildService(LocationService::class.java, intent).create()
        controller.startCommand(0, 1)
        idleWorker()
        return controller
    }

    /** Waits until the service's worker thread has handled everything posted to it. */
    private fun idleWorker() {
        // The service's worker looper is found by its thread name, the service's simple class
        // name; the main looper is excluded.
        ShadowLooper.getAllLoopers().filter { it.thread.name == LocationService::class.java.simpleName && it != Looper.getMainLooper() }
            .forEach { shadowOf(it).idle() }
    }

    private fun fix(lat: Double, lng: Double, accuracy: Float = 5f): LatLng {
        // elapsedRealtimeNanos follows the same clock as time, in nanoseconds.
        time += 10_000
        val at = time
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; speed = 2f; time = at
            elapsedRealtimeNanos = at * 1_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idleWorker()
        return LatLng(lat, lng)
    }

    /**
     * Reads the newest status broadcast; the !! fails the test when none was sent or the extra is
     * missing.
     */
    private fun lastStatus(): LocationServiceStatus =
        shadowOf(app).broadcastIntents.last { it.action == LocationService.NOTIFY_CURRENT_STATUS_ACTION }
            .getParcelableExtra("location_service_current_status")!!

    @Test
    fun recordingKeepsEveryFixAndTheDistanceAndContinuingAppends() {
        val service = request(0)
        // The status broadcast sent on start carries the id of the new record.
        val recordId = lastStatus().recordId!!
        assertTrue(lastStatus().recording)
        assertEquals(recordId, PreferenceHelper.recordingId)
        val points = listOf(fix(35.28, 139.70), fix(35.29, 139.71), fix(35.30, 139.71))
        // Left out of points, so the stored point list must equal only the three fixes above.
        fix(35.40, 139.80, accuracy = 200f) // too inaccurate to record (voyageRecordAccuracy is on by default)
        request(2, service)
        assertEquals(false, lastStatus().recording)
        assertNull(PreferenceHelper.recordingId)

        // One record, its points in the order they were fixed, and a distance within 0.5 of
        // MapLocation.totalDistance over the same points.
        offMain {
            val records = MyDatabase.db.recordDao().getAll()
            assertEquals(1, records.size)
            assertEquals(points, MyDatabase.db.recordPointDao().findByRecordId(recordId).map { it.point })
            assertEquals(MapLocation.totalDistance(points), records[0].distance, 0.5f)
        }

        // Continuing the record: a new service run appends to it, its distance going on from the last point.
        val again = request(0, continuationId = recordId)
        assertEquals(recordId, lastStatus().recordId)
        val more = points + fix(35.31, 139.72)
        request(2, again)
        offMain {
            // Continuing must not add a second record.
            assertEquals(1, MyDatabase.db.recordDao().getCount())
            assertEquals(more, MyDatabase.db.recordPointDao().findByRecordId(recordId).map { it.point })
            assertEquals(MapLocation.totalDistance(more), MyDatabase.db.recordDao().findById(recordId)!!.distance, 0.5f)
        }
    }
}
