/*
 * Drives SplashActivity through AppStart under Robolectric for three ways a start can go: a backup
 * zip opened from outside, a GPX opened from another app while the activity is recreated during
 * the import, and a newer map style offered at start. Each test hands AppStart an answer callback
 * that sees the dialogs shown and taps the wanted button. Afterwards it checks the database,
 * EntityCache or PreferenceHelper. Database work goes through offMain because Room refuses the
 * main thread.
 */
package jp.dordetia.nps

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.EntityCache
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.fragment.GpxImportDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.BackupUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /** The shared zip leaves this test's data directory in FileProvider's cache; later tests share files too. */
    @After
    fun forgetSharedRoots() = forgetFileProviderRoots()

    @Test
    fun aBackupZipOpenedFromOutsideIsRestoredThenTheAppStarts() {
        val context = RuntimeEnvironment.getApplication()
        // The zip's content URI is built by FileProvider, so its root cache is emptied first to
        // resolve against this test's data directory.
        forgetFileProviderRoots()
        // One spot gives the backup something that the restore must bring back.
        offMain { EntityCache.insertMySpot(MySpot(name = "港", latitude = 35.1, longitude = 139.2)) }
        val done = CountDownLatch(1)
        var dir: File? = null
        // The backup runs asynchronously: the success callback hands over the created directory
        // and opens the latch. Failures are ignored, so a failed backup shows only as the
        // 20-second await returning false.
        BackupUtil.createNewBackup(context, false, { _, created, _ -> dir = created; done.countDown() }, { _, _ -> })
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // The share intent's EXTRA_STREAM is the zip's content URI, which is what another app
        // would pass in with ACTION_VIEW.
        val zip = BackupUtil.backupShareIntent(context, dir!!).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // With the tables emptied, the spot can be found later only if the restore put it back.
        offMain { MyDatabase.clearMyTables() }

        var asked = false
        // Only an AlertDialog whose positive button carries the restore label is answered; other
        // dialogs are left to AppStart.
        AppStart(answer = { dialog ->
            val restore = (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
            if (restore?.text == "リストアする") {
                asked = true
                restore.performClick()
            }
        }).launch(Intent(Intent.ACTION_VIEW).setDataAndType(zip, "application/zip"))

        assertTrue(asked)
        // The restored latitude must equal the seeded 35.1 to within 1e-9.
        assertEquals(35.1, offMain { MyDatabase.db.mySpotDao().findByName("港") }!!.latitude, 1e-9)

        // OK on the restart notice restarts the app at its main entry; safe mode keeps its own
        while (shadowOf(context).nextStartedActivity != null) continue
        // single fails if no dialog, or more than one, has a message starting with the
        // restore-complete text.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("リストア完了しました") == true }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click's work is posted, so the main looper is idled before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SplashActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        // Asks the package manager for launcher activities, to check that safe mode still has its
        // own entry next to SplashActivity, in that order.
        val launchers = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
        assertEquals(listOf(SplashActivity::class.java.name, SafeModeActivity::class.java.name), launchers.map { it.activityInfo.name })
    }

    @Test
    fun aGpxOpenedFromOutsideIsImportedThoughTheScreenTurnsMeanwhile() {
        val context = RuntimeEnvironment.getApplication()
        // Fills EntityCache from the still empty spot table, so at the end the list holds only
        // what the import added.
        offMain { EntityCache.loadMySpotList(true) }
        val gpx = """<?xml version="1.0" encoding="UTF-8"?><gpx version="1.1" creator="other"
            xmlns="http://www.topografix.com/GPX/1/1"><wpt lat="35.5" lon="139.75"><name>入江</name></wpt></gpx>"""
        val uri = Uri.parse("content://other.app/spot.gpx")
        // the import's read (and any later one) waits until the screen has turned
        val turned = CountDownLatch(1)
        val opened = AtomicInteger()
        // The supplier counts opens. The first read (the analysis when the dialog shows) returns
        // at once. From the second read on, each waits up to 20 seconds for turned.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) {
            if (opened.incrementAndGet() > 1) turned.await(20, TimeUnit.SECONDS)
            gpx.byteInputStream()
        }
        // lateinit because the answer callback refers to start itself.
        lateinit var start: AppStart
        start = AppStart(answer = { dialog ->
            val importButton = dialog.findViewById<View>(R.id.importButton)
            if (importButton != null && turned.count > 0) {
                // The import button is enabled only once the GPX has been analysed.
                pumpUntil("the GPX to be analysed") { importButton.isEnabled }
                importButton.performClick()
                // The activity is recreated while the import's read is blocked, and start.splash
                // now points at the new instance, so the checks below read the live screen.
                start.splash = start.splashController.recreate().get()
                // the new screen asks for the photo permission again, and is refused again
                assertTrue(start.refusePhotoPermission())
                // Lets the blocked read go on, so the import ends after the screen has turned.
                turned.countDown()
            }
        })
        start.launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"))

        // the live activity heard of the import and went on to the app, with no second dialog left
        assertTrue(start.splash.isFinishing)
        assertTrue(start.splash.supportFragmentManager.fragments.none { it is GpxImportDialogFragment })
        // single also proves the waypoint was stored once and no other spot exists.
        assertEquals("入江", offMain { EntityCache.mySpotList.single().name })
    }

    @Test
    fun aNewerServedStyleIsAppliedOnceTheUserAgrees() {
        // Stores a style name other than the one expected at the end, so the start offers a
        // change.
        PreferenceHelper.styleJsonName = "newpec-style-0.json"
        var asked = false
        AppStart(answer = { dialog ->
            if (dialog is android.app.AlertDialog && shadowOf(dialog).message == dialog.context.getString(R.string.new_style_dialog_message)) {
                asked = true
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }).launch()
        assertTrue(asked)
        // The stored name changes only because the positive button was pressed.
        assertEquals("newpec-style-1.json", PreferenceHelper.styleJsonName)
    }
}
