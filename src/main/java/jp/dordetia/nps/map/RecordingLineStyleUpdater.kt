/*
 * Looks up the record now being recorded and applies its width, dash pattern and color, with round
 * caps and joins, to the recording line layer, making that layer visible.
 */
package jp.dordetia.nps.map

import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.Property.LINE_CAP_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.LINE_JOIN_ROUND
import com.mapbox.mapboxsdk.style.layers.Property.VISIBLE
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import jp.dordetia.nps.db.MyDatabase
import jp.dordetia.nps.db.entity.Record
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecordingLineStyleUpdater(
    private val currentRecordingLineLayer: Layer?,
    private val manager: MyMapManager
) {
    // 録画中の線のレイヤーのスタイル更新
    suspend fun update() {
        var record: Record? = null
        // The lookup needs a recording ID and runs on the default dispatcher. The record is read
        // only after withContext returns, so the layer properties are set in the caller's context.
        withContext(Dispatchers.Default) {
            record = MyDatabase.db.recordDao().findById(manager._recordingId!!)
        }
        // With a null layer no property is set, though the record is still fetched.
        currentRecordingLineLayer?.apply {
            setProperties(
                visibility(VISIBLE),
                lineWidth(record!!.lineWidth),
                lineCap(LINE_CAP_ROUND),
                lineJoin(LINE_JOIN_ROUND),
                lineDasharray(record!!.lineType.getLineDashArray()),
                lineColor(record!!.colorARGB(manager.activity))
            )
        }
    }
}
