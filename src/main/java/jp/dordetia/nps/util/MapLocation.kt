/*
 * Does the geometry for map positions: the distance and bearings between points, the length of a
 * route, a square search area around the current position, and an arrival time. distanceBetween
 * wraps Location.distanceBetween, and totalDistance calls it once per leg. fourCorners sizes its
 * area from a preference-set range, and arrivalAtTime adds the travel time to the current clock
 * time.
 */
package jp.dordetia.nps.util

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLng
import java.util.Calendar
import java.util.Date
import jp.dordetia.nps.dto.Distance
import jp.dordetia.nps.extentions.speedKnot
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.map.CornerLatLng

/**
 * MapLocation
 */
class MapLocation {

    companion object {

        /**
         * 出発地から目的地までのmeterとdirection from and to を取得する。
         *
         * @param fromLatLng 出発地の座標緯度経度
         * @param toLatLng 目的地の座標緯度経度
         * @return meter and direction from and to
         */
        fun distanceBetween(fromLatLng: LatLng, toLatLng: LatLng) : Distance {
            val results = FloatArray(3)
            // Location.distanceBetween fills results with the distance in metres, the initial
            // bearing and the final bearing. The bearings can come back negative.
            Location.distanceBetween(
                fromLatLng.latitude, fromLatLng.longitude,
                toLatLng.latitude, toLatLng.longitude,
                results
            )
            // 負の方位角を0〜360度に補正する
            if (results[1] < 0) {
                // Adding 360 puts the bearing in the 0 to 360 range. For example, -90 becomes 270.
                results[1] += 360f
            }
            if (results[2] < 0) {
                results[2] += 360f
            }
            return Distance(results[0], results[1], results[2])
        }

        /**
         * 地点の座標緯度経度リストの総距離を取得する。
         *
         * @param latLngs 地点の座標緯度経度リスト
         * @return 総距離
         */
        fun totalDistance(latLngs: List<LatLng>) : Float {
            var totalDistance = 0f
            // A list with no points or with one point has no legs, so the total is 0.
            if (latLngs.size <= 1) {
                return totalDistance
            }
            for (index in 1 until latLngs.size) {
                // Adds up each consecutive leg in metres.
                totalDistance += distanceBetween(latLngs[index - 1], latLngs[index]).distance
            }
            return totalDistance
        }

        /**
         * 中心点からの四辺累積値を取得する。
         *
         * @param location 中心点
         * @return Junction of four edges
         */
        fun fourCorners(location: Location) : CornerLatLng {
            val knot = location.speedKnot()
            val mileInt = PreferenceHelper.aisDisplayRangeMile
            // The 10-mile range shrinks to 5 when the vessel moves at 5 knots or slower. Any other
            // range is used as set.
            val mile = (if (mileInt == 10 && knot <= 5.0) {
                5.0
            } else {
                mileInt.toDouble()
            })
            // With mile = 10, latDelta is about 0.1669 and longDelta is about 0.2054 degrees. Each
            // corner is offset from the centre by these half-widths.
            val latDelta = mile / 59.91307219222462
            // longDelta値は世界中ではばらつくもの
            val longDelta = mile / 48.684283153347735
            val southWest = LatLng(location.latitude - latDelta, location.longitude - longDelta)
            val southEast = LatLng(location.latitude - latDelta, location.longitude + longDelta)
            val northWest = LatLng(location.latitude + latDelta, location.longitude - longDelta)
            val northEast = LatLng(location.latitude + latDelta, location.longitude + longDelta)
            return CornerLatLng(southWest, southEast, northWest, northEast)
        }

        /**
         * 到着時間を取得する。
         *
         * @param speed スピード
         * @param distance 目的地までの距離（meter）
         */
        fun arrivalAtTime(speed: Float, distance: Float): Date {
            // distance / (speed × 1000) is taken as hours, which fits metres with a km/h speed.
            // For example, 15000 m at 10 gives 1.5, which is 1 h and 30 min added to now. Any
            // leftover seconds are dropped by toInt.
            val travelTime = distance / (speed * 1000)
            val travelHour = travelTime.toInt()
            val travelMin = ((travelTime - travelHour) * 60).toInt()
            val now = Calendar.getInstance()
            now.add(Calendar.HOUR_OF_DAY, travelHour)
            now.add(Calendar.MINUTE, travelMin)
            return now.getTime()
        }
    }
}
