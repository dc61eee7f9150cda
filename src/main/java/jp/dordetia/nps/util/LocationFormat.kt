/*
 * Turns coordinates into display strings and converts between decimal degrees and
 * degree-minute(-second) values. coordinateLocation reads the format key from
 * PreferenceHelper.locationDisplayFormat on each call and sends the point to the fixed six-decimal
 * branch, the DMS or DMM helper, or plain toString output. The conversions build a BigDecimal from
 * each Double's string form, so 12.354 stays 12.354 rather than its binary expansion, and they
 * keep a single input sign. convertToDMM/dmmToDeg and convertToDMS/dmsToDeg are inverse pairs for
 * editing values.
 */
package jp.dordetia.nps.util

import com.mapbox.mapboxsdk.geometry.LatLng
import java.math.BigDecimal
import jp.dordetia.nps.helper.PreferenceHelper

/**
 * LocationFormat
 */
class LocationFormat {

    companion object {

        /**
         * 座標緯度経度
         *
         * @param latlng 座標緯度経度
         * @return Pair(緯度文字列、経度文字列)
         */
        fun coordinateLocation(latlng: LatLng): Pair<String, String> {
            // Any key other than "DEG", "DMS" or "DMM" falls through to the unformatted toString
            // output.
            return when (PreferenceHelper.locationDisplayFormat) {
                "DEG" -> {
                    val lat = String.format("%.6f", latlng.latitude)
                    val lng = String.format("%.6f", latlng.longitude)
                    Pair(lat, lng)
                }
                "DMS" -> {
                    coordinateToDMS(latlng)
                }
                "DMM" -> {
                    coordinateToDMM(latlng)
                }
                else -> {
                    val lat = latlng.latitude.toString()
                    val lng = latlng.longitude.toString()
                    Pair(lat, lng)
                }
            }
        }

        /**
         * 座標緯度経度
         * DMM形式（分）
         *
         * @param latlng 座標緯度経度
         * @return Pair(緯度文字列、経度文字列)
         */
        private fun coordinateToDMM(latlng: LatLng) : Pair<String, String> {
            // Works on the absolute value so the whole degrees and the minutes stay positive, and
            // the sign goes into the N/S or E/W letter. For example, 12.354 gives 12 and 0.354 ×
            // 60 = 21.24, so the result is "12°21.2400' N".
            val bigLat = BigDecimal(latlng.latitude.toString()).abs()
            val latMin = bigLat.toInt()
            val latSec =  (bigLat - BigDecimal(latMin)) * BigDecimal(60)
            val bigLng = BigDecimal(latlng.longitude.toString()).abs()
            val lngMin = bigLng.toInt()
            val lngSec =  (bigLng - BigDecimal(lngMin)) * BigDecimal(60)
            val lat = String.format("%d\u00B0%.4f' %s", latMin, latSec, if(latlng.latitude >= 0) "N" else "S")
            val lng = String.format("%d\u00B0%.4f' %s", lngMin, lngSec, if (latlng.longitude >= 0) "E" else "W")
            return Pair(lat, lng)
        }

        /**
         * 座標緯度経度
         * DMS形式（秒）
         *
         * @param latlng 座標緯度経度
         * @return Pair(緯度文字列、経度文字列)
         */
        private fun coordinateToDMS(latlng: LatLng) : Pair<String, String> {
            // Repeats the minute step and then multiplies the remaining fraction of a minute by
            // 60. For example, 12.354 gives 12°, 21.24 minutes truncated to 21, and 0.24 × 60 =
            // 14.4 seconds, so the result is "12°21'14.40\"N" with no space before the letter.
            val bigLat = BigDecimal(latlng.latitude.toString()).abs()
            val latDeg = bigLat.toInt()
            val latMin =  ((bigLat - BigDecimal(latDeg)) * BigDecimal(60)).toInt()
            val latSec =  (((bigLat - BigDecimal(latDeg)) * BigDecimal(60)) - BigDecimal(latMin)) * BigDecimal(60)
            val bigLng = BigDecimal(latlng.longitude.toString()).abs()
            val lngDeg = bigLng.toInt()
            val lngMin = ((bigLng - BigDecimal(lngDeg)) * BigDecimal(60)).toInt()
            val lngSec =  (((bigLng - BigDecimal(lngDeg)) * BigDecimal(60)) - BigDecimal(lngMin)) * BigDecimal(60)
            val lat = String.format("%d\u00B0%d\'%.2f\"%s", latDeg, latMin, latSec, if(latlng.latitude >= 0) "N" else "S")
            val lng = String.format("%d\u00B0%d'%.2f\"%s", lngDeg, lngMin, lngSec, if (latlng.longitude >= 0) "E" else "W")
            return Pair(lat, lng)
        }

        /**
         * 10進法の度を分に変換する。
         *
         * @param value 12.354 形式数値
         * @return Pair（整数の度, 実数の分）
         */
        fun convertToDMM(value: Double): Pair<Int, Double> {
            // No abs() is taken here, so a negative input gives a negative whole part and negative
            // minutes, because toInt truncates toward zero. For example, -12.354 gives (-12,
            // -21.24).
            val bigNum = BigDecimal(value.toString())
            val deg = bigNum.toInt()
            val min = (bigNum - BigDecimal(deg)) * BigDecimal(60)
            return Pair(deg, min.toDouble())
        }

        /**
         * (度 + (分/60.0)) 形式の度に変換する。
         *
         * 例:
         * 12.354 度 = (12°21.24′)
         * 12.354 度 = (12.354°)
         *
         * @param degrees 60進法の度
         * @param minutes 60進法の分
         * @return 10進法の度
         */
        fun dmmToDeg(degrees: Int, minutes: Double) : Double {
            val bigDeg = BigDecimal(degrees)
            // The minutes over 60 are rounded half-up to six decimals. For example, (12, 21.24)
            // gives 0.354000 plus 12, which is 12.354.
            val bigMin = BigDecimal(minutes).divide(BigDecimal(60), 6, BigDecimal.ROUND_HALF_UP)
            return (bigDeg + bigMin).toDouble()
        }

        /**
         * 10進法の度を分と秒に変換する。
         *
         * @param value 12.354 形式数値
         * @return Triple（整数の度, 整数の分, 実数の秒）
         */
        fun convertToDMS(value: Double): Triple<Int, Int, Double> {
            val bigNum = BigDecimal(value.toString())
            // The minutes are truncated with toInt, and the seconds come from whatever fraction of
            // a minute is left. For example, 12.354 gives (12, 21, 14.4).
            val deg = bigNum.toInt()
            val min = ((bigNum - BigDecimal(deg)) * BigDecimal(60)).toInt()
            val sec = (((bigNum - BigDecimal(deg)) * BigDecimal(60)) - BigDecimal(min)) * BigDecimal(60)
            return Triple(deg, min, sec.toDouble())
        }

        /**
         * (度 + (分/60.0) + (秒/3600.0)) 形式の度に変換する。
         *
         * 例:
         * 12.354 度 = (12°21.24′)
         * 12.354 度 = (12.354°)
         *
         * @param degrees 60進法の度
         * @param minutes 60進法の分
         * @param seconds 60進法の秒
         * @return 10進法の度
         */
        fun dmsToDeg(degrees: Int, minutes: Int, seconds: Double) : Double {
            val bigDeg = BigDecimal(degrees)
            // Both terms are truncated at twelve decimals. For example, (12, 21, 14.4) gives 0.35
            // + about 0.004, so the result is about 12.354.
            val bigMin = BigDecimal(minutes).divide(BigDecimal(60), 12, BigDecimal.ROUND_DOWN)
            val bigSec = BigDecimal(seconds).divide(BigDecimal(3600), 12, BigDecimal.ROUND_DOWN)
            return (bigDeg + bigMin + bigSec).toDouble()
        }
    }
}
