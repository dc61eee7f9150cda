package jp.dordetia.nps.extentions

import android.location.Location

// Speed in metres per hour
fun Location.speedMPH(): Float {
    return speed * 3600
}

fun Location.speedKnot(): Double {
    // 1852 metres per nautical mile: 1 m/s gives 3600/1852 ≈ 1.94 knots.
    return speedMPH() / 1852.toDouble()
}
