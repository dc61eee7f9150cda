package jp.dordetia.nps.stubserver

import jp.dordetia.nps.db.entity.MarintikGpx
import jp.dordetia.nps.util.GpxUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The hosts/TLS setting at work: the app's own OkHttp download of a route GPX
 *  (https://charts.example/gpxdl/<filename>), made inside Robolectric, resolves to this machine,
 *  trusts the build's certificate and gets the stand-in server's file. */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    @Test
    fun marintikGpxDownloadReachesTheStandIn() {
        StubServer.ensureStarted()
        val gpx = MarintikGpx(null, 1, 1, "route 1", "1/plan.gpx", null)
        val files = GpxUtil.downloadMarintikGpxFiles(RuntimeEnvironment.getApplication(), listOf(gpx))
        val served = File(System.getProperty("stubserver.data"), "routes/1/plan.gpx")
        assertArrayEquals(served.readBytes(), files.getValue(gpx).readBytes())
    }
}
