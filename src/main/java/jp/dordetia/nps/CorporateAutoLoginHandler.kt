/*
 * Shows an alert on the main thread when a corporate auto-login reports failure, and does nothing
 * on success.
 */
package jp.dordetia.nps

import android.app.AlertDialog
import jp.dordetia.nps.dto.corporate.APIError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 法人自動ログイン処理ハンドラー
 * @param activity [MainActivity]
 */
class CorporateAutoLoginHandler(private val activity: MainActivity): (Boolean, Int?, APIError?) -> Unit {

    /**
     * ログイン結果処理
     * @param result [Boolean]
     * @param taskId [Int]?
     * @param error [APIError]?
     */
    override fun invoke(result: Boolean, taskId: Int?, error: APIError?) {
        if (!result) {

            CoroutineScope(Dispatchers.Main).launch {
                // Error code -1000 suppresses the alert, but a null error still gets one, since
                // its null code is not -1000.
                if (error?.code != -1000) {
                    // An alert still on screen is dismissed before the field is overwritten, so
                    // repeated failures don't stack dialogs.
                    activity._corporateLoginErrorAlertDialog?.apply {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                    // Message "x" with code 5 gives "x(code:5)"; with no error object, a fixed
                    // text is used.
                    val errorMsg = error?.let { "${error.message}(code:${error.code})" } ?: "ログインエラー"
                    activity._corporateLoginErrorAlertDialog = AlertDialog.Builder(activity)
                        .setTitle(R.string.corporate_login_dialog_title)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.ok2, null)
                        .show()
                }
            }
        }
    }
}
