/*
 * Advances the layer selection one step, saves it to preferences, and then refreshes the view and
 * the map in that order.
 */
package jp.dordetia.nps

import jp.dordetia.nps.helper.PreferenceHelper

/**
 * 天気・海況情報を表示・非表示を切り替える
 * 未選択 -> 風速 -> 波高 -> 海面水温 -> 未選択
 */
fun toggleLayerSetting(activity: MainActivity) {
    // Point inquiry mode is turned off before the layers change.
    if (activity._pointInquiryMode) {
        activity.togglePointInquiry(false, true)
    }
    val layerSetting = PreferenceHelper.layerSetting
    // The first true flag picks the step; for example, with windSpeed true this function only sets
    // waveHeight and does not clear windSpeed itself.
    if (layerSetting.windSpeed) {
        layerSetting.waveHeight = true
    } else if (layerSetting.waveHeight) {
        layerSetting.seaSurfaceTemperature = true
    } else if (layerSetting.seaSurfaceTemperature) {
        layerSetting.seaSurfaceTemperature = false
    } else {
        layerSetting.windSpeed = true
    }
    PreferenceHelper.layerSetting = layerSetting
    activity.refreshView()
    activity._myMapManager.refresh()
}
