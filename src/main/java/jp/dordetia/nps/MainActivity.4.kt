package jp.dordetia.nps

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ContentMainBinding
import jp.dordetia.nps.databinding.NavigationInfoLayoutBinding
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.mapscaleview.Scales
import jp.dordetia.nps.util.UnitConvertor
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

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
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener
{
    private lateinit var _myMapManager: MyMapManager

    // Stepped in 0.5 increments and shown with one decimal followed by UnitConvertor.speedUnit().
    private var _navigationSpeed = 4.5f

    // Bound to the main looper so delayed layout updates run on the UI thread.
    internal val _handler = Handler(Looper.getMainLooper())

    private var _layoutWidth = 0

    private var _layoutHeight = 0

    companion object {
    }

    internal lateinit var contentMainBinding: ContentMainBinding



    internal fun updatePremiumStarVisible() {
        // Each callback switches to the main thread because it updates views;
        // Billing.subscribedExecute decides which one runs.
        Billing.subscribedExecute({
            GlobalScope.launch(Dispatchers.Main) {
                premiumStarVisibleOne(this@MainActivity)
            }}, {
            GlobalScope.launch(Dispatchers.Main) {
                premiumStarVisibleTwo(this@MainActivity)
            }})
    }

    private fun onRootLayoutChanged() {
        // Sizes are kept in dp, truncated to whole units, e.g. 1080 px at density 2.75 gives 392.
        val curWidth = (contentMainBinding.rootLayout.width / resources.displayMetrics.density).toInt()
        val curHeight = (contentMainBinding.rootLayout.height / resources.displayMetrics.density).toInt()
        // Layout is re-applied only when both width and height change, so a change in just one
        // dimension is ignored.
        if (_layoutWidth != curWidth && _layoutHeight != curHeight) {
            _layoutWidth = curWidth
            _layoutHeight = curHeight

            // 200ミリ秒後にレイアウトを更新する
            _handler.postDelayed({ updateLayoutForScreenOrientation() }, 200)
        }
    }

    private fun updateLayoutForScreenOrientation() {
        this.refreshView()

        val context = this
        // Portrait or tablet gets normal FABs and a wrap-content sample layout; only landscape
        // phones get mini FABs and a fixed 230 dp height.
        if (Util.screenOrientationIsPortrait(context) || Util.isTablet(context)) {
            contentMainBinding.rulerFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.layerFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.mypointFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.moveCenterFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.pointInquiryBanFab.size = FloatingActionButton.SIZE_NORMAL
            contentMainBinding.navigationBanFab.size = FloatingActionButton.SIZE_NORMAL

            val lp = contentMainBinding.sampleLayout.layoutParams
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentMainBinding.sampleLayout.layoutParams = lp
        } else {
            contentMainBinding.rulerFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.layerFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.mypointFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.moveCenterFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.pointInquiryBanFab.size = FloatingActionButton.SIZE_MINI
            contentMainBinding.navigationBanFab.size = FloatingActionButton.SIZE_MINI

            val lp = contentMainBinding.sampleLayout.layoutParams
            lp.height =
                Util.convertDp2Px(230.0f, context).toInt()
            contentMainBinding.sampleLayout.layoutParams = lp
        }
        // Raw pixel sizes are passed here, unlike the dp values kept in _layoutWidth and
        // _layoutHeight.
        updatePointSearchLayoutForScreenOrientation(contentMainBinding.rootLayout.width, contentMainBinding.rootLayout.height)
    }

    private fun updateCircles(scales: Scales?) {
        scales?.let {
            contentMainBinding.circlesView.update(it.top())
        }
    }

    private fun toggleRuler(view: View) {
        _myMapManager.toggleRulerLayer(null, {
            this.onRulerToggled()
        })
    }

    private fun showLayerSettings(view: View) {
        val fragment = LayerSettingDialogFragment()
        fragment.show(this.supportFragmentManager, LayerSettingDialogFragment::class.simpleName)
    }

    private fun showAddMyPoint(view: View) {
        // The new point dialog starts at the map camera's current center.
        val p = _myMapManager.mapboxMap.cameraPosition.target
        val fragment = AddMyPointDialogFragment.newInstance(p)
        fragment.show(supportFragmentManager, AddMyPointDialogFragment::class.simpleName)
    }

    private fun toggleCamera(view: View) {
        _myMapManager.toggleCameraMode()
    }

    private fun togglePlanModeClick(view: View) {
        togglePlanMode(false)
    }

    private fun savePlanClick(view: View) {
        savePlan()
    }

    private fun addPlanPoint(view: View) {
        _myMapManager?.addPlanEditPointCameraPosition()
    }

    private fun togglePointInquiryClick(view: View) {
        togglePointInquiry(false)
    }

    private fun hideNavigation(view: View) {
        toggleNavigationLayout(false)
    }

    private fun navigatePrev(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        val (prev: Boolean, next: Boolean) = _myMapManager.navigationPositionChange(true, false)
        // INVISIBLE rather than GONE keeps each button's space, so the other button does not
        // shift.
        it.navigationPrevButton.visibility = if (prev) View.VISIBLE else View.INVISIBLE
        it.navigationNextButton.visibility = if (next) View.VISIBLE else View.INVISIBLE
    }

    private fun navigateNext(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        val (prev: Boolean, next: Boolean) = _myMapManager.navigationPositionChange(
            false,
            true
        )
        it.navigationPrevButton.visibility = if (prev) View.VISIBLE else View.INVISIBLE
        it.navigationNextButton.visibility = if (next) View.VISIBLE else View.INVISIBLE
    }

    private fun decreaseSpeed(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        // Stepping stops once the value reaches 0, so 0.0 is the smallest speed this gives.
        if (_navigationSpeed > 0) {
            _navigationSpeed -= 0.5f
            // Snaps the value to a multiple of 0.5 to drop float drift; toInt truncates, e.g. 4.5
            // - 0.5 = 4.0 stays 4.0.
            _navigationSpeed = (_navigationSpeed / 0.5f).toInt() * 0.5f
            it.navigationSettingSpeedText.text =
                String.format("%.1f%s", _navigationSpeed, UnitConvertor.speedUnit())
        }
    }

    private fun increaseSpeed(
        it: NavigationInfoLayoutBinding,
        view: View
    ) {
        _navigationSpeed += 0.5f
        // Same 0.5 snapping as decreaseSpeed, e.g. 4.5 + 0.5 = 5.0.
        _navigationSpeed = (_navigationSpeed / 0.5f).toInt() * 0.5f
        it.navigationSettingSpeedText.text =
            String.format(
                "%.1f%s",
                _navigationSpeed,
                UnitConvertor.speedUnit()
            )
    }

    private fun showLocationDialog() {
        AlertDialog.Builder(this)
            .setMessage("\""+getString(R.string.app_name)+"\"で位置情報を利用できるようにするには、位置情報サービスをONにしてください")
            .setPositiveButton("設定") { dialog, which ->
                val intent = Intent()
                // Opens the system location settings; nothing waits for a result, so the user
                // comes back on their own.
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun noticeAndRequestPermission() {
        noticeCheck()
        // 通知許可が必要な版で未許可なら許可を要求する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request is made only when permission is missing and no rationale is due; request
            // code 3 identifies this result in the permission callback.
            if (
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3
                )
            }
        }
    }
}
