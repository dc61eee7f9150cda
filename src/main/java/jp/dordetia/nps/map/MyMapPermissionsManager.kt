/*
 * Asks for a location permission through a Mapbox PermissionsManager subclass, choosing which one
 * from the permissions the app declares in its manifest. The public override reads the package's
 * requested permissions and prefers fine location over coarse. It hands a single permission to a
 * private helper, which first tells the listener about any permission needing a rationale and then
 * starts the system request. The companion offers static checks of whether each location
 * permission is currently granted.
 */
package jp.dordetia.nps.map

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager

/**
 * マニフェストで宣言されている位置情報権限だけを要求するようMapboxのクラスをオーバーライド
 */
class MyMapPermissionsManager(listener: PermissionsListener): PermissionsManager(listener) {

    override fun requestLocationPermissions(activity: Activity) {
        try {
            val packageManager: PackageManager = activity.packageManager
            // GET_PERMISSIONS makes the returned info carry the manifest's requested permissions;
            // a failed lookup ends up in the catch below and is only logged.
            val packageInfo = packageManager.getPackageInfo(activity.packageName,
                PackageManager.GET_PERMISSIONS)

            // A package that declares no permissions gives null here, so the method returns
            // quietly without requesting anything or logging.
            val requestedPermissions: Array<String> = packageInfo.requestedPermissions ?: return

            val permissionList = requestedPermissions.toList()
            val hasFineLocation = permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)
            val hasCoarseLocation = permissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)

            // Fine wins when both are declared: a manifest listing both requests only
            // ACCESS_FINE_LOCATION, never the pair.
            if (hasFineLocation) {
                requestLocationPermissions(activity, true)
            } else if (hasCoarseLocation) {
                requestLocationPermissions(activity, false)
            } else {
                Log.w(MyMapPermissionsManager::class.simpleName, "Location permissions are missing")
            }
        } catch (e: Exception) {
            Log.w(MyMapPermissionsManager::class.simpleName, e.message!!)
        }
    }

    private fun requestLocationPermissions(activity: Activity, fineLocation: Boolean) {
        val typeOfLocation = ArrayList<String>()
        if (fineLocation) {
            typeOfLocation.add(FINE_LOCATION_PERMISSION)
        } else {
            typeOfLocation.add(COARSE_LOCATION_PERMISSION)
        }

        requestPermissions(activity, typeOfLocation.toTypedArray())
    }

    private fun requestPermissions(activity: Activity, permissions: Array<String>) {
        // Collect the permissions that need an explanation.
        val permissionsToRequest = ArrayList<String>()
        for (permission in permissions) {
            // Only permissions for which the system suggests showing a rationale, typically after
            // an earlier denial, are collected for the listener.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionsToRequest.add(permission)
            }
        }
        // The listener hears about explanations before the dialog is started, but the request
        // below goes ahead whether or not any explanation was needed.
        if (listener != null && permissionsToRequest.size > 0) {
            listener.onExplanationNeeded(permissionsToRequest)
        }

        // Request the permissions.
        ActivityCompat.requestPermissions(activity, permissions,
            REQUEST_PERMISSIONS_CODE
        )
    }

    companion object {
        /**
         * Results delivered back to the activity carry this request code.
         */
        private const val REQUEST_PERMISSIONS_CODE = 0
        private const val FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
        private const val COARSE_LOCATION_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION

        /**
         * Check if fine location permission is granted.
         * @param context context used for the check
         * @return true if permission granted, false if not
         */
        fun areFineLocationPermissionsGranted(context: Context?): Boolean {
            // A null context throws NullPointerException from the !! before any check is made.
            return ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Check if coarse location permission is granted.
         * @param context context used for the check
         * @return true if permission granted, false if not
         */
        fun areCoarseLocationPermissionsGranted(context: Context?): Boolean {
            return ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
