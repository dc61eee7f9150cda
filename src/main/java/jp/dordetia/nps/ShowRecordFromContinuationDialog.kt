/*
 * Shows the continuation-recording dialog fragment through the activity's fragment manager, tagged
 * with the fragment's simple class name.
 */
package jp.dordetia.nps

import jp.dordetia.nps.fragment.RecordFromContinuationDialogFragment

fun showRecordFromContinuationDialog(activity: MainActivity) {
    RecordFromContinuationDialogFragment()
        .show(
            activity.supportFragmentManager,
            RecordFromContinuationDialogFragment::class.simpleName
        )
}
