/*
 * Returns a map setup routine that, when invoked, runs on the main thread, passes the saved state
 * to the map view and waits for the map asynchronously. Once the map is ready, it builds the map
 * manager with a camera-tracking listener. That listener keeps the center button's icon, its
 * rotation and the heading-up position in step with the tracking mode.
 */
package jp.dordetia.nps

import android.os.Bundle
import android.view.animation.OvershootInterpolator
import androidx.core.view.ViewCompat
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.location.modes.CameraMode
import jp.dordetia.nps.map.MyMapManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun MainActivity.setUpMap(savedInstanceState: Bundle?): () -> Unit {
    return {
        // Runs on the main thread because every step here touches views.
        GlobalScope.launch(Dispatchers.Main) {
            // Hands the saved state to the map view before the map is requested.
            contentMainBinding.mapView.onCreate(savedInstanceState)
            val mapView = contentMainBinding.mapView
            // _myMapManager is assigned only here, once the map is ready.
            mapView.getMapAsync { map ->
                _myMapManager = MyMapManager(
                    this@setUpMap,
                    this@setUpMap,
                    contentMainBinding.mapView,
                    map,
                    contentMainBinding.scaleView,
                    object : OnCameraTrackingChangedListener {
                        override fun onCameraTrackingChanged(currentMode: Int) {
                            when (currentMode) {
                                // TRACKING switches to the second arrow icon and tilts the button
                                // to 45 degrees with a 200 ms overshoot animation.
                                CameraMode.TRACKING -> {
                                    contentMainBinding.moveCenterFab.setImageResource(R.drawable.ic_navigation_arrow_2)
                                    ViewCompat.animate(contentMainBinding.moveCenterFab)
                                        .rotation(45f)
                                        .withLayer()
                                        .setDuration(200)
                                        .setInterpolator(
                                            OvershootInterpolator()
                                        )
                                        .start()
                                    updateHeaddingUpPosition(CameraMode.TRACKING)
                                }
                                // TRACKING_GPS keeps whatever icon is showing and animates the
                                // button back to 0 degrees.
                                CameraMode.TRACKING_GPS -> {
                                    ViewCompat.animate(contentMainBinding.moveCenterFab)
                                        .rotation(0f)
                                        .withLayer()
                                        .setDuration(200)
                                        .setInterpolator(
                                            OvershootInterpolator()
                                        )
                                        .start()
                                    updateHeaddingUpPosition(CameraMode.TRACKING_GPS)
                                }
                                else -> {
                                    // Any other mode passes that mode to the heading-up update and
                                    // moves the camera back to the current location.
                                    updateHeaddingUpPosition(currentMode)
                                    _myMapManager.moveCameraToCurrentLocation()
                                }
                            }
                        }

                        // Dismissal sets the 45-degree tilt and the first arrow icon at once,
                        // without animation, and reports CameraMode.NONE.
                        override fun onCameraTrackingDismissed() {
                            contentMainBinding.moveCenterFab.rotation = 45f
                            contentMainBinding.moveCenterFab.setImageResource(R.drawable.ic_navigation_arrow_1)
                            updateHeaddingUpPosition(CameraMode.NONE)
                        }
                    }
                )
                // Runs inside the ready callback, so the manager exists before the current time is
                // sent out.
                _layerTimeControlFragment.notifyCurrentTime()
            }
        }
    }
}
