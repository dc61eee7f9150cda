/*
 * Round-trips the app's own data through BackupUtil under Robolectric: spots, plans, records and
 * their points are written, backed up to a folder, and then read back after the tables are
 * cleared, either from the shared zip or from the folder itself. Backup and restore report through
 * callbacks, so the two helpers wait on a CountDownLatch before the test thread reads what the
 * callback stored. Each test body runs through offMain. Before each test, setUp calls
 * forgetFileProviderRoots and reloads the spot cache.
 */
package jp.dordetia.nps.util

import android.content.Intent
import android.net.Uri
import com.mapbox.mapboxsdk.geometry.LatLng
import java.io.File
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.forgetFileProviderRoots
import jp.dordetia.nps.offMain
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.LineType
import jp.dordetia.nps.map.MyColor
import jp.dordetia.nps.map.MySpotIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackupUtilTest {
    /**
     * A getter rather than a stored value, so it is read from RuntimeEnvironment each time it is
     * used.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = offMain {
        forgetFileProviderRoots()
        EntityCache.loadMySpotList(true)
    }

    /**
     * Blocks for up to 20 seconds for the first callback. The folder is kept only when that
     * callback reports success, so a failed backup ends in a NullPointerException at the final !!
     * rather than a null return.
     */
    private fun backup(): File {
        val latch = CountDownLatch(1)
        var dir: File? = null
        BackupUtil.createNewBackup(context, false, { ok, created, _ ->
            if (ok) dir = created
            latch.countDown()
        }, { _, _ -> })
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return dir!!
    }

    /**
     * Hands run a callback that records (ok, message) and then releases the latch. If the callback
     * does not fire within 20 seconds, the assertTrue fails instead of the default (false, "")
     * being returned.
     */
    private fun restore(run: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        val latch = CountDownLatch(1)
        var result = Pair(false, "")
        run { ok, message -> result = Pair(ok, message); latch.countDown() }
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun backupSharedAsZipRestoresSpotsPlansAndRecords() = offMain {
        // colorAlpha 128 is 0x80, and the restored spot must put it in front of unknownColor's six
        // hex digits, giving "#80123456".
        EntityCache.insertMySpot(MySpot(name = "港", latitude = 35.1, longitude = 139.2, memo = "m",
            color = MyColor.UNKNOWN, unknownColor = "#123456", colorAlpha = 128, icon = MySpotIcon.FLAG2,
            createdAt = Date(1_600_000_000_000)))
        MyDatabase.db.planDao().insert(Plan(name = "計画", color = MyColor.GREEN, colorAlpha = 200, lineType = LineType.DASHED,
            points = listOf(LatLng(35.0, 139.0), LatLng(35.2, 139.3)), departureAt = Date(1_600_000_000_000)))
        val recordId = MyDatabase.db.recordDao().insert(Record(name = "記録", visible = false)).toInt()
        MyDatabase.db.recordPointDao().insertAll(listOf(
            RecordPoint(recordId = recordId, point = LatLng(35.0, 139.0), speed = 1f, accuracy = 5f, createdAt = Date(1_600_000_000_000)),
            RecordPoint(recordId = recordId, point = LatLng(35.01, 139.0), speed = 2f, accuracy = 6f, createdAt = Date(1_600_000_060_000))))

        val dir = backup()
        // Each record gets its own file named from its id, so this single record adds
        // record_<id>.json beside the four fixed files.
        assertTrue(listOf("mypoints.json", "plans.json", "routes.json", "record_$recordId.json", "backup.json")
            .all { File(dir, it).isFile })
        // The zip reaches restore only as the Uri in EXTRA_STREAM, which is read after the tables
        // are wiped.
        val zip = BackupUtil.backupShareIntent(context, dir).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!

        // After the wipe, each single() below passes only if exactly one row came back from the
        // zip.
        MyDatabase.clearMyTables()
        assertEquals(Pair(true, ""), restore { BackupUtil.restoreBackupZip(context, zip, it) { _, _ -> } })

        val spot = EntityCache.mySpotList.single()
        assertEquals("港", spot.name)
        assertEquals("#80123456", spot.colorString(context))
        assertEquals(MySpotIcon.FLAG2, spot.icon)
        assertEquals(1_600_000_000_000, spot.createdAt.time)
        val plan = MyDatabase.db.planDao().getAll().single()
        assertEquals(MyColor.GREEN to 200, plan.color to plan.colorAlpha)
        assertEquals(LineType.DASHED, plan.lineType)
        assertEquals(listOf(LatLng(35.0, 139.0), LatLng(35.2, 139.3)), plan.points)
        val record = MyDatabase.db.recordDao().getAll().single()
        assertEquals("記録" to false, record.name to record.visible)
        val points = MyDatabase.db.recordPointDao().findByRecordId(record.id!!)
        assertEquals(listOf(1_600_000_000_000, 1_600_000_060_000), points.map { it.createdAt.time })
        // endAt is not passed when the record is inserted. Matching the later point's time, one
        // minute after the first, shows that restore fills it from the points.
        assertEquals(Date(1_600_000_060_000), record.endAt)
    }

    @Test
    fun restoreFromBackupFolderAndRejectsFolderWithoutBackupJson() = offMain {
        EntityCache.insertMySpot(MySpot(name = "a", latitude = 1.0, longitude = 2.0))
        val dir = backup()
        // Spot "b" is added after the backup, so restoring the folder must drop it and leave only
        // "a".
        EntityCache.insertMySpot(MySpot(name = "b", latitude = 1.0, longitude = 2.0))

        assertEquals(Pair(true, ""), restore { BackupUtil.restoreBackupCache(context, dir, it) { _, _ -> } })
        assertEquals(listOf("a"), EntityCache.mySpotList.map { it.name })

        // Without backup.json the folder is refused. Reading mySpotDao directly shows that the
        // refused restore left the rows from the earlier restore in place.
        File(dir, "backup.json").delete()
        assertEquals(false, restore { BackupUtil.restoreBackupCache(context, dir, it) { _, _ -> } }.first)
        assertEquals(listOf("a"), MyDatabase.db.mySpotDao().getAll().map { it.name })
    }

    @Test
    fun onlyTheNewestBackupsUpToTheLimitAreKept() = offMain {
        // With a limit of 2 and three backups, only the last two remain, listed newest first. The
        // 5 ms pause puts each backup later than the one before it.
        PreferenceHelper.backupSaveLimit = 2
        val made = (1..3).map { backup().also { Thread.sleep(5) } }
        assertEquals(made.drop(1).reversed(), BackupUtil.backupDirs(context))
    }
}
