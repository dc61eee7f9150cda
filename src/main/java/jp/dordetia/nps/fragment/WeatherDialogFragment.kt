/*
 * Weather forecast dialog built on WebViewDialogFragmentBase. onCreateDialog stores the position
 * from the arguments, and sizeConfirm then builds a weather page URL from that position and the
 * given size and loads it through loadUrl.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.os.Bundle
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.R
import java.util.Locale

/**
 * 天気予報ダイアログ
 */
class WeatherDialogFragment: WebViewDialogFragmentBase() {
    companion object {
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"

        fun newInstance(currentLatLng: LatLng): WeatherDialogFragment {
            val frag = WeatherDialogFragment()

            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
            frag.arguments = bundle
            return frag
        }
    }

    private var _latLng: LatLng? = null

    override fun title(): String {
        return getString(R.string.weather_title)
    }

    override fun sizeConfirm(width: Int, height: Int) {
        // Locale.US keeps "." as the decimal separator on any device locale, and %f prints six
        // decimals, so a latitude of 35.5 becomes lat=35.500000.
        val url = "https://web.example/tide/weather.php?lat=%f&lon=%f&width=%d&height=%d&coast=true"
            .format(Locale.US, _latLng!!.latitude, _latLng!!.longitude, width, height)
        loadUrl(url)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _latLng = this.arguments?.getParcelable(BUNDLE_KEY_LATLNG)

        return super.onCreateDialog(savedInstanceState)
    }
}
