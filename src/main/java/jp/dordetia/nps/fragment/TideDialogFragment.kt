/*
 * Tide dialog built on WebViewDialogFragmentBase. onCreateDialog reads the position from the
 * arguments, creates a TideViewModel and observes its tide data. sizeConfirm then asks the view
 * model to load the tide for that position, and each emitted tide sets the toolbar title and loads
 * a chart page sized by layoutWidth and layoutHeight. The calendar menu item calls a JavaScript
 * function inside the loaded page.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.mapbox.mapboxsdk.geometry.LatLng
import jp.dordetia.nps.R
import jp.dordetia.nps.viewmodel.TideViewModel

/**
 * 潮汐ダイアログ
 */
class TideDialogFragment: WebViewDialogFragmentBase() {
    companion object {
        const val BUNDLE_KEY_LATLNG = "BUNDLE_KEY_LATLNG"

        /**
         * The position travels in the arguments bundle, which Android restores when it recreates
         * the fragment.
         */
        fun newInstance(currentLatLng: LatLng): TideDialogFragment {
            val frag = TideDialogFragment()

            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_KEY_LATLNG, currentLatLng)
            frag.arguments = bundle
            return frag
        }
    }

    private lateinit var _viewModel: TideViewModel
    private var _latLng: LatLng? = null

    override fun title(): String {
        return getString(R.string.tide_title)
    }

    override fun sizeConfirm(width: Int, height: Int) {
        // The width and height arguments are not used here, because the chart URL is built later
        // in the observer from layoutWidth and layoutHeight.
        _viewModel.loadTide(_latLng!!)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        _latLng = this.arguments?.getParcelable(BUNDLE_KEY_LATLNG)

        // ViewModelを作成
        _viewModel = ViewModelProviders.of(this).get(TideViewModel::class.java)

        // イベントの監視
        // .observe(Owner, オブザーバー) - 情報が変わるごとにイベントが呼ばれます。
        _viewModel.tide.observe(this, Observer {
            dialog?.findViewById<Toolbar>(R.id.toolbar)?.title = it.name
            // For a tide whose code is C and a 300×400 layout, this gives
            // spot=C&width=300&height=400&coast=true.
            val url =
                "https://web.example/tide/chart.php?spot=%s&width=%d&height=%d&coast=true".format(
                    it.code, layoutWidth, layoutHeight
                )
            loadUrl(url)
        })

        return super.onCreateDialog(savedInstanceState)
    }

    override fun infrateMenu(toolbar: Toolbar) {
        toolbar.inflateMenu(R.menu.dialog_fragment_tide)
    }

    override fun setOnMenuItemClickListener(toolbar: Toolbar) {
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                // Returns true when the calendar item is handled, and false so that other items
                // stay unconsumed.
                R.id.action_calendar -> {
                    dialog?.findViewById<WebView>(R.id.webview)
                        ?.loadUrl("javascript:window.toggleCalendar();")
                }
                else ->
                    return@setOnMenuItemClickListener false
            }
            true
        }
    }
}
