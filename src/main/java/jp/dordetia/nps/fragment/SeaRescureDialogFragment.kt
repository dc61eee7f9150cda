/*
 * Shows a full-screen dialog with a position and its time, plus entries that open the dialer with
 * fixed dial strings or open a web page. The position arrives through the arguments as a
 * Parcelable, and the reload button can replace it with MainActivity's current location. Creating
 * the dialog also requests the phone-state and phone-number permissions. call opens the dialer
 * only once both are granted and the device reports a line number.
 */
package jp.dordetia.nps.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.mapbox.mapboxsdk.geometry.LatLng
import java.text.SimpleDateFormat
import java.util.Locale
import jp.dordetia.nps.MainActivity
import jp.dordetia.nps.R
import jp.dordetia.nps.util.LocationFormat

class SeaRescureDialogFragment : DialogFragment() {
    /**
     * Null means no position is known; the reload handler only ever overwrites it with a non-null
     * location.
     */
    private var _location: Location? = null

    companion object {
        const val BUNDLE_KEY_LOCATION = "BUNDLE_KEY_LOCATION"
        fun newInstance(location: Location?): SeaRescureDialogFragment {
            val fragment = SeaRescureDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_LOCATION, location)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is null when newInstance was given null, which selects the placeholder branch
        // below.
        _location = arguments?.getParcelable(BUNDLE_KEY_LOCATION)

        val dialog = Dialog(activity as Context, R.style.CustomDialog)
        dialog.setContentView(R.layout.fragment_sea_rescue_dialog)

        dialog.findViewById<Toolbar>(R.id.toolbar).title =
            activity?.getText(R.string.sea_rescue_dialog_title)
        // Setting the window size after setContentView makes the dialog fill the screen rather
        // than wrap its content.
        dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        dialog.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        dialog.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dialog.dismiss()
        }

        if (_location != null) {
            val latlng = LatLng(_location!!.latitude, _location!!.longitude)
            // The first element of the returned pair fills the latitude view and the second fills
            // the longitude view.
            val coordinateLocation = LocationFormat.coordinateLocation(latlng)
            dialog.findViewById<TextView>(R.id.latitude).text = coordinateLocation.first
            dialog.findViewById<TextView>(R.id.longitude).text = coordinateLocation.second
            // Location.time is in milliseconds since the epoch, and SimpleDateFormat renders it in
            // the device's default time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
            dialog.findViewById<TextView>(R.id.time).text = sdf.format(_location!!.time)
        } else {
            dialog.findViewById<TextView>(R.id.latitude).text = "-----"
            dialog.findViewById<TextView>(R.id.longitude).text = "-----"
            dialog.findViewById<TextView>(R.id.time).text = "-----"
        }

        dialog.findViewById<FrameLayout>(R.id.call_to_coast_guard).setOnClickListener {
            call("tel:118")
        }
        dialog.findViewById<FrameLayout>(R.id.call_to_ban_call).setOnClickListener {
            call("tel:0120-479-499")
        }
        dialog.findViewById<FrameLayout>(R.id.url_ban_call).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("http://www.kairekyo.gr.jp/ban/")
            startActivity(intent)
        }
        // This only has an effect when the host is MainActivity; any other host, or a null current
        // location, leaves the shown values unchanged.
        dialog.findViewById<ImageButton>(R.id.reloadButton).setOnClickListener {
            val activity = activity
            if (activity is MainActivity) {
                val location = activity.currentLocation()
                if (location != null) {
                    _location = location
                    val latlng = LatLng(_location!!.latitude, _location!!.longitude)
                    val coordinateLocation = LocationFormat.coordinateLocation(latlng)
                    dialog.findViewById<TextView>(R.id.latitude).text = coordinateLocation.first
                    dialog.findViewById<TextView>(R.id.longitude).text = coordinateLocation.second
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
                    dialog.findViewById<TextView>(R.id.time).text = sdf.format(_location!!.time)
                }
            }
        }
        // This runs on every dialog creation, so the permission prompt can appear on top of the
        // dialog. Because the request goes through ActivityCompat with request code 1, its result
        // is delivered to the activity.
        checkPermission()
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    /**
     * A request is made only when at least one of the two permissions is missing and a rationale
     * is not suggested for both.
     */
    private fun checkPermission() {
        if (requireContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
            || requireContext().checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                && shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS)
            ) {
            } else {
                ActivityCompat.requestPermissions(
                    activity as Activity,
                    arrayOf(
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_PHONE_NUMBERS
                    ), 1
                )
            }
        }
    }

    /**
     * Both permissions are checked before line1Number is read; without them only a short toast
     * appears. ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private fun call(tel: String) {
        if (requireContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
            && requireContext().checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED
        ) {
            val telephonyManager =
                requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A device without its own phone number is treated as having no calling feature
            val number = telephonyManager.line1Number
            if (number != null) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(tel)
                startActivity(intent)
            } else {
                // The alert's OK button does nothing beyond closing the alert, so the rescue
                // dialog stays open.
                AlertDialog.Builder(activity)
                    .setTitle("\u3054\u5229\u7528\u3067\u304d\u307e\u305b\u3093")
                    .setMessage("\u901a\u8a71\u6a5f\u80fd\u306e\u306a\u3044\u30bf\u30d6\u30ec\u30c3\u30c8\u306f\u30b5\u30dd\u30fc\u30c8\u3057\u3066\u304a\u308a\u307e\u305b\u3093")
                    .setPositiveButton(R.string.ok) { _, _ -> }
                    .show()
            }
        } else {
            Toast.makeText(activity, "\u30d1\u30fc\u30df\u30c3\u30b7\u30e7\u30f3\u304c\u3042\u308a\u307e\u305b\u3093", Toast.LENGTH_SHORT).show()
        }
    }
}
