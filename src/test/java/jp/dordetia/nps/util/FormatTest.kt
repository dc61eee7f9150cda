/*
 * Pins the text the display helpers produce under each preference setting. Each block sets
 * PreferenceHelper first and asserts afterwards, so a moved assertion would run under another
 * format. It covers LocationFormat, UnitConvertor, Ais codes and a few Util helpers.
 */
package jp.dordetia.nps.util

import android.content.Context
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.helper.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormatTest {

    @Test
    fun coordinatesInEachDisplayFormat() {
        // 0.5125° is 30.75 minutes, which is 30 minutes and 45 seconds; 0.25° is 15 minutes. These
        // give every DMM and DMS string below.
        val point = LatLng(35.5125, 139.25)
        PreferenceHelper.locationDisplayFormat = "DEG"
        assertEquals("35.512500" to "139.250000", LocationFormat.coordinateLocation(point))
        PreferenceHelper.locationDisplayFormat = "DMM"
        assertEquals("35°30.7500' N" to "139°15.0000' E", LocationFormat.coordinateLocation(point))
        // south and west: the letter alone tells the side
        assertEquals("35°30.7500' S" to "139°15.0000' W", LocationFormat.coordinateLocation(LatLng(-35.5125, -139.25)))
        PreferenceHelper.locationDisplayFormat = "DMS"
        assertEquals("35°30'45.00\"N" to "139°15'0.00\"E", LocationFormat.coordinateLocation(LatLng(35.5125, 139.25)))
        assertEquals("35°30'45.00\"S" to "139°15'0.00\"W", LocationFormat.coordinateLocation(LatLng(-35.5125, -139.25)))
        assertEquals(35.5125, LocationFormat.dmsToDeg(35, 30, 45.0), 1e-9)
        assertEquals(35.5125, LocationFormat.dmmToDeg(35, 30.75), 1e-9)
    }

    @Test
    fun distancesSpeedsAndBearingsInTheChosenUnits() {
        PreferenceHelper.speedDistanceDisplayFormat = "meter"
        // 1852 m is 1.852 km, shown to two decimals; in "mile" it is exactly 1.00 NM.
        assertEquals("1.85km", UnitConvertor.distanceString(1852f))
        // 5 m/s × 3.6 = 18.0 km/h; in knots, 5 × 3600 / 1852 ≈ 9.72, shown as 9.7.
        assertEquals("18.0km/h", UnitConvertor.speedString(5f))
        PreferenceHelper.speedDistanceDisplayFormat = "mile"
        assertEquals("1.00NM", UnitConvertor.distanceString(1852f))
        assertEquals("9.7knot", UnitConvertor.speedString(5f))
        assertEquals("0.0knot", UnitConvertor.speedString(Float.NaN))

        PreferenceHelper.bearingDisplayFormat = "1"
        // With "1", 355° comes out as 2.0°, wrapping past 360; with "0" the value is unchanged.
        assertEquals("2.0°", UnitConvertor.directionString(355f))
        PreferenceHelper.bearingDisplayFormat = "0"
        assertEquals("355.0°", UnitConvertor.directionString(355f))

        // With no own-ship speed stored, only dashes are shown.
        assertEquals("-----", UnitConvertor.assumedTime(25_000f))
        // Written under the raw key, so assumedTime reads 10 km/h. 25 km then takes 2.5 h, and
        // 240.01 km takes 24.001 h, just over a day.
        RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceHelper.PREF_NAME, Context.MODE_PRIVATE)
            .edit().putString("navigationSpeedOfOwnShipKMH", "10").commit()
        assertEquals("2h30min", UnitConvertor.assumedTime(25_000f))
        assertEquals("1d1min", UnitConvertor.assumedTime(240_010f))
    }

    @Test
    fun aisCodesAndUtilHelpers() {
        assertEquals("moored", Ais.navistatString(5))
        assertEquals("-----", Ais.navistatString(16))
        assertEquals("Tug", Ais.shipTypeString(52))
        assertEquals("-----", Ais.shipTypeString(5))
        assertEquals("nps_billing_action", Util.broadcastActionStr("billing_action"))
        // These lists differ in counts but hold the same distinct members, and they compare equal.
        assertEquals(true, Util.listEquals(listOf("a", "a", "b"), listOf("a", "b", "b")))
        assertEquals(null, Util.getDateFromLong(-1))
    }
}
