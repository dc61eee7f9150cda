/*
 * Opens mailto links from the WebView in an external app via ACTION_SENDTO, and leaves every other
 * URL to the default WebViewClient handling.
 */
package jp.dordetia.nps

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class MailtoWebViewClient(private val activity: SplashActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A null request is reported as handled, so the WebView loads nothing.
        if (request == null) return true

        return if (request.url.scheme == "mailto") {
            val intent = Intent(Intent.ACTION_SENDTO, request.url)
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No app on the device handles mail intents.
            }
            // Returning true stops the WebView from loading the mailto URL itself, even when no
            // app was found.
            true
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
    }
}
