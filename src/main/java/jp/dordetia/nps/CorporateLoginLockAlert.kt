/*
 * Shows the premium-lock alert, then at once calls the auto-login timer trigger with both flags
 * true, without waiting for dismissal.
 */
package jp.dordetia.nps

import android.app.AlertDialog

fun MainActivity.showCorporateLoginLockAlert() {
    AlertDialog.Builder(this)
        .setTitle(R.string.corporate_login_dialog_title)
        .setMessage(R.string.corporate_premium_lock_dialog_message)
        .setPositiveButton(R.string.ok2, null)
        .show()
    corporateAutoLoginTimerTrigger(true, true)
}
