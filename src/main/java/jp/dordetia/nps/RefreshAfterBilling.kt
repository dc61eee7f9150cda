package jp.dordetia.nps

import jp.dordetia.nps.helper.PreferenceHelper

/**
 * 課金状態の変化を受けてメイン UI を更新する。
 *
 * 1. プレミアムスターの表示切替
 * 2. WWS の表示を消す (`billed == false` かつ WWS 表示中のときだけ)
 * 3. AIS スケジュールの再設定
 * 4. layerWaitMap 初期化の切替 + ビュー全体の更新
 */
internal fun refreshAfterBilling(activity: MainActivity, billed: Boolean) {
    activity.updatePremiumStarVisible()
    // WWS is cleared only when billing was lost and WWS is currently shown; billed users keep it.
    if (!billed && PreferenceHelper.layerSetting.shownWws()) {
        activity.clearWws()
    }
    activity.setAisSchedule()
    activity.toggleLayerWaitMapInitialize()
    activity.refreshView()
}
