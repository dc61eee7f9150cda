package jp.dordetia.nps

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.google.android.material.navigation.NavigationView
import jp.dordetia.nps.billing.Billing
import jp.dordetia.nps.databinding.ActivityMainBinding
import jp.dordetia.nps.fragment.AddMyPointDialogFragment
import jp.dordetia.nps.fragment.BackupDialogFragment
import jp.dordetia.nps.fragment.CreateBackupDialogFragment
import jp.dordetia.nps.fragment.LayerSettingDialogFragment
import jp.dordetia.nps.fragment.LayerTimeControlFragment
import jp.dordetia.nps.fragment.LineSelectDialogFragment
import jp.dordetia.nps.fragment.NewsHelpDialogFragment
import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment
import jp.dordetia.nps.fragment.ReloadExifCacheDialogFragment
import jp.dordetia.nps.fragment.SavePlanDialogFragment
import jp.dordetia.nps.fragment.SeaRescureDialogFragment
import jp.dordetia.nps.map.MyMapManager
import jp.dordetia.nps.util.MapUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main map screen. It serves the navigation drawer and receives callbacks from many dialogs and
 * fragments, which is why it implements so many listener interfaces.
 */
class MainActivity : BaseActivity(), LayerSettingDialogFragment.OnChangeLayerSettingListener,
    NavigationView.OnNavigationItemSelectedListener, MyMapManager.MyMapManagerListener,
    AddMyPointDialogFragment.OnChangeMyPointListener, ActivityCompat.OnRequestPermissionsResultCallback,
    LayerTimeControlFragment.LayerTimeControlFragmentListener, SavePlanDialogFragment.SavePlanDialogFragmentListener,
    RecordFromContinuationDialogFragment.RecordFromContinuationDialogListener,
    NewsHelpDialogFragment.NewsHelpDialogFragmentListener, BackupDialogFragment.BackupFragmentListener,
    LineSelectDialogFragment.OnLineChangeListener,
    ReloadExifCacheDialogFragment.ReloadExifCacheDialogFragmentListener {

    lateinit var _myMapManager: MyMapManager
    private var _planMode = false      //　航海計画モードが有効な状態か無効な状態かを示す
    private var _recording = false  // 航海記録の記録をとっているかどうかを示す
    lateinit var binding: ActivityMainBinding
    companion object {
    }

    /**
     * Every drawer item is handled here. The method always returns true and always closes the
     * drawer, even when the item only opens a dialog.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_news_help -> {
                // The downloaded area is looked up off the main thread, and only the result is
                // shown on the main dispatcher.
                GlobalScope.launch {
                    val downloadedArea = MapUtil.getDownloadedArea(this@MainActivity)
                    withContext(Dispatchers.Main) {
                        showDownloadedArea(downloadedArea, this@MainActivity)
                    }
                }
            }

            R.id.nav_point_inquiry -> {
                // Point inquiry is refused while plan mode is on. Otherwise clearWws runs before
                // the toggle, so the toggle starts from a cleared state.
                if (_planMode) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.point_inquiry_not_possible_dialog_title)
                        .setMessage(R.string.point_inquiry_not_possible_dialog_message)
                        .setPositiveButton(R.string.close) { _, _ -> }
                        .show()
                } else {
                    clearWws()
                    togglePointInquiry()
                }
            }

            R.id.nav_weather -> {
                // The loader is passed as a lambda together with the fragment manager. When the
                // lambda runs, the load happens on the main dispatcher.
                Billing.subscribedExecute({
                    // データロード関数を呼び出す
                    GlobalScope.launch(Dispatchers.Main) {
                        loadWeather(this@MainActivity)
                    }
                }, supportFragmentManager)
            }

            R.id.nav_tyouseki -> {
                Billing.subscribedExecute({
                    // データロード関数を呼び出す
                    GlobalScope.launch(Dispatchers.Main) {
                        this@MainActivity.loadTyouseki(this@MainActivity)
                    }
                }, supportFragmentManager)
            }
            R.id.nav_ship_certificate -> {
                Billing.subscribedExecute({
                    // データロード関数を呼び出す
                    GlobalScope.launch(Dispatchers.Main) {
                        loadShipCertificate(this@MainActivity)
                    }
                }, supportFragmentManager)
            }
            R.id.nav_marintik -> {
                // Request codes passed to startActivityForResult tell the returning activities
                // apart: 1 my spot, 2 settings, 3 plan, 4 record, 5 this one.
                startActivityForResult(Intent(this, MarintikActivity::class.java), 5)
            }
            R.id.nav_reload_exif_cache -> {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.reload_exif_cache_dialog_message)
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    val reloadExifCacheDialogFragment = ReloadExifCacheDialogFragment.newInstance()
                    reloadExifCacheDialogFragment.show(supportFragmentManager, CreateBackupDialogFragment::class.simpleName)
                }
                builder.setNegativeButton(R.string.cancel, null)
                builder.show()
            }
            R.id.nav_map_app -> {
                openInGoogleMap()
            }

            R.id.nav_manage_plan -> {
                val intent = Intent(this, PlanActivity::class.java)
                val center = _myMapManager.currentLocationLatLng()
                intent.putExtra("LATITUDE", center.latitude)
                intent.putExtra("LONGITUDE", center.longitude)
                // The plan is sent as -1 when none is being navigated, because an Int extra cannot
                // carry null.
                intent.putExtra("NAVIGATIONING_PLAN_ID", _myMapManager.navigationStatus().navigationingPlan()?.id ?: -1)
                startActivityForResult(intent, 3)
            }

            R.id.nav_manage_record -> {
                val intent = Intent(this, RecordActivity::class.java)
                val center = _myMapManager.currentLocationLatLng()
                intent.putExtra("LATITUDE", center.latitude)
                intent.putExtra("LONGITUDE", center.longitude)
                startActivityForResult(intent, 4)
            }
            R.id.nav_start_record -> {
                if (_recording) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.stop_record_dialog_title)
                    builder.setMessage(R.string.stop_record_dialog_message)
                    builder.setPositiveButton(R.string.ok2) { _, _ ->
                        val serviceIntent = Intent(this, LocationService::class.java)
                        // LocationService is started again with request_code 2 to tell it to stop
                        // recording. Record mode is switched off right away, without waiting for
                        // the service.
                        serviceIntent.putExtra("request_code", 2)
                        startService(serviceIntent)
                        toggleRecordMode(false)
                    }
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.show()
                } else {
                    // Background location became a separate runtime permission in Android 10 (API
                    // 29). Below that, recording starts with no extra check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Android 10
                        if (ContextCompat.checkSelfPermission(
                                this,
                                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            startRecord()
                        } else {
                            // Both branches show the same choice: open this app's settings page,
                            // or ask again with request code 2. Once the user has denied the
                            // permission for good, requestPermissions no longer shows a prompt, so
                            // the settings page is the only way left to grant it.
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                val builder = AlertDialog.Builder(this)
                                builder.setMessage(R.string.gps_check_permission_dialog_message)
                                builder.setNeutralButton(
                                    "\u8a2d\u5b9a\u3078"
                                ) { _, _ ->
                                    val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + this.packageName)
                                    )
                                    startActivity(intent)
                                }
                                builder.setPositiveButton(
                                    R.string.ok2
                                ) { _, _ ->
                                    requestPermissions(
                                        arrayOf(
                                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        ), 2
                                    )
                                }

                                builder.show()
                            }
                            else {
                                val builder = AlertDialog.Builder(this)
                                builder.setMessage(R.string.gps_check_permission_dialog_message)
                                builder.setNeutralButton(
                                    "\u8a2d\u5b9a\u3078"
                                ) { _, _ ->
                                    val intent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + this.packageName)
                                    )
                                    startActivity(intent)
                                }
                                builder.setPositiveButton(
                                    R.string.ok2
                                ) { _, _ ->
                                    requestPermissions(
                                        arrayOf(
                                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                        ), 2
                                    )
                                }

                                builder.show()
                            }
                        }
                    } else {
                        startRecord()
                    }
                }
            }

            R.id.nav_mypoint -> {
                val intent = Intent(this, MySpotActivity::class.java)
                val center = _myMapManager.currentLocationLatLng()
                intent.putExtra("LATITUDE", center.latitude)
                intent.putExtra("LONGITUDE", center.longitude)
                // The spot is sent as -1 when none is being navigated, the same convention used
                // for the plan ID.
                intent.putExtra("NAVIGATIONING_MY_SPOT_ID", _myMapManager.navigationStatus().navigationingMySpot()?.id ?: -1)
                startActivityForResult(intent, 1)
            }

            R.id.nav_backup -> {
                val backupDialogFragment = BackupDialogFragment()
                backupDialogFragment.show(supportFragmentManager, BackupDialogFragment::class.simpleName)
            }

            R.id.nav_setting -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivityForResult(intent, 2)
            }
            R.id.nav_download_map -> {
                val intent = Intent(this, MapDownloadActivity::class.java)
                startActivity(intent)
            }

            R.id.nav_sea_rescue -> {
                // Reading lastKnownLocation can throw, for example before the location component
                // is set up. Any exception here becomes null, and the rescue dialog opens with a
                // null location instead of failing.
                val loc = try {
                    _myMapManager.mapboxMap.locationComponent.lastKnownLocation
                } catch (e: Exception) {
                    null
                }
                val dl = SeaRescureDialogFragment.newInstance(loc)
                dl.show(supportFragmentManager, SeaRescureDialogFragment::class.simpleName)
            }

            R.id.nav_create_plan -> {
                // The same item does two jobs. In plan mode it saves the plan; otherwise it turns
                // plan mode on, so the second tap saves.
                if (_planMode) {
                    savePlan()
                }
                else {
                    togglePlanMode(true)
                }
            }
        }
        // The drawer closes after every item, including ones that only show a dialog, so the
        // dialog is not hidden behind the drawer.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }
}
