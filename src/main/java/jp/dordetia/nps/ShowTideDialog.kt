/*
 * Opens the tide dialog for the point at the centre of the map camera when the function is called.
 */
package jp.dordetia.nps

import jp.dordetia.nps.fragment.TideDialogFragment

fun showTideDialog(activity: MainActivity) {
    val target = activity._myMapManager.mapboxMap.cameraPosition.target
    TideDialogFragment.newInstance(target)
        .show(activity.supportFragmentManager, TideDialogFragment::class.simpleName)
}
