/*
 * Opens the line selection dialog filled in with the last record's id, line type, color, alpha and
 * width, and keeps a reference to it in _lineSelectDialogFragment.
 */
package jp.dordetia.nps

import jp.dordetia.nps.db.entity.Record
import jp.dordetia.nps.fragment.LineSelectDialogFragment

fun MainActivity.showLineSelectDialog(lastRecord: Record) {
    _lineSelectDialogFragment = LineSelectDialogFragment.newInstance(
        lastRecord.id,
        lastRecord.lineType,
        lastRecord.color,
        lastRecord.colorAlpha,
        lastRecord.lineWidth
    )
    _lineSelectDialogFragment?.show(
        supportFragmentManager,
        LineSelectDialogFragment::class.simpleName
    )
}
