/*
 * Round-trips spots, plans and records through GPX. The first test exports each kind with
 * GpxUtil's share intents and clears the tables. It then counts and imports the exports again:
 * spots and plans through files written to the cache folder, and the record through its shared
 * Uri. The second test imports a hand-written GPX with zone offsets, fractional seconds, a named
 * route and a track split over two segments. The analyze calls return counts as a Triple, which
 * the assertions read as spots, plans and records.
 */
package jp.dordetia.nps.util

import android.content.Intent
import android.net.Uri
import com.mapbox.mapboxsdk.geometry.LatLng
import java.io.File
import java.util.Date
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon
import jp.dordetia.nps.forgetFileProviderRoots
import jp.dordetia.nps.offMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GpxUtilTest {

    @Test
    fun exportedSpotsPlansAndRecordsImportBack() = offMain {
        val context = RuntimeEnvironment.getApplication()
        forgetFileProviderRoots()
        EntityCache.loadMySpotList(true)
        // The name holds <, & and >, so the export must escape them and the import must restore
        // them exactly.
        EntityCache.insertMySpot(MySpot(name = "<港&湾>", latitude = 35.5, longitude = 139.75, memo = "メモ",
            color = MyColor.RED, colorAlpha = 200, icon = MySpotIcon.FLAG2, createdAt = Date(1_600_000_000_000)))
        MyDatabase.db.planDao().insert(Plan(name = "計画", color = MyColor.BLUE, lineWidth = 5f, lineType = LineType.DOTTED,
            points = listOf(LatLng(35.0, 139.0), LatLng(35.1, 139.1)),
            departureAt = Date(1_600_000_000_000), arrivalAt = Date(1_600_003_600_000)))
        // No start or end is given here, and later assertions expect both to match the first and
        // last point times.
        val recordId = MyDatabase.db.recordDao().insert(Record(name = "記録", color = MyColor.TEAL)).toInt()
        MyDatabase.db.recordPointDao().insertAll(listOf(
            RecordPoint(recordId = recordId, point = LatLng(35.0, 139.0), speed = 1.5f, accuracy = 5f, createdAt = Date(1_600_000_000_000)),
            RecordPoint(recordId = recordId, point = LatLng(35.0, 139.01), speed = 2.5f, accuracy = 6f, createdAt = Date(1_600_000_030_000))))

        // each share clears the gpx cache folder, so each file is read before the next one is made
        fun text(uri: Uri) = context.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        val spots = text(GpxUtil.myPointShareIntent(context, EntityCache.mySpotList).getParcelableExtra(Intent.EXTRA_STREAM)!!)
        val plans = text(GpxUtil.planShareIntent(context, MyDatabase.db.planDao().getAll())
            .getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single())
        // Shared last, so no later share clears its file, and the Uri still opens after the tables
        // are cleared.
        val recordUri = GpxUtil.recordShareIntent(context, MyDatabase.db.recordDao().getAll())
            .getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        // After this, each single() below proves that exactly one row came back from the import.
        MyDatabase.clearMyTables()

        // The exported texts are written to new files, because the later shares cleared the cache
        // folder that held them.
        val files = listOf(spots, plans).mapIndexed { i, gpx -> File(context.cacheDir, "in$i.gpx").apply { writeText(gpx) } }
        assertEquals(Triple(1, 0, 0), GpxUtil.analyzeCacheGpx(context, files[0]))
        assertEquals(Triple(0, 1, 0), GpxUtil.analyzeCacheGpx(context, files[1]))
        assertEquals(Triple(0, 0, 1), GpxUtil.analyzeShareGpx(context, recordUri))
        files.forEach { GpxUtil.importCacheGpx(context, it) }
        GpxUtil.importSharedGpx(context, recordUri)

        val spot = EntityCache.mySpotList.single()
        assertEquals(listOf("<港&湾>", "メモ"), listOf(spot.name, spot.memo))
        assertEquals(LatLng(35.5, 139.75), spot.latLng())
        // Color, alpha and icon must survive the trip, not only the name and position.
        assertEquals(Triple(MyColor.RED, 200, MySpotIcon.FLAG2), Triple(spot.color, spot.colorAlpha, spot.icon))
        assertEquals(1_600_000_000_000, spot.createdAt.time)
        val plan = MyDatabase.db.planDao().getAll().single()
        assertEquals(listOf(LatLng(35.0, 139.0), LatLng(35.1, 139.1)), plan.points)
        assertEquals(Triple(MyColor.BLUE, 5f, LineType.DOTTED), Triple(plan.color, plan.lineWidth, plan.lineType))
        assertEquals(Date(1_600_003_600_000), plan.arrivalAt)
        val record = MyDatabase.db.recordDao().getAll().single()
        assertEquals("記録" to MyColor.TEAL, record.name to record.color)
        assertEquals(Date(1_600_000_000_000) to Date(1_600_000_030_000), record.startAt to record.endAt)
        val points = MyDatabase.db.recordPointDao().findByRecordId(record.id!!)
        assertEquals(listOf(1.5f, 2.5f), points.map { it.speed })
        assertEquals(listOf(LatLng(35.0, 139.0), LatLng(35.0, 139.01)), points.map { it.point })
    }

    @Test
    fun zonedTimesEverySegmentAndTheRoutesOwnNameAreImported() = offMain {
        val context = RuntimeEnvironment.getApplication()
        EntityCache.loadMySpotList(true)
        // Subtracting the +09:00 offset from these times gives the instants asserted below,
        // starting at 1_600_000_000_000 ms.
        val file = File(context.cacheDir, "zoned.gpx").apply { writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <gpx version="1.1" creator="other" xmlns="http://www.topografix.com/GPX/1/1">
            <wpt lat="35.5" lon="139.75"><time>2020-09-13T21:26:40+09:00</time><name>港</name></wpt>
            <rte><name>計画</name><rtept lat="35.0" lon="139.0"><name>出港</name></rtept><rtept lat="35.1" lon="139.1"><name>入港</name></rtept></rte>
            <trk><name>記録</name><trkseg><trkpt lat="35.0" lon="139.0"><time>2020-09-13T21:26:40.500+09:00</time></trkpt></trkseg>
            <trkseg><trkpt lat="35.0" lon="139.01"><time>2020-09-13T21:27:10+09:00</time></trkpt></trkseg></trk></gpx>""") }

        // Imported without an analyze step first.
        GpxUtil.importCacheGpx(context, file)

        assertEquals(1_600_000_000_000, EntityCache.mySpotList.single().createdAt.time)
        // The plan takes the rte name, not the names of its points.
        assertEquals("計画", MyDatabase.db.planDao().getAll().single().name)
        val record = MyDatabase.db.recordDao().getAll().single()
        // The .500 fraction is kept as 500 ms, and the points of both trkseg elements end up under
        // one record.
        assertEquals(listOf(1_600_000_000_500, 1_600_000_030_000),
            MyDatabase.db.recordPointDao().findByRecordId(record.id!!).map { it.createdAt.time })
    }
}
