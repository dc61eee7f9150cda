/*
 * Shows the ship certificate dialog fragment through the activity's fragment manager, tagged with
 * its class name.
 */
package jp.dordetia.nps

import jp.dordetia.nps.fragment.ShipCertificateDialogFragment

fun showShipCertificateDialog(activity: MainActivity) {
    ShipCertificateDialogFragment()
        .show(activity.supportFragmentManager, ShipCertificateDialogFragment::class.simpleName)
}
