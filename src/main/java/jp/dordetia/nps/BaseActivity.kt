package jp.dordetia.nps

import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import jp.dordetia.nps.helper.PreferenceHelper

/**
 * Every screen's base: applies the "画面の自動ロック" setting (displayAutoLock) when it comes to
 * the front.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        updateAutoLock(PreferenceHelper.displayAutoLock)
    }

    /** With auto lock off the screen is kept on while this activity is shown. */
    fun updateAutoLock(autoLock: Boolean) {
        if (autoLock) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
