/*
 * Stores and reads app settings and session state in one private SharedPreferences file named by
 * PREF_NAME. Each entry is exposed as a Kotlin property or function whose getter returns a default
 * when the key is absent. setUp must run before any other member, because every accessor goes
 * through the lateinit prefs field, which throws until it is assigned. Composite values such as
 * the layer setting, the last map position and the download-area maps round-trip as JSON through
 * one shared Gson instance. Dates are stored as epoch milliseconds, with -1 read back as null.
 * updateByBilling writes several entries together when the subscription state changes, and the
 * nested Marintik and CorporateLogin objects reuse the same prefs field.
 */
package jp.dordetia.nps.helper

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Date
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.dto.LayerSetting
import jp.dordetia.nps.dto.map.MapDownloadArea
import jp.dordetia.nps.map.MyColor

/**
 * Because this is a Kotlin object, prefs and gson are process-wide singletons shared by every
 * caller and by the nested objects.
 */
object PreferenceHelper {

    const val PREF_NAME = "prefs"

    /**
     * Assigned only by setUp; reading any property before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    /**
     * Calling this again with any context gets the handle for the same named file, so values saved
     * earlier stay visible.
     */
    fun setUp(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * On subscribe, AIS display is restored only if AIS is enabled and displayAISOffFromUser is
     * false, and LayerSetting.recoverByBilling adjusts the layers. On unsubscribe, AIS is forced
     * off and four layer flags are cleared. Each branch reads layerSetting, changes that object
     * and writes it back, because the getter deserializes a new object on every read.
     */
    fun updateByBilling(subscribed: Boolean) {
        if(subscribed) {
            // AISをオートで更新する場合には、ONに戻す
            if(MyEnvironment.enableAis && !PreferenceHelper.displayAISOffFromUser) {
                // The displayAIS setter also clears displayAISOffFromUser when given true.
                displayAIS = true
            }
            var layerSetting = layerSetting
            layerSetting.recoverByBilling()
            // Writing back is what persists the change; without it recoverByBilling would only
            // alter the deserialized copy.
            this.layerSetting = layerSetting
        } else {
            // AISをOffにする
            if(MyEnvironment.enableAis) {
                // This write leaves displayAISOffFromUser unchanged, so a later subscribe can
                // switch AIS back on through the branch above.
                displayAIS = false
            }
            var layerSetting = layerSetting
            layerSetting.setTyouseki(false)
            layerSetting.setTyouryuu(false)
            layerSetting.setKaiteitikei(false)
            layerSetting.setTeisitu(false)
            this.layerSetting = layerSetting
        }
    }

    /**
     * Stored as JSON under the key layerSetting, and an absent key yields a default LayerSetting.
     * Every get returns a new instance, so callers must assign edits back to persist them.
     */
    var layerSetting: LayerSetting
        get() {
            val json = prefs.getString("layerSetting", null)
            if (json == null) {
                return LayerSetting()
            } else {
                return gson.fromJson(json, LayerSetting::class.java)
            }
        }
        set(layerSetting) {
            val json = gson.toJson(layerSetting)
            // commit writes synchronously and blocks the calling thread until the write finishes,
            // unlike apply, which the later setters use.
            prefs.edit().putString("layerSetting", json).commit()
        }

    /**
     * Returns null when nothing has been saved. Setting null stores the JSON text null, which Gson
     * parses back to null, so null round-trips.
     */
    var lastLatLng : LatLng?
        get() {
            val json = prefs.getString("lastLatLng", null)
            return if(json != null) {
                return gson.fromJson(json, LatLng::class.java)
            }else {
                null
            }
        }
        set(latlng) {
            val json = gson.toJson(latlng)
            prefs.edit().putString("lastLatLng", json).commit()
        }

    var lastZoom: Float
        get() {
            // Returns 7 when no zoom has been saved.
            return prefs.getFloat("lastZoom", 7f)
        }
        set(zoom) {
            prefs.edit().putFloat("lastZoom", zoom).commit()
        }

    /**
     * Sort type codes are plain ints whose meaning lies with callers. My spots default to 0 and
     * plans and records to 2, and all three default to descending.
     */
    var mySpotSortType: Int
        get() {
            return prefs.getInt("mySpotSortType", 0)
        }
        set(type) {
            prefs.edit().putInt("mySpotSortType", type).commit()
        }
    var mySpotSortDesc: Boolean
        get() {
            return prefs.getBoolean("mySpotSortDesc", true)
        }
        set(desc) {
            prefs.edit().putBoolean("mySpotSortDesc", desc).commit()
        }

    var planSortType: Int
        get() {
            return prefs.getInt("planSortType", 2)
        }
        set(type) {
            prefs.edit().putInt("planSortType", type).commit()
        }
    var planSortDesc: Boolean
        get() {
            return prefs.getBoolean("planSortDesc", true)
        }
        set(desc) {
            prefs.edit().putBoolean("planSortDesc", desc).commit()
        }

    var recordSortType: Int
        get() {
            return prefs.getInt("recordSortType", 2)
        }
        set(type) {
            prefs.edit().putInt("recordSortType", type).commit()
        }
    var recordSortDesc: Boolean
        get() {
            return prefs.getBoolean("recordSortDesc", true)
        }
        set(desc) {
            prefs.edit().putBoolean("recordSortDesc", desc).commit()
        }

    /**
     * Has no setter; the value is only read here, with d2 when the key is absent.
     */
    val safetyContour: String
        get() {
            return prefs.getString("safetyContour", "d2")!!
        }

    var locationNotation: Boolean
        get() {
            return prefs.getBoolean("locationNotation", true)
        }
        set(value) {
            prefs.edit().putBoolean("locationNotation", value).commit()
        }

    var locationDisplayFormat: String
        get() {
            return prefs.getString("locationDisplayFormat", "DMM")!!
        }
        set(value) {
            prefs.edit().putString("locationDisplayFormat", value).commit()
        }

    /**
     * Derived from speedDistanceDisplayFormat: true only for the exact string meter, so the
     * default mile and any other value give false.
     */
    val speedDistanceDisplayFormatIsMeter: Boolean
        get() {
            var format = prefs.getString("speedDistanceDisplayFormat", "mile")
            return format == "meter"
        }
    var speedDistanceDisplayFormat: String
        get() {
            return prefs.getString("speedDistanceDisplayFormat", "mile") ?: "mile"
        }
        set(value) {
            prefs.edit().putString("speedDistanceDisplayFormat", value).commit()
        }

    var speedDistanceUnit: Boolean
        get() {
            return prefs.getBoolean("speedDistanceUnit", true)
        }
        set(format) {
            prefs.edit().putBoolean("speedDistanceUnit", format).commit()
        }

    fun getDistanceToCursor(): Boolean {
        return prefs.getBoolean("distanceToCursor", true)
    }

    /**
     * Maps the string-valued symbolSize choice to a scale factor, and the table depends on
     * MyEnvironment.isNps(). When it is true, 0/1/2 give 1.0/1.2/1.4; otherwise they give
     * 0.8/1.0/1.2. For example, stored 2 gives 1.4 in the first case and 1.2 in the second. An
     * absent key reads as 1, and unknown values fall back to the middle factor.
     */
    fun getSymbolRatio(): Float {
        if(MyEnvironment.isNps()) {
            var symbolSize = prefs.getString("symbolSize", "1") ?: return 1.2f

            return when (symbolSize) {
                "0" -> 1.0f
                "1" -> 1.2f
                "2" -> 1.4f
                else -> {
                    1.2f
                }
            }
        } else {
            var symbolSize = prefs.getString("symbolSize", "1")

            return when (symbolSize) {
                "0" -> 0.8f
                "1" -> 1.0f
                "2" -> 1.2f
                else -> {
                    1f
                }
            }
        }
    }

    var concentricCircle: Boolean
        get() {
            return prefs.getBoolean("concentricCircle", false)
        }
        set(isOn) {
            prefs.edit().putBoolean("concentricCircle", isOn).commit()
        }

    var rotateMap: Boolean
        get() {
            return prefs.getBoolean("rotateMap", true)
        }
        set(value) {
            prefs.edit().putBoolean("rotateMap", value).commit()
        }

    var displaySkyView: Boolean
        get() {
            return prefs.getBoolean("displaySkyView", true)
        }
        set(value) {
            prefs.edit().putBoolean("displaySkyView", value).commit()
        }

    var bearing: Boolean
        get() {
            return prefs.getBoolean("bearing", true)
        }
        set(value) {
            prefs.edit().putBoolean("bearing", value).commit()
        }

    //region コース指示

    val bearingDisplayFormatIsTrueDirection : Boolean
        get() {
            // True direction only when the stored code is 0; the default 1 and any other code give
            // false.
            return prefs.getString("bearingDisplayFormat", "1") == "0"
        }
    var bearingDisplayFormat : String
        get() {
            return prefs.getString("bearingDisplayFormat", "1") ?: "1"
        }
        set(value) {
            prefs.edit().putString("bearingDisplayFormat", value).commit()
        }

    fun getHeadingUpPositionBottomOfTheScreen() : Boolean {
        return prefs.getBoolean("headingUpPositionBottomOfTheScreen", false)
    }


    var courceLine: Boolean
        get() {
            return prefs.getBoolean("courceLine", true)
        }
        set(value) {
            prefs.edit().putBoolean("courceLine", value).commit()
        }

    /**
     * Accepts only codes 0 through 4; anything else collapses to 0, so stored 7 returns 0, and an
     * absent key reads the default 0.
     */
    fun getCourseLineDisplayFormat() : Int {
        var format = prefs.getString("courseLineDisplayFormat", "0")

        return when(format) {
            "0" -> 0
            "1" -> 1
            "2" -> 2
            "3" -> 3
            "4" -> 4
            else -> 0
        }
    }
    //endregion

    //region AIS

    var displayAIS : Boolean
        get() {
            return prefs.getBoolean("displayAIS", true)
        }
        set(isDisplay) {
            Log.d(PreferenceHelper::class.simpleName, "set displayAIS = $isDisplay")
            // Turning AIS on clears displayAISOffFromUser before displayAIS is saved, so an
            // earlier opt-out no longer stops updateByBilling from restoring AIS. Turning it off
            // leaves the flag as it is.
            if(isDisplay) {
                // OnにしたらOffFromUserを解除する
                prefs.edit().putBoolean("displayAISOffFromUser", false).commit()
            }
            prefs.edit().putBoolean("displayAIS", isDisplay).commit()
        }

    /**
     * Read by updateByBilling: while this is true, a renewed subscription leaves AIS off.
     */
    var displayAISOffFromUser: Boolean
        get() {
            return prefs.getBoolean("displayAISOffFromUser", false)
        }
        set(isDisplay) {
            prefs.edit().putBoolean("displayAISOffFromUser", isDisplay).commit()
        }

    val aisUpdateInterval: Int
        get() {
            // Stored as a string and parsed with toInt, so a non-numeric stored value throws
            // NumberFormatException. The elvis 30 applies only if getString returns null.
            return prefs.getString("aisUpdateInterval", "30")?.toInt() ?: 30
        }
    val aisDisplayRangeMile: Int
    get() {
        // Same string-to-int parse as aisUpdateInterval, defaulting to 5.
        return prefs.getString("aisDisplayRange", "5")?.toInt() ?: 5
    }

    val hiddenMMSI: String
        get() {
            return prefs.getString("hiddenMMSI", "") ?: ""
        }

    //endregion

    //region Voyage Record
    var voyageRecordInterval : Int
    get() {
        // The setter stores the number as text to match the string form the getter parses. An Int
        // written with putInt under this key would make getString throw ClassCastException.
        return prefs.getString("voyageRecordInterval", "1")?.toInt() ?: 1
    }
    set(value) {
        prefs.edit().putString("voyageRecordInterval", value.toString()).commit()
    }

    var voyageRecordChooseColor : Boolean
        get() {
            return prefs.getBoolean("voyageRecordChooseColor", true)
        }
        set(value) {
            prefs.edit().putBoolean("voyageRecordChooseColor", value).commit()
        }

    var voyageRecordAccuracy : Boolean
        get() {
            // A boolean kept as a string code: only 1 means true, and the setter writes 1 or 0, so
            // values round-trip.
            return (prefs.getString("voyageRecordAccuracy", "1")?.toInt() ?: 1) == 1
        }
        set(value) {
            prefs.edit().putString("voyageRecordAccuracy", if(value) {"1"} else {"0"}).commit()
        }
    //endregion

    val navigationSpeedOfOwnShipKMH: Float?
        get() {
            // Null when the key is absent or the stored text is not a float; for example, 12.5
            // gives 12.5 but abc gives null.
            return prefs.getString("navigationSpeedOfOwnShipKMH", "")?.toFloatOrNull()
        }


    // region 海域データのダウンロード

    var mapDownloadSelectedArea: HashMap<String, MapDownloadArea>
        get() {
            // The whole map is serialized as one JSON string. The TypeToken keeps the generic key
            // and value types, so Gson rebuilds MapDownloadArea values instead of generic maps. An
            // absent key yields an empty map, and each get returns a new map that must be assigned
            // back to persist changes.
            val json = prefs.getString("mapDownloadSelectedArea", null)
            if (json == null) {
                return HashMap()
            } else {
                val type = object : TypeToken<HashMap<String, MapDownloadArea>>() {}.type
                return gson.fromJson(json, type)
            }
        }
        set(items) {
            prefs.edit().putString("mapDownloadSelectedArea", gson.toJson(items)).commit()
        }

    var requireDownloadArea: HashMap<String, MapDownloadArea>
        get() {
            // Same scheme as mapDownloadSelectedArea but under its own key, so the two maps are
            // stored and replaced independently.
            val json = prefs.getString("requireMapDownloadSelectedArea", null)
            if (json == null) {
                return HashMap()
            } else {
                val type = object : TypeToken<HashMap<String, MapDownloadArea>>() {}.type
                return gson.fromJson(json, type)
            }
        }
        set(items) {
            prefs.edit().putString("requireMapDownloadSelectedArea", gson.toJson(items)).commit()
        }
    //endregion

    //region style.json

    var styleJsonName: String
        get() {
            return prefs.getString("styleJsonName", "kaichozu-style.json") ?: "kaichozu-style.json"
        }
        set(name) {
            prefs.edit().putString("styleJsonName", name).commit()
        }

    /**
     * Compares with the same literal that the getter uses as its default, so a value that was
     * never set counts as the default style.
     */
    fun isDefaultStyle(): Boolean {
        return styleJsonName == "kaichozu-style.json"
    }

    /**
     * Extracts a version from the style file name. The environment picks the prefix, matchEntire
     * requires the whole name to fit, and group 1 is everything between the prefix and .json. For
     * example, newpec-style-3.2.json gives 3.2 when isNps is true. A name that does not match
     * falls back to the same label as the default style.
     */
    fun getStyleVersion(): String {
        if (isDefaultStyle()) {
            return "初期スタイル"
        } else {
            val pattern =
                if (MyEnvironment.isNps()) "^newpec-style-(.*)\\.json" else "^kaichozu-style-(.*)\\.json"
            val regex = pattern.toRegex()
            val result = regex.matchEntire(styleJsonName)
            if (result != null && result.groupValues.size > 1) {
                return result.groupValues[1]
            } else {
                return "初期スタイル"
            }
        }
    }

    var spotVersion: String
        get() {
            return prefs.getString("spotVersion", "0") ?: "0"
        }
        set(version) {
            prefs.edit().putString("spotVersion", version).commit()
        }

    val styleJsonUrl: String
        get() {
            // Inserts styleJsonName into the base path with String.format, so the URL follows
            // whatever name is currently saved.
            val url = "https://tiles.example/styles/%s".format(styleJsonName)
            return url
        }
//endregion

    var shipCertificatePermitNumber: String
        get() {
            return prefs.getString("shipCertificatePermitNumber", "20202507") ?: "20202507"
        }
        set(name) {
            prefs.edit().putString("shipCertificatePermitNumber", name).commit()
        }

    var recordingId:Int?
    get() {
        // -1 is the sentinel for no recording, so setting null writes -1 and a stored id of -1
        // reads back as null.
        var id = prefs.getInt("recordingId", -1)
        return if(id != -1) id else null
    }
    set(value) {
        prefs.edit().putInt("recordingId", value ?: -1).commit()
    }

    var lastNoticeId:Int
        get() {
            // Returns -1 as a plain Int, not null, when nothing has been saved.
            return prefs.getInt("lastNoticeId", -1)
        }
        set(value) {
            prefs.edit().putInt("lastNoticeId", value).commit()
    }

    var backupSaveLimit:Int
        get() {
            return prefs.getInt("backupSaveLimit", 5)
        }
        set(value) {
            prefs.edit().putInt("backupSaveLimit", value).commit()
        }

    var backupInterval:Int
        get() {
            return prefs.getInt("backupInterval", 1)
        }
        set(value) {
            prefs.edit().putInt("backupInterval", value).commit()
        }

    var lastHistoryBackupDate:Date?
        get() {
            // Stored under the key lastBackupDate, which differs from the property name; -1 maps
            // to null.
            val timestamp = prefs.getLong("lastBackupDate", -1L)
            return if(timestamp == -1L) null else Date(timestamp)
        }
        set(value) {
            prefs.edit().putLong("lastBackupDate", value?.time ?: -1L).commit()
        }

    /**
     * The default comes from MyEnvironment.isKaichouzu() when the key is absent, so the initial
     * value depends on the environment.
     */
    var oldDbNeedMigrateForKaizuV:Boolean
    get() = prefs.getBoolean("oldDbNeedMigrateForKaizuV", MyEnvironment.isKaichouzu())
    set(value) {
        prefs.edit().putBoolean("oldDbNeedMigrateForKaizuV", value).commit()
    }

    var recoverdCode:Int
        get() = prefs.getInt("recoverdCode", 0)
        set(value) {
            prefs.edit().putInt("recoverdCode", value).commit()
        }

    var policyAgreed :Boolean
    get() =  prefs.getBoolean("policyAgreed", false)
    set(value) {
        prefs.edit().putBoolean("policyAgreed", value).commit()
    }

    /**
     * A string code like voyageRecordAccuracy: true only for 1, and a non-numeric value throws on
     * toInt.
     */
    val displayAutoLock :Boolean
        get() =  (prefs.getString("displayAutoLock", "1")?.toInt() ?: 1) == 1

    var planIntroductionShowed :Boolean
        get() = prefs.getBoolean("planIntroductionShowed", false)
        set(value) {
            prefs.edit().putBoolean("planIntroductionShowed", value).commit()
        }
    var purchaseExpire :Date?
        get() {
            val timestamp = prefs.getLong("purchaseExpire", -1L)
            return if(timestamp == -1L) null else Date(timestamp)
        }
        set(value) {
            prefs.edit().putLong("purchaseExpire", value?.time ?: -1L).commit()
        }
    var userCancellationTimeMillis :Date?
        get() {
            val timestamp = prefs.getLong("userCancellationTimeMillis", -1L)
            return if(timestamp == -1L) null else Date(timestamp)
        }
        set(value) {
            prefs.edit().putLong("userCancellationTimeMillis", value?.time ?: -1L).commit()
        }
    /**
     * Stored as the color's int value and rebuilt with MyColor.fromInt, defaulting to RED. The
     * setter uses apply, so the disk write is asynchronous, but a read right after already sees
     * the new value in memory.
     */
    var currentPositionMarkerColor :MyColor
        get() = MyColor.fromInt(prefs.getInt("currentPositionMarkerColor", MyColor.RED.value))
        set(color) {
            prefs.edit().putInt("currentPositionMarkerColor", color.value).apply()
    }


    /**
     * Setting null is ignored rather than clearing the key, so once a code is saved it can only be
     * replaced.
     */
    var lastLaunchVersionCode :Int?
    get() {
        val code = prefs.getInt("lastLaunchVersionCode", -1)
        return if(code == -1) null else code
    }
    set(value) {
        if(value != null) {
            prefs.edit().putInt("lastLaunchVersionCode", value).apply()
        }
    }

    var firebaseMessagingToken :String
    get() = prefs.getString("firebaseMessagingToken", "") ?: ""
    set(text) {
        prefs.edit().putString("firebaseMessagingToken", text).apply()
    }

    //region マリンティック

    object Marintik {
        /**
         * These nullable strings default to null, and writing null through putString removes the
         * key.
         */
        var title: String?
            get() = prefs.getString("marintikTitle", null)
            set(value) {
                prefs.edit().putString("marintikTitle", value).commit()
            }

        var description: String?
            get() = prefs.getString("marintikDescription", null)
            set(value) {
                prefs.edit().putString("marintikDescription", value).commit()
            }

        var url: String?
            get() = prefs.getString("marintikUrl", null)
            set(value) {
                prefs.edit().putString("marintikUrl", value).commit()
            }
    }
    //endregion

    //region 法人会員紐図項目
    object CorporateLogin {
        /**
         * Login state shares the outer prefs, so setUp must have run first. These setters use
         * apply, which updates memory at once and disk later.
         */
        var userId :String?
            get() = prefs.getString("corporateLoginUserId", null)
            set(value) {
                prefs.edit().putString("corporateLoginUserId", value).apply()
            }

        var userToken :String?
            get() = prefs.getString("corporateLoginUserToken", null)
            set(value) {
                prefs.edit().putString("corporateLoginUserToken", value).apply()
            }

        var expiredAt :Date?
            get() {
                val date = prefs.getLong("corporateLoginExpiredAt", -1L)
                return if(date == -1L) null else Date(date)
            }
            set(value) {
                prefs.edit().putLong("corporateLoginExpiredAt", value?.time ?: -1L).apply()
            }

        var offlineTime :Int
            get() = prefs.getInt("corporateLoginOfflineTime", 0)
            set(value) {
                prefs.edit().putInt("corporateLoginOfflineTime", value).apply()
            }

        var offlineModeStartTime :Date?
            get() {
                val date = prefs.getLong("corporateLoginOfflineModeStartTime", -1L)
                return if(date == -1L) null else Date(date)
            }
            set(value) {
                prefs.edit().putLong("corporateLoginOfflineModeStartTime", value?.time ?: -1L).apply()
            }

        /**
         * Stamps the current time into the key that offlineModeStartTime reads. isOfflineMode
         * stays true until unsetOfflineMode removes the key or the setter writes null.
         */
        fun setOfflineMode() {
            prefs.edit().putLong("corporateLoginOfflineModeStartTime", Date().time).apply()
        }

        fun unsetOfflineMode() {
            prefs.edit().remove("corporateLoginOfflineModeStartTime").apply()
        }

        /**
         * Depends only on whether a start time is stored; offlineTime is not compared here.
         */
        val isOfflineMode :Boolean
            get() = offlineModeStartTime != null


        var lastAutoLoginCalledTime :Date?
            get() {
                val date = prefs.getLong("corporateLoginLastAutoLoginCalledTime", -1L)
                return if(date == -1L) null else Date(date)
            }
            set(value) {
                prefs.edit().putLong("corporateLoginLastAutoLoginCalledTime", value?.time ?: -1L).apply()
            }

        /**
         * Stamps the current time; clearLastAutoLoginTime removes the key, so
         * lastAutoLoginCalledTime reads null again.
         */
        fun setLastAutoLoginTime() {
            prefs.edit().putLong("corporateLoginLastAutoLoginCalledTime", Date().time).apply()
        }

        fun clearLastAutoLoginTime() {
            prefs.edit().remove("corporateLoginLastAutoLoginCalledTime").apply()
        }

        /**
         * Removes the corporate login keys through one editor, calling apply after each removal.
         * Afterwards the getters in this object return their defaults: null, 0 for offlineTime and
         * false for isOfflineMode.
         */
        fun clear() {
            prefs.edit().apply {
                remove("corporateLoginUserId").apply()
                remove("corporateLoginUserToken").apply()
                remove("corporateLoginExpiredAt").apply()
                remove("corporateLoginOfflineTime").apply()
                remove("offlineModeStartTime").apply()
                remove("corporateLoginOfflineModeStartTime").apply()
                remove("corporateLoginLastAutoLoginCalledTime").apply()
            }
        }

    }
    //endregion
}
