/*
 * Shows a web page in a full-screen dialog, with a WebView under a toolbar, and leaves subclasses
 * to supply the title and react to size changes. Subclasses can also add menu items, turn on zoom
 * or send links to other apps. onCreateDialog builds the dialog and calls each hook once while
 * doing so. After that, a layout listener keeps layoutWidth and layoutHeight in dp and calls
 * sizeConfirm when either changes. loadUrl finds the WebView through the dialog, so it only has an
 * effect once the dialog exists.
 */
package jp.dordetia.nps.fragment

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import jp.dordetia.nps.R

abstract class WebViewDialogFragmentBase : DialogFragment() {
    /**
     * Last reported size of the root layout in dp. Because both start at 0, a first layout that
     * measures 0 by 0 is not reported.
     */
    protected var layoutWidth = 0
    protected var layoutHeight = 0

    abstract fun title(): String
    /**
     * Called from the global layout listener with the root layout's width and height in dp, and
     * only when one of them differs from the stored values.
     */
    abstract fun sizeConfirm(width: Int, height: Int)
    protected fun loadUrl(url: String): Unit {
        Log.d(WebViewDialogFragmentBase::class.simpleName, "url: $url")
        // The ?. chain makes this do nothing when the dialog has not been created yet or its
        // layout has no WebView with this id.
        dialog?.findViewById<WebView>(R.id.webview)?.loadUrl(url)
    }

    /**
     * Called once from onCreateDialog with the dialog's toolbar, just before
     * setOnMenuItemClickListener, so items inflated here exist when click handling is attached.
     */
    open fun infrateMenu(toolbar: Toolbar) { }
    open fun setOnMenuItemClickListener(toolbar: Toolbar) { }
    open fun enableZoom() : Boolean { return false }
    open fun externalBrowser() : Boolean { return false }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached to an activity when the dialog is
        // built.
        return Dialog(activity!!, R.style.CustomDialog).apply {
            setContentView(R.layout.webview)
            findViewById<Toolbar>(R.id.toolbar).title = title()
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            if (enableZoom()) {
                findViewById<WebView>(R.id.webview).settings.builtInZoomControls = true
                findViewById<WebView>(R.id.webview).settings.displayZoomControls = false
            }
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
            findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { _ ->
                dismiss()
            }

            infrateMenu(findViewById(R.id.toolbar))
            setOnMenuItemClickListener(findViewById(R.id.toolbar))

            // Report the layout size in dp whenever it changes
            findViewById<LinearLayout>(R.id.root_layout).viewTreeObserver.addOnGlobalLayoutListener {
                // Pixel sizes are divided by density and truncated toward zero; for example, 1080
                // px at density 2.75 gives 392 dp.
                val width =
                    (findViewById<LinearLayout>(R.id.root_layout).width / resources.displayMetrics.density).toInt()
                val height =
                    (findViewById<LinearLayout>(R.id.root_layout).height / resources.displayMetrics.density).toInt()
                if (layoutWidth != width || layoutHeight != height) {
                    layoutWidth = width
                    layoutHeight = height
                    sizeConfirm(layoutWidth, layoutHeight)
                }
            }

            // mailto links and PDF files are handed over to other apps
            findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning true tells the WebView not to load anything for a null request.
                    if (request == null) { return true }
                    if(request.url.scheme == "mailto") {
                       try {
                           // ACTION_SENDTO with the mailto URI lets a mail app open a draft
                           // addressed from the link.
                           startActivity(Intent(Intent.ACTION_SENDTO, request.url))
                       } catch (e: ActivityNotFoundException) {
                           // No app on the device handles mail intents.
                       }
                       return true
                    }
                    if ("""\.pdf$""".toRegex().containsMatchIn(request.url.toString())) {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        return true
                    }
                    // Pages opened in the external browser hand every link they follow over to it.
                    if (externalBrowser()) {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        return true
                    }
                    // Every other link loads inside the WebView, which is the default
                    // WebViewClient behaviour.
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            // Touches outside the window do not close it; the toolbar navigation button calls
            // dismiss.
            setCanceledOnTouchOutside(false)
        }
    }
}
