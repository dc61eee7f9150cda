/*
 * Builds a share intent for the record through GpxUtil and starts it from the manager's activity.
 */
package jp.dordetia.nps.map

import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.util.GpxUtil

/**
 * 記録共有 Intent 発行。
 */
fun MyMapManager.shareRecord(record: Record) {
    val intent = GpxUtil.recordShareIntent(activity, record)
    activity.startActivity(intent)
}
