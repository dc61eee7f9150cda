/*
 * Converts metres and nautical miles, using 1852 m per NM. It formats distance, speed, bearing and
 * estimated-time strings, and each string follows the unit or bearing setting read from
 * PreferenceHelper at call time.
 */
package jp.dordetia.nps.util

import jp.dordetia.nps.helper.PreferenceHelper
import kotlin.math.ceil

/**
 * UnitConvertor
 */
class UnitConvertor {
    companion object {

        /**
         * 量をmeterからNMへ変換する。
         *
         * @param meter 単位はmeter
         * @return NM
         */
        fun convertMeterToMile(meter: Float) = meter / 1852.0F

        /**
         * 量をNMから変換する。
         *
         * @param mile 単位はNM
         * @return km
         */
        fun convertMileToKilometer(mile: Float) = (mile * 1852.0 / 1000).toFloat()

        /**
         * 現在地から目的地までの距離を文字列を取得する。
         */
        fun distanceString(distanceMeter: Float) : String {
            return if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) {
                // For example, 3704 m gives "3.70km" in metre mode and "2.00NM" otherwise.
                String.format("%.2fkm", distanceMeter / 1000)
            } else {
                String.format("%.2fNM", distanceMeter / 1852.0)
            }
        }

        /**
         * スピード単位を文字列を取得する。
         */
        fun speedUnit() : String {
            return if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) {
                "km/h"
            } else {
                "knot"
            }
        }

        /**
         * 船スピードの文字列を取得する。
         */
        fun speedString(speed: Float) : String {
            // Multiplying by 3600 turns a per-second speed into a per-hour speed, and NaN shows as
            // 0. For example, 5 gives 18000, which is "18.0km/h" in metre mode or "9.7knot"
            // otherwise.
            val tmpSpeed = if (speed.isNaN()) 0F else (speed * 60 * 60)
            return if (PreferenceHelper.speedDistanceDisplayFormatIsMeter) {
                String.format("%.1fkm/h", tmpSpeed / 1000)
            } else {
                String.format("%.1fknot", tmpSpeed / 1852.0)
            }
        }

        /**
         * 目的地の向きの文字列を取得する。
         */
        fun directionString(direction: Float) : String {
            val bearing = if (PreferenceHelper.bearingDisplayFormatIsTrueDirection) {
                direction
            } else {
                // Adds a fixed 7° and wraps values past 360. For example, 355 becomes 362, which
                // becomes 2.0°. Only one wrap happens, so the input is expected to be below 353 +
                // 360.
                val tmpBearing = direction + 7 // 磁針偏角
                if (tmpBearing >= 360) {
                    tmpBearing - 360
                } else {
                    tmpBearing
                }
            }
            return String.format("%.1f\u00B0", bearing)
        }

        /**
         * 目的地までの想定時間の文字列を取得する。
         */
        fun assumedTime(distanceMeter: Float) : String {
            val navigationSpeedOfOwnShipKMHNullable = PreferenceHelper.navigationSpeedOfOwnShipKMH
            var assumedTime = "-----"
            // With no speed stored, the placeholder "-----" is returned.
            navigationSpeedOfOwnShipKMHNullable?.let {
                // The distance is divided by metres per minute and rounded up to whole minutes.
                // For example, 100000 m at 20 km/h gives 300 min, which becomes "5h0min". 1500 min
                // becomes "1d1h0min". Zero days or hours are left out, but the minutes always
                // appear.
                val allMin = ceil(distanceMeter / (it * 1000 / 60)).toInt()
                val days = (allMin / 60) / 24
                val hours = (allMin / 60) % 24
                val mins = allMin % 60
                assumedTime = ""
                if (days != 0 ) {
                    assumedTime += "${days}d"
                }
                if (hours != 0) {
                    assumedTime += "${hours}h"
                }
                assumedTime += "${mins}min"
            }
            return assumedTime
        }
    }
}
