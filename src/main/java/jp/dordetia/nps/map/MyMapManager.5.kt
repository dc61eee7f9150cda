package jp.dordetia.nps.map

import android.location.LocationListener
import android.util.Log
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper

class MyMapManager(
) : PermissionsListener, LocationEngineCallback<LocationEngineResult>, MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener, LocationListener {


    companion object {

        private val LAYER_MY_SPOT = MyLayer("my-spot")

        //気象レイヤー
        private val LAYER_WEATHER_WIND_SPEED = MyLayer("weather-wind-speed")
        private val LAYER_WEATHER_WAVE_HEIGHT = MyLayer("weather-wave-height")
        private val LAYER_WEATHER_SEA_SURFACE_TEMPERATURE = MyLayer("weather-sea-surface-temperature")
    }

    /**
     * While true, weather and tidal layers are hidden.
     */
    private var _pointInquiryMode: Boolean = false

    private val tideLayerIds = mutableListOf<String>()
    private val spotLayerIds = mutableListOf<String>()
    private val holeLayerIds = mutableListOf<String>()

    /**
     * Maps layer ID to its original (icon size, text size). It is never cleared, so a later style
     * reusing an ID reuses the cached pair.
     */
    private val _layerSimbolSizeMap: MutableMap<String, Pair<Float, Float>> = mutableMapOf()


    /**
     * Reads all settings once, then rebuilds the tide, spot and hole ID lists from scratch, so
     * they only ever reflect the layers of the given style. Each layer's tags come from its ID
     * split on "#".
     */
    private fun applyLayerVisibility(style: Style) {
        val layerSetting = PreferenceHelper.layerSetting
        val saftyContour = PreferenceHelper.safetyContour
        val simbolRatio = PreferenceHelper.getSymbolRatio()
        val showShipFinder = PreferenceHelper.displayAIS
        tideLayerIds.clear()
        spotLayerIds.clear()
        holeLayerIds.clear()
        style.layers.forEach { layer ->
            val tags1 = layer.id.split("#").map { it.trim() }.filter { it.isNotEmpty() }
            Log.d(MyMapManager::class.simpleName, "layer:$tags1/${layer.visibility}")
            val tags = tags1
            when {
                // Within system layers, only the tags listed below are changed. Any other system
                // layer keeps whatever visibility it already had.
                tags.any { it == "for-nps-system" } -> {
                    when {
                        tags.any { it == LAYER_MY_SPOT.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.mypoint) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        // Weather overlays are forced off in point inquiry mode, whatever their
                        // setting says.
                        tags.any { it == LAYER_WEATHER_WIND_SPEED.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.windSpeed && !_pointInquiryMode) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        tags.any { it == LAYER_WEATHER_WAVE_HEIGHT.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.waveHeight && !_pointInquiryMode) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        tags.any { it == LAYER_WEATHER_SEA_SURFACE_TEMPERATURE.simpleTag } -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.seaSurfaceTemperature && !_pointInquiryMode) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        // Plan lines are shown only in the NPS environment, even when their
                        // setting is on.
                        tags.intersect(LAYER_PLAN_LINES.values.map { it.simpleTag }).isNotEmpty() -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.kouroKeikaku && MyEnvironment.isNps()) Property.VISIBLE else Property.NONE
                                )
                            )
                        }

                        tags.intersect(LAYER_RECORD_LINES.values.map { it.simpleTag }).isNotEmpty() -> {
                            layer.setProperties(
                                PropertyFactory.visibility(
                                    if (layerSetting.koukaiKiroku) Property.VISIBLE else Property.NONE
                                )
                            )
                        }
                    }
                }

                else -> {
                    // A layer carrying all depth tags at once is treated as untagged for them
                    val tags2 = when {
                        // For example, tags [b, d2, d5, d10, x] become [x], so neither the seabed
                        // nor the contour rules apply.
                        tags.any { it == "b" } && tags.any { it == "d2" } && tags.any { it == "d5" } && tags.any { it == "d10" } -> tags.filter { it != "b" && it != "d2" && it != "d5" && it != "d10" }
                        else -> tags
                    }
                    // Hole layers are recorded in every environment and whatever their visibility.
                    if (tags2.any { it == "P穴" }) {
                        holeLayerIds.add(layer.id)
                    }
                    // In this branch the first rule that fails hides the layer and skips the rest.
                    // Rule order therefore decides which setting wins when a layer carries several
                    // tags.
                    if (MyEnvironment.isNps()) {
                        // containsMatchIn matches anywhere in the tag, so a tag like "xS5y" also
                        // counts as a spot.
                        if (tags2.any { tag -> Regex("S5").containsMatchIn(tag) }) {
                            spotLayerIds.add(layer.id)
                        }
                        // The ID is recorded before the visibility check, so hidden tide layers
                        // are still listed.
                        if (tags2.any { it == "tide" }) {
                            tideLayerIds.add(layer.id)
                            if (!layerSetting.tyouseki()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "tidal" }) {
                            // Tidal layers are hidden whenever point inquiry mode or any weather
                            // overlay is on, even with their own setting enabled.
                            if ((!layerSetting.tyouryuu()) || _pointInquiryMode || layerSetting.windSpeed || layerSetting.waveHeight || layerSetting.seaSurfaceTemperature) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "b" }) {
                            if (!layerSetting.kaiteitikei()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // Contour layers show only while seabed terrain is off and one tag equals
                        // the saved safety contour exactly.
                        if (tags2.any { it == "d2" || it == "d5" || it == "d10" }) {
                            if (layerSetting.kaiteitikei()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                            if (tags2.none { it == saftyContour }) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "C000" }) {
                            if (!(layerSetting.kaiteitikeiSuisinti && layerSetting.kaiteitikei())) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "S4" || it == "L4" || it == "P4" }) {
                            if (!layerSetting.shougaibutu) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "BK" }) {
                            if (!layerSetting.kourokyoukai) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "BB" }) {
                            if (!layerSetting.byouhaku) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "BS" }) {
                            if (!layerSetting.sisetu) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { tag -> Regex("P9").containsMatchIn(tag) }) {
                            if (!layerSetting.ryouguteiti) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "C140" }) {
                            if (!layerSetting.sizisuisin) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { tag -> Regex("C8").containsMatchIn(tag) }) {
                            if (!layerSetting.timei) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }
                        if (tags2.any { it == "C600" }) {
                            if (!layerSetting.hasiSoudensen) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }


                        if (tags2.any { it == "LN" }) {
                            if (!layerSetting.toudaimeishow) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "LA" }) {
                            if (!layerSetting.touryaku) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }


                        if (tags2.any { it == "circle" || it == "arc" }) {
                            if (!layerSetting.toudaimeiko) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }


                        if (tags2.any { it == "mapple" }) {
                            if (!layerSetting.rikuzu) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        if (tags2.any { it == "shipfinder" }) {
                            if (!showShipFinder) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // These are substring matches, so any tag containing "C" qualifies. Only
                        // layers that no earlier rule hid get rescaled.
                        if (tags2.any { tag ->
                                Regex("S3").containsMatchIn(tag) || Regex("C").containsMatchIn(
                                    tag
                                )
                            }) {
                            if (layer is SymbolLayer) {
                                // Original sizes are cached once per layer ID, so every call
                                // scales from the original and not from the last scaled value.
                                // With icon size 1.0 and ratio 1.5, every call sets 1.5, never
                                // 2.25. If a size has no plain value, 1 and 16 are used.
                                if (!_layerSimbolSizeMap.containsKey(layer.id)) {
                                    _layerSimbolSizeMap[layer.id] =
                                        Pair(
                                            layer.iconSize.value ?: 1f, layer.textSize.value ?: 16f
                                        )
                                }
                                layer.setProperties(
                                    PropertyFactory.iconSize(_layerSimbolSizeMap[layer.id]!!.first * simbolRatio),
                                    PropertyFactory.textSize(_layerSimbolSizeMap[layer.id]!!.second * simbolRatio)
                                )
                            }
                        }
                    } else if (MyEnvironment.isKaichouzu()) {
                        // In this environment only sediment layers can be hidden here; every other
                        // layer reaches the final VISIBLE.
                        if (tags2.any {
                                it == "S_reef" || it == "S_port" || it == "S_marina" ||
                                    it == "S_fisharina" || it == "S_uminoeki" || it == "S_chikei"
                            }) {
                            spotLayerIds.add(layer.id)
                        }

                        if (tags2.any { it == "C_sediment" }) {
                            if (!layerSetting.teisitu()) {
                                layer.setProperties(PropertyFactory.visibility(Property.NONE))
                                return@forEach
                            }
                        }

                        // The "^" anchors these to the start of a tag, unlike the substring
                        // matches in the other branch.
                        if (tags2.any { Regex("^S_").containsMatchIn(it) || Regex("^C_").containsMatchIn(it) }) {
                            if (layer is SymbolLayer) {
                                if (!_layerSimbolSizeMap.containsKey(layer.id)) {
                                    _layerSimbolSizeMap[layer.id] =
                                        Pair(
                                            layer.iconSize.value ?: 1f, layer.textSize.value ?: 16f
                                        )
                                }
                                layer.setProperties(
                                    PropertyFactory.iconSize(_layerSimbolSizeMap[layer.id]!!.first * simbolRatio),
                                    PropertyFactory.textSize(_layerSimbolSizeMap[layer.id]!!.second * simbolRatio)
                                )
                            }
                        }
                    }

                    // Reaching here means no rule hid the layer. This also re-shows a layer hidden
                    // by an earlier call whose setting has since been turned on.
                    layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                }
            }
        }
    }

}
