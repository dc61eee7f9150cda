/*
 * Shows the offline-mode notice dialog for a given login status.
 */
package jp.dordetia.nps

import jp.dordetia.nps.dto.corporate.LoginStatus
import jp.dordetia.nps.fragment.CorporateOfflineModeNoticeDialogFragment

fun MainActivity.showCorporateOfflineNotice(loginStatus: LoginStatus) {
    // The class name is the tag for both lookup and show, so a call while the dialog is attached
    // does nothing.
    if (supportFragmentManager.findFragmentByTag(
            CorporateOfflineModeNoticeDialogFragment::class.simpleName
        ) == null
    ) {
        CorporateOfflineModeNoticeDialogFragment.newInstance(loginStatus).show(
            supportFragmentManager,
            CorporateOfflineModeNoticeDialogFragment::class.simpleName
        )
    }
}
