/*
 * Shows the offline notice dialog, built without a login status, unless one with that class-name
 * tag is already attached.
 */
package jp.dordetia.nps

import jp.dordetia.nps.fragment.CorporateOfflineModeNoticeDialogFragment

fun MainActivity.showNetworkOfflineNotice() {
    if (supportFragmentManager.findFragmentByTag(
            CorporateOfflineModeNoticeDialogFragment::class.simpleName
        ) == null
    ) {
        CorporateOfflineModeNoticeDialogFragment().show(
            supportFragmentManager,
            CorporateOfflineModeNoticeDialogFragment::class.simpleName
        )
    }
}
