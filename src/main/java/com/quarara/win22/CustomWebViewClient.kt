/*
 * Keeps navigation inside the WebView only while the target has the same authority as the page
 * shown, and hands other links to another app.
 */
package com.quarara.win22

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Log.d("test", "" + request?.url)

        val currentUrl = view?.url?.let {
            Uri.parse(it)
        } ?: return false

        // Trailing slashes are trimmed, but only authorities are compared: a page on host a moving
        // to host b goes outside, while any path on host a stays.
        val targetUrl = Uri.parse(request?.url.toString().trimEnd('/')) ?: return false

        // Links to another host are opened outside the app
        if (currentUrl.authority != targetUrl.authority) {
            val intent = Intent(Intent.ACTION_VIEW, targetUrl)
            try {
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) { }
            // True even when no app handles the intent, so the link is never loaded here.
            return true
        }

        return false
    }
}
