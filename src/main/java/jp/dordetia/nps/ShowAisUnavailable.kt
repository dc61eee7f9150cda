/*
 * Hides the AIS label, calls toggleAISLayer with true and shows a short toast; among the shown
 * code, only showAisLoading makes the label visible again.
 */
package jp.dordetia.nps

import android.view.View
import android.widget.Toast

/**
 * AIS 情報が取得できない旨を表示する。
 *
 * - AIS ラベルを非表示化
 * - `_myMapManager.toggleAISLayer(true)` で AIS レイヤーを切り替える
 * - トースト通知で利用者にも伝える
 */
internal fun showAisUnavailable(activity: MainActivity) {
    activity.contentMainBinding.aisText.visibility = View.GONE
    activity._myMapManager.toggleAISLayer(true)
    Toast.makeText(activity, activity.getString(R.string.offline_ais_can_not_get_toast_message), Toast.LENGTH_SHORT).show()
}
