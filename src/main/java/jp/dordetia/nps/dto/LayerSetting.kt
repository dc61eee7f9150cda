/*
 * Holds on/off state for chart layers. Tide, current, seabed terrain and bottom quality each keep
 * a cached value that only calls with fromUser=true update. Other code can then switch these
 * layers off, and recoverByBilling restores what the user last chose. Wind speed, wave height and
 * sea surface temperature exclude each other, and turning current on clears all three.
 */
package jp.dordetia.nps.dto

import android.util.Log

class LayerSetting {

    /**
     * 潮汐
     */
    private var tyouseki      = false
    private var tyousekiCache = false // 課金復帰用現在値（表示有無でなく本来はどうしたいかの値）
    fun tyouseki() : Boolean {
        return tyouseki
    }
    /**
     * Only user-initiated calls update the cache, so a forced change keeps the user's choice for
     * recoverByBilling.
     */
    fun setTyouseki(on: Boolean, fromUser: Boolean = false) {
        tyouseki = on
        if (fromUser) {
            tyousekiCache = on
        }
    }

    /**
     * 潮流
     */
    private var tyouryuu      = false // デフォルトfalse
    private var tyouryuuCache = false // 課金復帰用現在値（表示有無でなく本来はどうしたいかの値）
    /**
     * Private overload used by the public setter and recoverByBilling; enabling current first
     * turns the wind, wave and temperature layers off.
     */
    private fun setTyouryuu(enable: Boolean) {
        if (enable) clearWws()
        tyouryuu = enable
    }
    fun tyouryuu() : Boolean {
        return tyouryuu
    }
    fun setTyouryuu(on: Boolean, fromUser: Boolean = false) {
        setTyouryuu(on)
        if (fromUser) {
            tyouryuuCache = tyouryuu
        }
    }

    /**
     * 海底地形
     */
    private var kaiteitikei      = false
    private var kaiteitikeiCache = false // デフォルトfalse 課金復帰用現在値（表示有無でなく本来はどうしたいかの値）
    fun kaiteitikei() : Boolean {
        return kaiteitikei
    }
    fun setKaiteitikei(on: Boolean, fromUser: Boolean = false) {
        kaiteitikei = on
        if (fromUser) {
            kaiteitikeiCache = on
        }
    }

    /**
     * 課金復帰
     */
    fun recoverByBilling() {
        Log.d(LayerSetting::class.simpleName, "recoverByBilling")
        // Current is restored through setTyouryuu, so restoring it to true also clears the wind,
        // wave and temperature layers.
        tyouseki   = tyousekiCache
        kaiteitikei= kaiteitikeiCache
        setTyouryuu (tyouryuuCache)
        teisitu = teisituCache
    }

    /**
     * 底質
     */
    private var teisitu      = true
    private var teisituCache = true // デフォルトtrue 課金復帰用現在値（表示有無でなく本来はどうしたいかの値）
    fun teisitu() : Boolean {
        return teisitu
    }
    fun setTeisitu(on: Boolean, fromUser: Boolean = false) {
        teisitu = on
        if (fromUser) {
            teisituCache = on
        }
    }

    /**
     * マイポイント
     */
    var mypoint = true // デフォルトtrue

    /**
     * 航路計画
     */
    var kouroKeikaku = true // デフォルトtrue

    /**
     * 航海記録
     */
    var koukaiKiroku = true

    /**
     * 海底等深線
     */
    var kaiteitikeiSuisinti = true

    /**
     * 障害物
     */
    var shougaibutu = true

    /**
     * 航路協会
     */
    var kourokyoukai = true

    /**
     * 灯台表・灯質
     */
    var toudaimeishow = true // 灯台表・灯質

    /**
     * 灯台表
     */
    var toudaimeiko = true // 灯台表

    /**
     * 灯台略図
     */
    var touryaku = true // 灯台略図

    /**
     * 錨泊禁止
     */
    var byouhaku = true // 錨泊禁止

    /**
     * 施設海域
     */
    var sisetu = true // 施設海域

    /**
     * 領海・排他的経済水域・大陸棚
     */
    var ryouguteiti = true // 領海・排他的経済水域

    /**
     * 字瀬水深
     */
    var sizisuisin = true // 字瀬水深

    /**
     * 地名
     */
    var timei = true // 地名

    /**
     * 橋・送電線
     */
    var hasiSoudensen = true // 橋・送電線

    /**
     * 陸図
     */
    var rikuzu = true // デフォルトtrue

    /**
     * 風速
     */
    var windSpeed = false // デフォルトfalse
        set(enable) {
            // リスト<=>ラジオボタン用の排他制御
            if (enable) {
                // The false assignments run the other setters, which do extra work only for true;
                // enabling windSpeed while waveHeight is on leaves only windSpeed true.
                waveHeight = false
                seaSurfaceTemperature = false
            }
            field = enable
        }

    /**
     * 波高
     */
    var waveHeight = false // デフォルトfalse
        set(enable) {
            // リスト<=>ラジオボタン用の排他制御
            if (enable) {
                // Same exclusion as windSpeed, so at most one of the three layers is on after any
                // setter call.
                windSpeed = false
                seaSurfaceTemperature = false
            }
            field = enable
        }

    /**
     * 海面温度
     */
    var seaSurfaceTemperature = false // デフォルトfalse
        set(enable) {
            // リスト<=>ラジオボタン用の排他制御
            if (enable) {
                // Turning one of these three layers off does not affect the other two.
                windSpeed = false
                waveHeight = false
            }
            field = enable
        }

    /**
     * Goes through the setters; called by setTyouryuu whenever current is enabled.
     */
    fun clearWws() {
        windSpeed = false
        waveHeight = false
        seaSurfaceTemperature = false
    }

    /**
     * True if any of the three layers is on; the setters allow at most one at a time.
     */
    fun shownWws() : Boolean{
        return windSpeed || waveHeight || seaSurfaceTemperature
    }
}
