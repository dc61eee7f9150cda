/*
 * Builds the list of downloadable tiles once, shows one row per tile in the same order, and reads
 * which tiles are stored through MapUtil.getDownloadedArea. Row positions equal indices into
 * _areas, and pickedAreas and the initial checks rely on this. Picked tiles go to
 * MapDownloadService. The receiver is registered only between onResume and onPause. Each status
 * shown there reloads the stored tiles once no job is running.
 */
package jp.dordetia.nps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import jp.dordetia.nps.dto.map.MapDownloadArea
import jp.dordetia.nps.dto.map.MapDownloadServiceStatus
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.MapUtil
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * 地図ダウンロード
 * Lists the areas that can be downloaded for offline use, marks the ones already downloaded, and
 * hands the picked ones to MapDownloadService to download (request code 0) or delete (3). The
 * service's status broadcasts are shown as they come.
 */
class MapDownloadActivity : BaseActivity() {

    companion object {
        /**
         * An area is one map tile of this zoom.
         */
        const val AREA_ZOOM = 8

        /**
         * The AREA_ZOOM tiles over the chart's range (Constants.TILE_MAP_MIN_LL to TILE_MAP_MAX_LL),
         * west to east, north to south. jsonString holds z, x, y, s, n, e and w, as
         * MapUtil.getDownloadedArea reads them back from the region's metadata.
         */
        fun downloadAreas(): List<MapDownloadArea> {
            // Tiles per side at AREA_ZOOM: 1 shl 8 = 256.
            val n = (1 shl AREA_ZOOM).toDouble()
            // Web Mercator column of a longitude. For example, 122 gives floor(302 / 360 * 256) =
            // floor(214.76) = 214, and 154 gives 237, so there are 24 columns.
            fun tileX(lng: Double) = floor((lng + 180) / 360 * n).toInt()
            // Web Mercator row of a latitude, where row numbers grow southwards. For example, 46
            // gives 91 and 20 gives 113, so there are 23 rows.
            fun tileY(lat: Double) = floor((1 - ln(tan(lat * PI / 180) + 1 / cos(lat * PI / 180)) / PI) / 2 * n).toInt()
            // West edge of column x, and east edge when given x + 1. For example, lng(214) = 214 /
            // 256 * 360 - 180 = 120.9375, so edge tiles reach past the range's corners.
            fun lng(x: Int) = x / n * 360 - 180
            // North edge of row y, and south edge when given y + 1.
            fun lat(y: Int) = atan(sinh(PI * (1 - 2 * y / n))) * 180 / PI
            val areas = mutableListOf<MapDownloadArea>()
            // The loop runs from the northern latitude's smaller row number to the southern one's
            // larger row. With the numbers above this gives 23 × 24 = 552 areas.
            for (y in tileY(Constants.TILE_MAP_MAX_LL.latitude)..tileY(Constants.TILE_MAP_MIN_LL.latitude)) {
                for (x in tileX(Constants.TILE_MAP_MIN_LL.longitude)..tileX(Constants.TILE_MAP_MAX_LL.longitude)) {
                    val json = JSONObject().apply {
                        put("z", AREA_ZOOM); put("x", x); put("y", y)
                        put("s", lat(y + 1)); put("n", lat(y)); put("e", lng(x + 1)); put("w", lng(x))
                    }
                    // The same bounds go in twice: as fields and as the JSON string.
                    areas.add(MapDownloadArea(AREA_ZOOM, x, y, lat(y + 1), lat(y), lng(x + 1), lng(x), json.toString()))
                }
            }
            return areas
        }
    }

    /**
     * Computed per activity instance; index i here is row i of the list.
     */
    private val _areas = downloadAreas()
    /**
     * Keyed by polygonName. It is empty until the first reload finishes, so no row shows as
     * downloaded before then.
     */
    private var _downloadedAreas: Map<String, MapDownloadArea> = mapOf()
    private lateinit var _listView: ListView
    private lateinit var _statusTextView: TextView
    private lateinit var _adapter: ArrayAdapter<String>

