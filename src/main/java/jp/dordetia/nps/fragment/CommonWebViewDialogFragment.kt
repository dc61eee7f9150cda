/*
 * Shows a web page in a dialog, using the shared WebView dialog base and taking its settings from
 * fragment arguments. newInstance packs the title, URL, zoom flag and external-browser flag into a
 * Bundle. onCreateDialog copies these into fields before it hands off to the base setup. The base
 * class reads them back through title(), enableZoom() and externalBrowser(). It then calls
 * sizeConfirm, which is the only place the URL is loaded.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.os.Bundle

/**
 * WebViewの表示ダイアログ
 */
class CommonWebViewDialogFragment: WebViewDialogFragmentBase() {
    companion object {
        const val BUNDLE_KEY_TITLE = "BUNDLE_KEY_TITLE"
        const val BUNDLE_KEY_URL = "BUNDLE_KEY_URL"
        const val BUNDLE_KEY_ENABLE_ZOOM = "BUNDLE_KEY_ENABLE_ZOOM"
        const val BUNDLE_KEY_EXTERNAL_BROWSER = "BUNDLE_KEY_EXTERNAL_BROWSER"
        /**
         * Zoom stays off unless the caller asks for it. With externalBrowser, links tapped in the
         * page open in the external browser.
         */
        fun newInstance(title: String, url: String, enableZoom: Boolean = false, externalBrowser: Boolean = false): CommonWebViewDialogFragment {
            val fragment = CommonWebViewDialogFragment()
            val bundle = Bundle()
            bundle.putString(BUNDLE_KEY_TITLE, title)
            bundle.putString(BUNDLE_KEY_URL, url)
            bundle.putBoolean(BUNDLE_KEY_ENABLE_ZOOM, enableZoom)
            bundle.putBoolean(BUNDLE_KEY_EXTERNAL_BROWSER, externalBrowser)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * These defaults hold until onCreateDialog fills them from the arguments.
     */
    private var _title = ""
    private var _url = ""
    private var _enableZoom = false
    private var _externalBrowser = false

    override fun title(): String {
        return _title
    }
    override fun enableZoom(): Boolean {
        return _enableZoom
    }
    override fun externalBrowser(): Boolean {
        return _externalBrowser
    }

    /**
     * The width and height are ignored. The stored URL is loaded as is, which is an empty string
     * when no URL argument was given.
     */
    override fun sizeConfirm(width: Int, height: Int) {
        loadUrl(_url)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fields are filled before super.onCreateDialog, so any override the base calls during
        // setup sees the argument values. A missing value falls back to an empty string or false.
        _title = arguments?.getString(BUNDLE_KEY_TITLE) ?: ""
        _url = arguments?.getString(BUNDLE_KEY_URL) ?: ""
        _enableZoom = arguments?.getBoolean(BUNDLE_KEY_ENABLE_ZOOM) ?: false
        _externalBrowser = arguments?.getBoolean(BUNDLE_KEY_EXTERNAL_BROWSER) ?: false
        return super.onCreateDialog(savedInstanceState)
    }
}
