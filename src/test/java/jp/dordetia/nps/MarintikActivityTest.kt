package jp.dordetia.nps

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.fragment.GpxDownloadDialogFragment
import jp.dordetia.nps.fragment.MarintikDetailFragment
import jp.dordetia.nps.stubserver.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The route catalogue as MainActivity's drawer opens it (request 5), against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MarintikActivityTest {

    @Test
    fun eachRoutesGpxFilesDownloadAndImportIntoTheDatabase() {
        StubServer.ensureStarted()
        // the device creates the manifest's providers at start; Robolectric only on demand
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val controller = Robolectric.buildActivity(MarintikActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MarintikActivity::class.java)).setup()
        val activity = controller.get()
        // the catalogue view is made again on each return from a route
        fun route(position: Int) = activity.findViewById<RecyclerView>(R.id.recyclerView)?.findViewHolderForAdapterPosition(position)
        idleUntil { route(1) != null }
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView)!!.adapter!!.itemCount)

        fun detail() = controller.get().supportFragmentManager.findFragmentById(R.id.container) as MarintikDetailFragment
        fun importButton() = (detail().childFragmentManager.findFragmentByTag(GpxDownloadDialogFragment::class.simpleName)
            as DialogFragment?)?.dialog?.findViewById<Button>(R.id.importButton)
        // opens the route's detail, downloads its files and waits for the import dialog to allow import
        fun openImport(position: Int) {
            idleUntil { route(position) != null }
            route(position)!!.itemView.findViewById<View>(R.id.imageView)!!.performClick()
            idleUntil { activity.findViewById<Button>(R.id.vDownloadButton)?.isEnabled == true }
            activity.findViewById<Button>(R.id.vDownloadButton)!!.performClick()
            idleUntil { importButton()?.isEnabled == true }
        }

        for (position in 0..1) {
            openImport(position)
            importButton()!!.performClick()
            idleUntil { detail().childFragmentManager.fragments.isEmpty() }
            shadowOf(activity).clickMenuItem(android.R.id.home)
        }

        assertEquals(listOf("北浜から南岬へ"), offMain { MyDatabase.db.planDao().getAll().map { it.name } })
        assertEquals(listOf("東航路周回"), offMain { MyDatabase.db.recordDao().getAll().map { it.name } })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        // the screen turns while the first route imports again: the live screen hears of it
        openImport(0)
        // its first write waits until the screen has turned
        val held = CountDownLatch(1)
        val turned = CountDownLatch(1)
        thread { MyDatabase.db.runInTransaction { held.countDown(); turned.await(20, TimeUnit.SECONDS) } }
        held.await()
        importButton()!!.performClick()
        controller.recreate()
        turned.countDown()
        idleUntil { detail().childFragmentManager.fragments.isEmpty() }
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
        assertEquals(listOf("北浜から南岬へ", "北浜から南岬へ"), offMain { MyDatabase.db.planDao().getAll().map { it.name } })
    }
}
