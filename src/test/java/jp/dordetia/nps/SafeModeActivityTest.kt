/*
 * Backs up one MySpot and one visible record with its point, empties the tables, then launches
 * SafeModeActivity as the launcher would. It checks that two services are started with
 * request_code 2, restores the listed backup through BackupItemSelectDialogFragment and its
 * confirming alert, and then hides every record. The setup runs in offMain because it uses the
 * database and blocks on a latch. The UI steps pair each click with idle or waitUntil from the
 * fragment test helpers.
 */
package jp.dordetia.nps

import android.content.Intent
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.db.entity.RecordPoint
import jp.dordetia.nps.fragment.BackupItemSelectDialogFragment
import jp.dordetia.nps.fragment.confirmLatestAlert
import jp.dordetia.nps.fragment.idle
import jp.dordetia.nps.fragment.shown
import jp.dordetia.nps.fragment.view
import jp.dordetia.nps.fragment.waitUntil
import jp.dordetia.nps.util.BackupUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafeModeActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun safeModeStopsTheServicesRestoresABackupAndHidesAllRecords() {
        // The order is needed: the backup is taken after the inserts and before clearMyTables, so
        // only the restore can bring the rows back.
        offMain {
            forgetFileProviderRoots()
            EntityCache.loadMySpotList(true)
            EntityCache.insertMySpot(MySpot(name = "港", latitude = 35.1, longitude = 139.2))
            val recordId = MyDatabase.db.recordDao().insert(Record(name = "記録", visible = true)).toInt()
            MyDatabase.db.recordPointDao().insertAll(listOf(RecordPoint(recordId = recordId, point = LatLng(35.0, 139.0),
                speed = 1f, accuracy = 5f, createdAt = Date(1_600_000_000_000))))
            val latch = CountDownLatch(1)
            // The backup completes asynchronously; its first callback releases the latch, and the
            // test fails if that takes more than 20 seconds.
            BackupUtil.createNewBackup(context, false, { _, _, _ -> latch.countDown() }, { _, _ -> })
            assertTrue(latch.await(20, TimeUnit.SECONDS))
            MyDatabase.clearMyTables()
            // The cache is reloaded after the tables are emptied, so the later check on mySpotList
            // shows what the restore put back rather than the old cache.
            EntityCache.loadMySpotList(true)
        }

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SafeModeActivity::class.java)
        val activity = Robolectric.buildActivity(SafeModeActivity::class.java, launcher).setup().get()
        // Each nextStartedService call takes one intent off the queue; listOfNotNull drops a
        // missing one, so fewer than two starts fail the equality check.
        val started = listOfNotNull(shadowOf(context).nextStartedService, shadowOf(context).nextStartedService)
        assertEquals(listOf(2, 2), started.map { it.getIntExtra("request_code", -1) })

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The wait also requires a laid-out child, because the click goes to that row's view and
        // not to the adapter.
        waitUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        list.getChildAt(0).performClick()
        idle()
        val fragment = activity.supportFragmentManager.fragments.first()
        fragment.childFragmentManager.shown<BackupItemSelectDialogFragment>().view<View>(R.id.restoreButton).performClick()
        idle()
        // The restore goes ahead only once the latest alert is confirmed, and it then completes
        // asynchronously, hence the polling below.
        confirmLatestAlert()
        waitUntil { offMain { MyDatabase.db.recordDao().getAll().size } == 1 }
        assertEquals(listOf("港"), EntityCache.mySpotList.map { it.name })

        activity.findViewById<View>(R.id.disableAllRecordButton)!!.performClick()
        // Passes once no record is reported visible, checked off the main thread.
        waitUntil { offMain { MyDatabase.db.recordDao().getAllVisible().isEmpty() } }
    }
}
