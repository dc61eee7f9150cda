/*
 * Sets the label visible before writing the loading text, undoing the GONE set by
 * showAisUnavailable, then toggles the AIS layer without passing true.
 */
package jp.dordetia.nps

import android.view.View

/**
 * AIS ステータスを「取得中」表示に切り替える。
 *
 * - AIS ラベルを可視化して「取得中」メッセージに書き換え
 * - AIS レイヤーを既定の引数で切り替える
 */
internal fun showAisLoading(activity: MainActivity) {
    activity.contentMainBinding.aisText.visibility = View.VISIBLE
    activity.contentMainBinding.aisText.text = activity.getString(R.string.info_ais, activity.getString(R.string.ais_loading))
    activity._myMapManager.toggleAISLayer()
}
