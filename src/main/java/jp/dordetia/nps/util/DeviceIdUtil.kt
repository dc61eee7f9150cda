/*
 * Returns the stored Firebase messaging token from preferences as this device's identifier.
 */
package jp.dordetia.nps.util

import android.content.Context
import jp.dordetia.nps.helper.PreferenceHelper

/**
 * 設定の為、デバイスを表すIDを取得する
 */
class DeviceIdUtil(private val context: Context) {

    /**
     * デバイスIDの取得
     */
    fun getDeviceId(): String {
        return PreferenceHelper.firebaseMessagingToken
    }
}
