/*
 * Opens the weather dialog for the point at the center of the current map camera.
 */
package jp.dordetia.nps

import jp.dordetia.nps.fragment.WeatherDialogFragment

fun MainActivity.showWeatherDialog() {
    val target = _myMapManager.mapboxMap.cameraPosition.target
    WeatherDialogFragment.newInstance(
        target
    ).show(supportFragmentManager, WeatherDialogFragment::class.simpleName)
}
