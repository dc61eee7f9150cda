/*
 * Checks the conversion of an old seamap2.sqlite database. The test writes one point, one route
 * and two route records in the old table layout. It confirms that migrateDBIfNecessary signals
 * completion without copying anything, then calls migrateDatabase on the still-open old handle.
 * Last, it compares the converted spot, record and track points field by field.
 */
package jp.dordetia.nps.util

import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OldKaizuVMigrateUtilTest {

    @Test
    fun oldAppDatabaseIsNotMigratedInThisFlavourButItsConversionWorks() = offMain {
        val context = RuntimeEnvironment.getApplication()
        // The database folder may not exist yet, and SQLite cannot create a file inside a missing
        // directory.
        val path = context.getDatabasePath("seamap2.sqlite").apply { parentFile!!.mkdirs() }
        val old = SQLiteDatabase.openOrCreateDatabase(path, null)
        old.execSQL("CREATE TABLE mst_mypoint (_id INTEGER PRIMARY KEY, point_name TEXT, lat REAL, lon REAL, memo TEXT, map_show INTEGER, icon_name TEXT, icon_color TEXT, r_date INTEGER)")
        old.execSQL("CREATE TABLE trn_route (_id INTEGER PRIMARY KEY, map_name TEXT, memo TEXT, map_show INTEGER, route_color TEXT, start_date TEXT, end_date TEXT, icon_uri INTEGER, dash_pattern TEXT, line_width REAL)")
        old.execSQL("CREATE TABLE trn_route_record (_id INTEGER PRIMARY KEY, route_id INTEGER, lat REAL, lon REAL, accuracy REAL, speed REAL, record_time REAL)")
        old.execSQL("INSERT INTO mst_mypoint VALUES (1, '岬', 35.0, 139.0, NULL, 0, 'flag', 'green', 1600000000)")
        old.execSQL("INSERT INTO trn_route VALUES (1, '航跡', NULL, 1, 'red', '2020-09-13 12:00:00', NULL, 0, '0.1,2.0', 2.0)")
        old.execSQL("INSERT INTO trn_route_record VALUES (1, 1, 35.0, 139.0, 5, 1.5, 1600000000.5)")
        old.execSQL("INSERT INTO trn_route_record VALUES (2, 1, 35.01, 139.0, 5, 1.5, 1600000060)")
        old.version = 30

        // this flavour returns at once and leaves the old database alone
        val latch = CountDownLatch(1)
        OldKaizuVMigrateUtil.migrateDBIfNecessary(context, { latch.countDown() }) { _, _ -> }
        // await gives false if the callback has not run within 10 seconds, so the test fails
        // instead of hanging.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        EntityCache.loadMySpotList(true)
        assertEquals(0, EntityCache.mySpotList.size)

        OldKaizuVMigrateUtil.migrateDatabase(context, old) { _, _ -> }
        // The handle is closed only after migrateDatabase, which reads from it.
        old.close()
        val spot = EntityCache.mySpotList.single()
        // r_date 1600000000 in seconds becomes 1_600_000_000_000 ms, and map_show 0 becomes
        // visible false.
        assertEquals(listOf<Any>("岬", false, MyColor.GREEN, 1_600_000_000_000), listOf(spot.name, spot.visible, spot.color, spot.createdAt.time))
        val record = MyDatabase.db.recordDao().getAll().single()
        assertEquals(Triple(MyColor.RED, LineType.DOTTED, 2f), Triple(record.color, record.lineType, record.lineWidth))
        val points = MyDatabase.db.recordPointDao().findByRecordId(record.id!!)
        // The fraction of record_time 1600000000.5 survives the conversion, giving
        // 1_600_000_000_500 ms.
        assertEquals(listOf(1_600_000_000_500, 1_600_000_060_000), points.map { it.createdAt.time })
        // The two points lie 0.01° of latitude apart, about 1.1 km, so the computed distance must
        // exceed 1000.
        assertTrue(record.distance > 1000f)
    }
}
