/*
 * Hosts the record screens. It starts on the record list, or goes straight to one record's detail
 * when launched with a record id, and it always ends by returning RESULT_OK to the caller. The
 * fragments call back through the two listener interfaces. Opening a row pushes a detail fragment
 * onto the back stack, so up, back and deletion first pop that entry and only finish the activity
 * once the stack is empty. The caller reads the outcome from the result extras:
 * CREATE_NEW_RESULT_KEY set to true, RECORD_ID_RESULT_KEY with a record id, or no extras at all.
 * On creation the activity also requests image read permission.
 */
package jp.dordetia.nps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.databinding.ActivityRecordBinding
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.fragment.RecordDetailFragment
import jp.dordetia.nps.fragment.RecordFragment
import jp.dordetia.nps.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordActivity : BaseActivity(), RecordFragment.RecordFragmentListener, RecordDetailFragment.RecordDetailFragmentListener {
    companion object {
        const val LATITUDE_KEY = "LATITUDE"
        const val LONGITUDE_KEY = "LONGITUDE"
        const val RECORD_ID_KEY = "RECORD_ID"
        /**
         * Uses the same string as RECORD_ID_KEY, so a record id goes in and comes back out under
         * one extra name.
         */
        const val RECORD_ID_RESULT_KEY = RECORD_ID_KEY
        const val CREATE_NEW_RESULT_KEY = "CREATE_NEW_RECORD"
        /**
         * Passed to requestPermissions and matched again in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION = 10
    }

    private lateinit var binding: ActivityRecordBinding
    /**
     * Taken from the launching intent, falling back to 0.0/0.0 when the extras are absent, and
     * handed to every fragment this activity creates. It is set in onCreate before any listener
     * callback can read it.
     */
    lateinit var currentLatLng: LatLng

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityRecordBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val lat = intent.getDoubleExtra(LATITUDE_KEY, 0.0)
        val lng = intent.getDoubleExtra(LONGITUDE_KEY, 0.0)
        currentLatLng = LatLng(lat, lng)

        // -1 is the marker for no record, which shows the list; any other value opens that
        // record's detail directly.
        var recordId = intent.getIntExtra(RECORD_ID_KEY, -1);

        // On recreation the FragmentManager restores the fragment already in the container, so
        // adding another here would stack a second copy.
        if (savedInstanceState == null) {
            if(recordId == -1) {
                val fragment = RecordFragment.newInstance(currentLatLng)
                // Added as the root without addToBackStack, so back or up with an empty stack
                // finishes the activity instead of leaving a blank container.
                supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
            } else {
                // The database lookup runs off the main thread, and the fragment transaction
                // switches back to Main. This path expects findById to return a record whose id is
                // non-null.
                GlobalScope.launch {
                    val record = MyDatabase.db.recordDao().findById(recordId)
                    withContext(Dispatchers.Main) {
                        // 詳細表示画面
                        val fragment = RecordDetailFragment.newInstance(record!!.id!!, currentLatLng)
                        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
                    }
                }
            }
        }

        checkPermission()
    }

    // パーミッションの確認
    private fun checkPermission() {
        // ここまでに許可されているかを確認
        val permissions = mutableListOf<String>()

        // S_V2 is API 32, so API 33 and above check READ_MEDIA_IMAGES, while earlier versions
        // check READ_EXTERNAL_STORAGE.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
            if(permission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            val permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            if(permission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        // パーミッションダイアログの表示
        if(permissions.isNotEmpty()) {
            // Only permissions not yet granted are requested; when none are missing, no dialog is
            // shown.
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when(requestCode) {
            REQUEST_PERMISSION -> {
                // ダイアログの選択の結果 (中断時は空配列)
                val grantResult = grantResults.getOrNull(0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up behaves like back: it pops a detail pushed by onClickRow, and otherwise
                // returns RESULT_OK with no extras.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    val intent = Intent()
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The superclass handler runs first, back is then handled the same way as up, and false is
     * returned for every key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        return false
    }

    // 新規ボタン押下時
    override fun onClickNew() {
        val intent = Intent()
        intent.putExtra(CREATE_NEW_RESULT_KEY, true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Returns the chosen record's id so the caller can act on that record's location.
     */
    override fun onClickRecordLocationButton(record: Record) {
        val intent = Intent()
        intent.putExtra(RECORD_ID_RESULT_KEY, record.id)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onClickRow(record: Record) {
        val fragment = RecordDetailFragment.newInstance(record.id!!, currentLatLng)
        // Replacing the list and adding to the back stack keeps the list restorable. For example:
        // list, tap a row, detail; back pops to the list; back again sees a count of 0 and
        // finishes.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(RecordDetailFragment::class.simpleName).commit()
    }

    override fun recordDeleted() {
        // A detail opened directly by record id is the root and has no back-stack entry, so
        // deleting it ends the activity instead of popping.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The toolbar is passed to Util.updateToolbar after each configuration change delivered to
        // this activity.
        Util.updateToolbar(binding.toolbar)
    }
}
