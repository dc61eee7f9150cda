package jp.dordetia.nps.map

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PointF
import android.location.LocationListener
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Line
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.utils.ColorUtils
import java.util.concurrent.locks.ReentrantLock
import jp.dordetia.nps.MyEnvironment
import jp.dordetia.nps.R
import jp.dordetia.nps.db.entity.MySpot
import jp.dordetia.nps.dto.map.MyLayer
import jp.dordetia.nps.helper.PreferenceHelper
import jp.dordetia.nps.util.Util
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyMapManager (val activity: AppCompatActivity,
                    val mapboxMap: MapboxMap) :
    PermissionsListener,
    LocationEngineCallback<LocationEngineResult>,
    MapboxMap.OnMapClickListener,
    MapboxMap.OnMapLongClickListener,
    LocationListener
{
    companion object {
        private val LAYER_RULER_INFO = MyLayer("ruler-info")

    }

    private var permissionsManager: PermissionsManager? = null
    private val _getStyleLock = ReentrantLock()
    private var _lastAisVisibility: String? = null
    var rulerVisible = false
        private set
    private val onCameraTrackingChangeListener: OnCameraTrackingChangedListener = MyMapOnCameraTrackingChangedListener()
    private val _navigationStatus = NavigationStatus()
    internal var _rulerLine: Line? = null
    internal var _rulerMarkerSymbol: MutableList<Symbol> = mutableListOf()

    fun toggleAISLayer(forceGone: Boolean = false) {
        if (!MyEnvironment.enableAis) {
            return
        }

        _getStyleLock.withLock {
            val visibility = if (PreferenceHelper.displayAIS && !forceGone) "visible" else "none"
            // _lastAisVisibility is written only inside the style callback, and only when a
            // matching layer exists, so with no "shipfinder" layer it stays null and every call
            // launches again.
            if (_lastAisVisibility == null || _lastAisVisibility != visibility) {
                // The style work runs later on the main thread, after the lock has been released.
                CoroutineScope(Dispatchers.Main).launch {
                    mapboxMap.getStyle { style ->
                        val layerList = style.layers
                        for (layer in layerList) {
                            // A layer id is split on "#", e.g. "base#shipfinder#2" gives ["base",
                            // "shipfinder", "2"] and matches, while "shipfinder2" does not.
                            val idList = layer.id.split("#")
                                .map{it.trim()}
                                .filter { i -> i.isNotEmpty() }
                            if (idList.any { it == "shipfinder" }) {
                                layer.setProperties(PropertyFactory.visibility(visibility))
                                _lastAisVisibility = visibility
                            }
                        }
                    }
                }
            }
            Log.d(MyMapManager::class.simpleName, "toggleAISLayer end")
        }
    }

    fun toggleRulerLayer(spot: MySpot? = null, callback: (Boolean) -> Unit = {}) {
        if (!checkLocationPermission()) {
            return
        }
        mapboxMap.getStyle { style ->
            val layer = style.getLayer(LAYER_RULER_INFO.layerId)
            // A visible ruler is always removed first. With a spot it is then redrawn from the
            // current location to that spot, so the callback fires with false and then true.
            if (rulerVisible) {
                rulerVisible = false
                if (_rulerLine != null) {
                    _lineManager.delete(_rulerLine!!)
                    _rulerLine = null
                }
                if (_rulerMarkerSymbol.isNotEmpty()) {
                    _symbolManager.delete(_rulerMarkerSymbol)
                    // Cleared after deleting so the next draw holds exactly the two new pins.
                    _rulerMarkerSymbol.clear()
                }
                layer?.setProperties(PropertyFactory.visibility("none"))
                callback(rulerVisible)
                if (spot == null) {
                    return@getStyle
                }
            }

            val from: LatLng
            val to: LatLng
            if (spot == null) {
                // With no spot, the ends sit at one third and two thirds of the map width, at mid
                // height, e.g. 900x1600 gives (300, 800) and (600, 800).
                from = mapboxMap.projection.fromScreenLocation(
                    PointF(
                        mapboxMap.width / 3f, mapboxMap.height / 2f))
                to = mapboxMap.projection.fromScreenLocation(
                    PointF(
                        mapboxMap.width / 3f * 2f, mapboxMap.height / 2f))
            }
            else {
                from = currentLocationLatLng()
                to = spot.latLng()
            }

            layer?.setProperties(PropertyFactory.visibility("visible"))

            updateRulerInfo(style, listOf(from, to))

            // Add marker symbol
            _rulerMarkerSymbol.addAll(_symbolManager.create(listOf(
                SymbolOptions()
                    .withIconImage("pin-red")
                    .withLatLng(from)
                    .withIconOffset(arrayOf(0f, -11f))
                    .withDraggable(true),
                SymbolOptions()
                    .withIconImage("pin-red")
                    .withLatLng(to)
                    .withIconOffset(arrayOf(0f, -11f))
                    .withDraggable(true)
            )))

            // Add line
            val options: LineOptions = LineOptions()
                .withLatLngs(listOf(from, to))
                .withLineColor(ColorUtils.colorToRgbaString(
                    activity.resources.getColor(R.color.ruler_line, activity.theme))
                )
                .withLineWidth(3f)
            _rulerLine = _lineManager.create(options)

            rulerVisible = true
            callback(rulerVisible)
        }
    }

    fun checkLocationPermission(): Boolean {
        return PermissionsManager.areLocationPermissionsGranted(activity)
    }

    fun showFineLocationNotSelectedDialogAndFinish() {
        AlertDialog.Builder(activity)
            .setTitle("正確な位置情報")
            .setMessage("正確な位置情報が有効になっていません。")
            .setPositiveButton(R.string.close) { _, _ -> }
            .setCancelable(false)
            .show()
    }

    // Both flags are required, because a component can be activated but disabled.
    fun locationEnabled(): Boolean =
        mapboxMap.locationComponent.isLocationComponentActivated
        && mapboxMap.locationComponent.isLocationComponentEnabled

    // Raw ints are assigned to cameraMode and renderMode below, which lint flags as wrong
    // constants.
    @SuppressLint("WrongConstant")
    private fun enableLocationComponent(withRequest: Boolean = true) {
        mapboxMap.getStyle { style ->
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                // Precise location permission
                if (!MyMapPermissionsManager.areFineLocationPermissionsGranted(activity)) {
                    // Activation continues after this dialog when only coarse location is granted.
                    showFineLocationNotSelectedDialogAndFinish()
                }

                val locationComponent = mapboxMap.locationComponent
                // Activated here with default options so the activated check in
                // updateLocationComponentOptions passes. That method then activates again with the
                // custom options.
                locationComponent.activateLocationComponent(
                    LocationComponentActivationOptions.builder(activity, style).build()
                )
                updateLocationComponentOptions(
                    locationComponent,
                    style = style
                )

                locationComponent.isLocationComponentEnabled = true

                // CameraMode.NONE
                locationComponent.cameraMode = 8
                // RenderMode.GPS
                locationComponent.renderMode = 8
                locationComponent.addOnCameraTrackingChangedListener(onCameraTrackingChangeListener)

                initLocationEngine()

            } else if (withRequest) {
                // The message format takes the app name three times.
                val appName = activity.getString(R.string.app_name)
                AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(activity.getString(R.string.location_use_dialog_message,
                        appName, appName, appName))
                    .setPositiveButton(R.string.verification) { _, _ ->
                        permissionsManager = MyMapPermissionsManager(this)
                        permissionsManager!!.requestLocationPermissions(activity)
                    }
                    .show()
            }
        }
    }

    fun updateLocationComponentOptions(
        locationComponent: LocationComponent?,
        headingUpPositionOffsetEnable: Boolean = false,
        style: Style? = null)
    {
        val component = if (locationComponent == null) {
            mapboxMap.locationComponent
        }
        else {
            locationComponent
        }
        // Options are applied only to an already activated component. Otherwise the call does
        // nothing.
        if (!component.isLocationComponentActivated) {
            return
        }
        val builder = LocationComponentOptions.builder(activity)
            .foregroundDrawable(R.drawable.ic_stroke_back)
            .backgroundDrawable(R.drawable.ic_stroke_back)
            .foregroundDrawableStale(R.drawable.ic_stroke_back)
            .backgroundDrawableStale(R.drawable.ic_stroke_back)
            .bearingDrawable(R.drawable.ic_stroke_back)
            .elevation(Float.MIN_VALUE)
            .compassAnimationEnabled(true)
            .gpsDrawable(R.drawable.ic_stroke_back)

        val currentPositionMarkerColor = PreferenceHelper.currentPositionMarkerColor
        // Throws if the chosen marker colour has no arrow pair. first is used without a course
        // line and second with one.
        val arrowResource = currentPositionMarkerColor.arrowResource!!
        if (PreferenceHelper.courceLine) {
            // コースライン
            val courseLineDisplayFormat = PreferenceHelper.getCourseLineDisplayFormat()
            // Every display format currently picks the same drawable.
            when (courseLineDisplayFormat) {
                0, 1, 2, 3, 4 -> {
                    builder.gpsDrawable(arrowResource.second)
                }
                else -> {
                    builder.gpsDrawable(arrowResource.second)
                }
            }
        }
        else {
            builder.gpsDrawable(arrowResource.first)
        }

        if (headingUpPositionOffsetEnable) {
            val paddingLeft: Int
            val paddingTop: Int
            if (!Util.screenOrientationIsPortrait(activity) &&
                !Util.isTablet(activity))
            {
                // PORTRAITの縦画面ではない && タブレットではない
                if (_navigationStatus.navigationing()) {
                    // Padding is left, top, right, bottom. A landscape phone that is navigating
                    // shifts the puck right by half the width, e.g. width 1200 gives 600.
                    paddingLeft = (mapboxMap.width / 2).toInt()
                    paddingTop = 0
                }
                else {
                    paddingLeft = 0
                    // Otherwise the puck is pushed down by half the height, e.g. height 1600 gives
                    // 800.
                    paddingTop = (mapboxMap.height / 2).toInt()
                }
            }
            else {
                // 上部 中央
                paddingLeft = 0
                paddingTop = (mapboxMap.height / 2).toInt()
            }
            builder.padding(intArrayOf(paddingLeft, paddingTop, 0, 0))
        }

        val options = builder.build()
        // Without a style the new options take effect only once getStyle calls back.
        if (style == null) {
            mapboxMap.getStyle {
                component.activateLocationComponent(
                    LocationComponentActivationOptions.builder(activity, it)
                        .locationComponentOptions(options)
                        .build())
            }
        }
        else {
            component.activateLocationComponent(
                LocationComponentActivationOptions.builder(activity, style)
                    .locationComponentOptions(options)
                    .build())
        }
    }

}
