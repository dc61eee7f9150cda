/*
 * Drives the backup dialog inside the shared Robolectric host activity. Each test makes backups
 * through BackupUtil or through the dialog's own buttons, opens BackupDialogFragment, and then
 * polls its list, the host's recorded callbacks and the backup directories on disk. setUp runs on
 * a worker through offMain: it calls forgetFileProviderRoots, reloads the my-spot cache and
 * inserts one spot, so every backup has data to hold.
 */
package jp.dordetia.nps.fragment

import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.forgetFileProviderRoots
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.offMain
import jp.dordetia.nps.util.BackupUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BackupDialogTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and its own empty
     * calls list.
     */
    private val host = PremiumTestHost.start()

    @Before
    fun setUp() = offMain {
        forgetFileProviderRoots()
        EntityCache.loadMySpotList(true)
        EntityCache.insertMySpot(MySpot(name = "港", latitude = 35.1, longitude = 139.2))
    }

    /**
     * Blocks until BackupUtil reports a new backup, then returns its directory. The first callback
     * stores the directory and counts the latch down. The second callback is the other outcome and
     * is ignored here. If 60 seconds pass first, the assertTrue fails the test.
     */
    private fun backup(): File {
        val latch = CountDownLatch(1)
        var dir: File? = null
        BackupUtil.createNewBackup(host, false, { _, created, _ -> dir = created; latch.countDown() }, { _, _ -> })
        assertTrue(latch.await(60, TimeUnit.SECONDS))
        // The short sleep keeps backups that are made back to back apart in time.
        Thread.sleep(5)
        // The latch is only counted down after dir is assigned, so the !! cannot hit null once the
        // await succeeds.
        return dir!!
    }

    /**
     * Tags the dialog with its class name and runs the looper once, so its views exist on return.
     */
    private fun open(): BackupDialogFragment = show(BackupDialogFragment(), host.supportFragmentManager)

    private fun BackupDialogFragment.rows() = view<RecyclerView>(R.id.recyclerView)

    @Test
    fun createShareAndTheNewestIsSharedOnceNothingChanged() {
        val dialog = open()
        waitUntil { dialog.view<TextView>(R.id.historyMessageTextView).text.contains("新しいデータがあります") }
        waitUntil { dialog._canCreateNew } // set on the worker just after the message shows
        dialog.view<TextView>(R.id.createBackupButton).performClick()
        // Creating a backup starts a share intent and also refreshes the list. Both must hold
        // before the intent is taken.
        waitUntil { shadowOf(host).peekNextStartedActivity() != null && dialog.rows().adapter!!.itemCount == 1 }
        assertEquals(Intent.ACTION_SEND, shadowOf(host).nextStartedActivity.action)
        assertEquals(1, BackupUtil.backupDirs(host).size)
    }

    @Test
    fun lowerKeepCountDeletesTheOldestAndIntervalIsStored() {
        // The backups are made oldest first, so dirs[2] is the newest and the only one a keep
        // count of 1 leaves.
        val dirs = listOf(backup(), backup(), backup())
        val dialog = open()
        waitUntil { dialog.rows().adapter!!.itemCount == 3 }
        dialog.view<TextView>(R.id.backupSettingButton).performClick()
        idle()
        val setting = dialog.childFragmentManager.shown<BackupSettingDialogFragment>()
        // Position 0 stands for a keep count of 1. The alert confirmed below applies it by
        // deleting the two older directories.
        setting.view<Spinner>(R.id.saveCountSpinner).setSelection(0) // 1件
        idle()
        confirmLatestAlert()
        waitUntil { dialog.rows().adapter!!.itemCount == 1 }
        assertEquals(1, PreferenceHelper.backupSaveLimit)
        assertEquals(listOf(dirs[2]), BackupUtil.backupDirs(host))
        // The interval is stored as the spinner position itself, 2 here.
        setting.view<Spinner>(R.id.createIntervalSpinner).setSelection(2) // 毎週
        idle()
        assertEquals(2, PreferenceHelper.backupInterval)
    }

    @Test
    fun rowRestoresSharesAndDeletes() {
        val dir = backup()
        val dialog = open()
        waitUntil { dialog.rows().adapter!!.itemCount == 1 }
        // Lays the RecyclerView out at 1000×1000 by hand. Without a layout pass,
        // findViewHolderForAdapterPosition returns null and the !! fails.
        fun selectRow(): BackupItemSelectDialogFragment {
            dialog.rows().measure(0, 0); dialog.rows().layout(0, 0, 1000, 1000)
            dialog.rows().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.layout)!!.performClick()
            idle()
            return dialog.childFragmentManager.shown()
        }
        var item = selectRow()
        item.view<TextView>(R.id.restoreButton).performClick()
        idle()
        confirmLatestAlert()
        waitUntil { "backupItemRestored" in host.calls }

        item = selectRow()
        item.view<TextView>(R.id.openOtherAppButton).performClick()
        assertEquals(Intent.ACTION_SEND, shadowOf(host).nextStartedActivity.action)
        item.view<TextView>(R.id.deleteButton).performClick()
        idle()
        confirmLatestAlert()
        waitUntil { dialog.rows().adapter!!.itemCount == 0 }
        assertFalse(dir.exists())
    }

    @Test
    fun failedRestoreShowsWhyAndIsNotReported() {
        val dir = backup()
        // Removing backup.json keeps the directory in the list but makes its restore fail.
        File(dir, "backup.json").delete()
        val dialog = open()
        waitUntil { dialog.rows().adapter!!.itemCount == 1 }
        // Opens the item dialog straight from a BackupListItem built on the damaged directory,
        // without a laid-out row.
        dialog.onClickRow(jp.dordetia.nps.dto.BackupListItem.newInstance(dir))
        idle()
        dialog.childFragmentManager.shown<BackupItemSelectDialogFragment>().view<TextView>(R.id.restoreButton).performClick()
        idle()
        confirmLatestAlert()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("不正なバックアップデータです", ShadowToast.getTextOfLatestToast())
        // A failed restore shows a toast and never reaches the host's backupItemRestored.
        assertFalse("backupItemRestored" in host.calls)
    }
}
