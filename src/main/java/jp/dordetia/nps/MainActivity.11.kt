package jp.dordetia.nps

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.View
import androidx.core.app.ActivityCompat
import com.google.android.material.navigation.NavigationView
import jp.dordetia.nps.databinding.ActivityMainBinding
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Plan
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.MapUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : BaseActivity(),
    LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener,
    MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener,
    ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener,
    SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener,
    BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    internal lateinit var binding: ActivityMainBinding
    internal lateinit var contentMainBinding: ContentMainBinding

    internal lateinit var _myMapManager : MyMapManager

    private var _recording = false

    internal var _pointInquiryMode = false
    private var _planMode = false
    internal var _lineSelectDialogFragment: LineSelectDialogFragment? = null

    companion object {
    }

    /**
     * Plan mode and point inquiry are exclusive, so entering plan mode always switches inquiry off
     * first, with a view refresh.
     */
    internal fun togglePlanMode(planMode: Boolean = !_planMode, plan: Plan? = null) {
        _planMode = planMode
        val menu = binding.navView.menu
        if (_planMode) {
            togglePointInquiry(false, false)
            contentMainBinding.planControlLayout.visibility = View.VISIBLE
            menu.findItem(R.id.nav_create_plan).title = getString(R.string.menu_stop_keikaku)
            menu.findItem(R.id.nav_create_plan).icon = getDrawable(R.drawable.ic_menu_stop)
            // Entering plan mode always shows the end button and hides the save button; leaving
            // plan mode leaves both as they are.
            contentMainBinding.planEndButton.visibility = View.VISIBLE
            contentMainBinding.planSaveButton.visibility = View.GONE
        } else {
            contentMainBinding.planControlLayout.visibility = View.GONE
            menu.findItem(R.id.nav_create_plan).title = getString(R.string.menu_create_keikaku)
            menu.findItem(R.id.nav_create_plan).icon = getDrawable(R.drawable.ic_menu_start)
        }
        // The map manager is told last, after the controls and menu match the new mode; plan is
        // null unless a caller passes one.
        _myMapManager.setPlanMode(_planMode, plan)
    }

    internal fun togglePointInquiry(pointInquiryMode: Boolean = true, withoutRefreshView: Boolean = false) {
        _pointInquiryMode = pointInquiryMode
        if (pointInquiryMode) {
            contentMainBinding.pointInquiryBanFab.visibility = View.VISIBLE
        } else {
            contentMainBinding.pointInquiryBanFab.visibility = View.GONE
        }
        _myMapManager.setPointInquiryMode(pointInquiryMode)
        // Callers that refresh the view themselves pass true to skip the extra refreshView().
        if(!withoutRefreshView){
            refreshView()
        }
    }

    internal fun toggleRecordMode(recording: Boolean) {
        _recording = recording
        contentMainBinding.recordingTextLabel.visibility = if (_recording) View.VISIBLE else View.GONE
        val menu = binding.navView.menu
        if (_recording) {
            menu.findItem(R.id.nav_start_record).title = getString(R.string.menu_stop_kiroku)
            menu.findItem(R.id.nav_start_record).icon = getDrawable(R.drawable.ic_menu_stop)
        } else {
            menu.findItem(R.id.nav_start_record).title = getString(R.string.menu_start_kiroku)
            menu.findItem(R.id.nav_start_record).icon = getDrawable(R.drawable.ic_menu_start)
        }
    }

    private fun noticeCheck() {
        GlobalScope.launch {
            val client = OkHttpClient()
            val request: Request = Request.Builder().url("https://info.example/kaichouzuv/main/api/help.android.php?rtype=top").build()
            // enqueue() is already asynchronous; the response is handled by NoticeCheckCallback.
            client.newCall(request).enqueue(NoticeCheckCallback(this@MainActivity))
        }
    }

    // 潮汐時刻が変更された
    override fun onChangeTidalTime(dateTimeString: String) {
        // Time-control callbacks can arrive before the map manager is assigned, so they are
        // dropped until then instead of throwing.
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateTidalTime(dateTimeString)
        }
    }

    // 風速時刻が変更された
    override fun onChangeWindSpeedTime(dateTime: Long) {
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateWindSpeedSource(dateTime)
        }
    }

    // 波高時刻が変更された
    override fun onChangeWaveHeightTime(dateTime: Long) {
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateWaveHeightSource(dateTime)
        }
    }

    // 海面水温時刻が変更された
    override fun onChangeSeaSurfaceTemperatureTime(dateTime: Long) {
        if (::_myMapManager.isInitialized) {
            _myMapManager.updateSeaSurfaceTemperatureSource(dateTime)
        }
    }

    override fun onClickSave(name: String) {
        // Plan mode ends only inside the callback, once the save has finished.
        _myMapManager.savePlan(name) {
            togglePlanMode(false)
            AlertDialog.Builder(this)
                .setTitle(R.string.save_plan_title)
                .setMessage(R.string.save_plan_saved_text)
                .setPositiveButton(R.string.ok2) { i, v ->

                }.show()
        }
    }

    override fun onClickEditSave() {
        _myMapManager.savePlan {
            togglePlanMode(false)
            AlertDialog.Builder(this)
                .setTitle(R.string.save_plan_title)
                .setMessage(R.string.save_plan_saved_text)
                .setPositiveButton(R.string.ok2) { i, v ->

                }.show()
        }
    }

    override fun onClickFinish() {
        togglePlanMode(false)
    }

    override fun onClickStartCurrent() {
        CoroutineScope(Dispatchers.Default).launch {
            // The database query runs off the main thread; with no previous record nothing
            // happens.
            val record = MyDatabase.db.recordDao().findLast() ?: return@launch
            if (PreferenceHelper.voyageRecordChooseColor) {
                // The colour chooser is a dialog, so it is posted to the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    ChooseVoyageRecordColor(this@MainActivity, record)
                }
            } else {
                // The record id is asserted non-null; a stored record without an id throws here.
                recordFromContinuation(record.id!!)
            }

        }
    }

    /**
     * Continues recording into an existing record; the extra keys must match what LocationService
     * reads.
     */
    private fun recordFromContinuation(recordId: Int, lineSettingQuoteRecord: Record? = null) {
        val foreground = Intent(this, LocationService::class.java)
        foreground.putExtra("request_code", 0)
        foreground.putExtra("continuation_record_id", recordId)
        lineSettingQuoteRecord?.let { foreground.putExtra("line_setting_quote_record", it) }
        startForegroundService(foreground)
        // This can be called from a background dispatcher, so view changes are posted to Main.
        // Record mode is set first so updateRecording() receives true.
        CoroutineScope(Dispatchers.Main).launch {
            toggleRecordMode(true)
            if (::_myMapManager.isInitialized) {
                _myMapManager.updateRecording(_recording, recordId)
                _myMapManager.reloadRecordSource()
            }
        }
    }

    override fun onClickStartNew() {
        if (PreferenceHelper.voyageRecordChooseColor) {
            // The dialog is kept in _lineSelectDialogFragment; in this branch no service is
            // started here.
            _lineSelectDialogFragment = LineSelectDialogFragment.newInstance()
            _lineSelectDialogFragment?.show(supportFragmentManager, LineSelectDialogFragment::class.simpleName)
        } else {
            // Unlike recordFromContinuation(), no continuation_record_id is sent, so the service
            // is started without an existing record.
            val foreground = Intent(this, LocationService::class.java)
            foreground.putExtra("request_code", 0)
            startForegroundService(foreground)
            toggleRecordMode(true)
        }
    }

    override fun resetMapDatabase() {
        // Runs on Main; the style is reapplied only after the reset call returns.
        GlobalScope.launch(Dispatchers.Main) {
            MapUtil.resetMapboxDatabase(this@MainActivity)
            _myMapManager.setMapStyle()
        }
    }
}
