/*
 * Provides a Robolectric activity that implements the dialogs' listener interfaces and appends one
 * short string per callback to calls, plus the helpers the fragment tests share. Tests create it
 * with start, open dialogs with show, find child dialogs with shown and their views with view, and
 * wait with waitUntil. waitUntil keeps idling the paused main looper so that work posted from
 * worker threads gets run. The strings in calls, a callback name plus its value, are exactly what
 * the tests compare.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.dordetia.nps.AppStart
import jp.dordetia.nps.R
import jp.dordetia.nps.dto.LayerSetting
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Stands where MainActivity will open these dialogs (not in the build yet): it implements the
 * listeners MainActivity implements for them and records what reaches it.
 */
class PremiumTestHost : AppCompatActivity(),
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener,
    BackupDialogFragment.BackupFragmentListener,
    LayerSettingDialogFragment.OnChangeLayerSettingListener,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {
    /**
     * Each callback appends one entry in call order. Tests compare either the whole list or its
     * last entry.
     */
    val calls = mutableListOf<String>()

    override fun resetMapDatabase() { calls += "resetMapDatabase" }
    override fun deleteDownloadedMap() { calls += "deleteDownloadedMap" }
    override fun cacheClear() { calls += "cacheClear" }
    override fun backupItemRestored() { calls += "backupItemRestored" }
    override fun onChangeLayerSetting(layerSetting: LayerSetting) { calls += "layerSetting" }
    override fun onChangeTidalTime(dateTimeString: String) { calls += "tidal $dateTimeString" }
    override fun onChangeWindSpeedTime(dateTime: Long) { calls += "wind $dateTime" }
    override fun onChangeWaveHeightTime(dateTime: Long) { calls += "wave $dateTime" }
    override fun onChangeSeaSurfaceTemperatureTime(dateTime: Long) { calls += "sst $dateTime" }
    /**
     * Only the result is recorded and the message is dropped, so tests match "reloadFinished
     * true".
     */
    override fun reloadFinished(result: Boolean, message: String?) { calls += "reloadFinished $result" }

    companion object {
        fun start(): PremiumTestHost {
            AppStart.closeLaunched() // its timers would turn offline mode off or log out mid-test
            // setup takes the activity through create, start and resume, so fragments can be shown
            // on it at once.
            return Robolectric.buildActivity(PremiumTestHost::class.java).setup().get()
        }
    }
}

/**
 * Runs every task that is due on the paused main looper. Without it, posted fragment transactions
 * and callbacks never run.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds (answers from the stand-in server, worker threads). */
fun waitUntil(seconds: Int = 60, condition: () -> Boolean) {
    // The deadline is wall-clock milliseconds. The condition is checked after each idle, so one
    // that holds on the first pass returns without sleeping. Once the deadline has passed, check
    // throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives worker threads time to post their results before the next idle.
        Thread.sleep(50)
    }
}

fun <T : DialogFragment> show(fragment: T, manager: FragmentManager): T {
    // Tagging by simple class name is what shown and findFragmentByTag rely on.
    fragment.show(manager, fragment::class.simpleName)
    idle()
    return fragment
}

/**
 * Throws if no fragment has that tag, because null cannot be cast to the non-null T.
 */
inline fun <reified T : DialogFragment> FragmentManager.shown(): T = findFragmentByTag(T::class.simpleName) as T

/**
 * Searches the dialog's window rather than the fragment view. It fails with a NullPointerException
 * when the dialog is gone or the id is absent.
 */
fun <V : View> DialogFragment.view(id: Int): V = dialog!!.findViewById<V>(id)!!

fun DialogFragment.tapBack() {
    val toolbar = view<Toolbar>(R.id.toolbar)
    (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    idle()
}

fun confirmLatestAlert() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
    idle()
}