    private val _receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without the status extra is ignored.
            val status = intent?.getParcelableExtra<MapDownloadServiceStatus>(MapDownloadService.CURRENT_STATUS_KEY) ?: return
            _statusTextView.text = statusText(status)
            // Once no job runs, the list shows what is stored now.
            if (!status.downloading && !status.deleting) reloadDownloadedAreas()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_download)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "地図ダウンロード"

        _statusTextView = findViewById(R.id.statusTextView)
        _listView = findViewById(R.id.listView)
        // The multiple-choice layout gives each row a check box, and the ListView keeps the checks
        // by position.
        _adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, mutableListOf<String>())
        _listView.adapter = _adapter
        // Rows exist before checks are set, because setItemChecked needs their positions.
        refreshList()
        // Areas left for download after a chart style update (ApplyStyle) come picked.
        val requireDownloadArea = PreferenceHelper.requireDownloadArea
        _areas.forEachIndexed { i, area -> if (requireDownloadArea.containsKey(area.polygonName())) _listView.setItemChecked(i, true) }

        findViewById<Button>(R.id.downloadButton).setOnClickListener {
            val targets = pickedAreas()
            if (targets.isEmpty()) return@setOnClickListener
            startForegroundService(Intent(this, MapDownloadService::class.java).apply {
                putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DOWNLOAD_REQUEST)
                putParcelableArrayListExtra(MapDownloadService.TARGET_AREA_LIST_KEY, ArrayList(targets))
            })
            // Picks are cleared once the job is handed over; notifyDataSetChanged redraws the
            // boxes unchecked.
            _listView.clearChoices()
            _adapter.notifyDataSetChanged()
        }
        findViewById<Button>(R.id.deleteButton).setOnClickListener {
            // Only downloaded areas are deleted.
            val targets = pickedAreas().mapNotNull { _downloadedAreas[it.polygonName()] }
            // The entries sent are the ones read back from storage, not the listed ones. If no
            // picked area is downloaded, nothing is sent.
            if (targets.isEmpty()) return@setOnClickListener
            startForegroundService(Intent(this, MapDownloadService::class.java).apply {
                putExtra(MapDownloadService.REQUEST_CODE, MapDownloadService.DELETE_REQUEST)
                putParcelableArrayListExtra(MapDownloadService.TARGET_AREA_LIST_KEY, ArrayList(targets))
            })
            _listView.clearChoices()
            _adapter.notifyDataSetChanged()
        }
        reloadDownloadedAreas()
    }

    override fun onResume() {
        super.onResume()
        // A running job broadcasts its status every 500 ms, so a job started earlier shows too.
        ContextCompat.registerReceiver(
            this, _receiver, IntentFilter(MapDownloadService.NOTIFY_CURRENT_STATUS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; statuses sent while paused are not received.
        unregisterReceiver(_receiver)
    }

    private fun pickedAreas(): List<MapDownloadArea> {
        val checked = _listView.checkedItemPositions
        // checkedItemPositions reads false for positions never checked.
        return _areas.filterIndexed { i, _ -> checked[i] }
    }

    private fun reloadDownloadedAreas() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so it ends with the activity. refreshList then rebuilds
            // every row with the new marks.
            _downloadedAreas = MapUtil.getDownloadedArea(this@MapDownloadActivity)
            refreshList()
        }
    }

    private fun refreshList() {
        _adapter.clear()
        // Row text, e.g. "name  33.87-34.56N 120.94-122.34E". The numbers are formatted in the
        // default locale.
        _adapter.addAll(_areas.map { area ->
            "%s  %.2f-%.2fN %.2f-%.2fE%s".format(
                area.polygonName(), area.s, area.n, area.w, area.e,
                if (_downloadedAreas.containsKey(area.polygonName())) "  ダウンロード済み" else ""
            )
        })
    }

    private fun statusText(status: MapDownloadServiceStatus): String {
        return when {
            // Checked in order: a running download wins over deletion, then a finished download,
            // then a finished deletion, else blank.
            status.downloading -> "ダウンロード中.. " + status.downloadingPolygonNames.joinToString(" ") +
                    " 残り${status.remainingPolygonNames.size}"
            status.deleting -> "削除中.."
            status.downloadFinished -> "ダウンロード完了" +
                    if (status.downloadErrorPolygonNames.isEmpty()) "" else " エラー: " + status.downloadErrorPolygonNames.joinToString(" ")
            status.deletedPolygonNames.isNotEmpty() -> "削除完了"
            else -> ""
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up ends the screen; super still handles the item afterwards.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
