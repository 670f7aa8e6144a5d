/*
 * Supplies WebView features a host app must provide itself: a dialog for page requests to use the
 * camera, microphone and similar resources, a file picker run through the Activity Result API, and
 * pop-up windows whose links leave the app. The picker works in two steps: onShowFileChooser
 * stores the page's callback and launches the picker, and the launcher registered at construction
 * later answers that stored callback.
 */
package com.quarara.win22

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class CustomWebChromeClient(private val context: ComponentActivity) : WebChromeClient() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in the constructor because registerForActivityResult must run before the activity
     * reaches STARTED; MainActivity builds this client during onCreate.
     */
    private val getFile = context.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_CANCELED) {
            // A canceled picker still answers with null, so the page is not left waiting on its
            // file input.
            filePathCallback?.onReceiveValue(null)
        } else if (result.resultCode == Activity.RESULT_OK) {
            filePathCallback?.onReceiveValue(
                FileChooserParams.parseResult(result.resultCode, result.data)
            )
            // Cleared after use so a later result cannot reach an old callback.
            filePathCallback = null
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        val resources = request.resources
        // The request stays pending until a button is pressed, and dismissing the dialog denies
        // it, so every path gives the page an answer.
        AlertDialog.Builder(context)
            .setMessage("${request.origin} wants to use: ${resources.joinToString { describeResource(it) }}")
            .setPositiveButton("Allow") { _, _ -> request.grant(resources) }
            .setNegativeButton("Deny") { _, _ -> request.deny() }
            .setOnCancelListener { request.deny() }
            .show()
    }

    /**
     * A resource string not listed here appears in the dialog as its raw identifier.
     */
    private fun describeResource(resource: String): String = when (resource) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
        PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> "protected media"
        PermissionRequest.RESOURCE_MIDI_SYSEX -> "MIDI devices"
        else -> resource
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val context = view?.context ?: return false
        val newWebView = WebView(context)
        // Returning false tells WebView that no window was made, so the page's pop-up is dropped.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        // Links opened from a new window are handed to an external app
        newWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    this@CustomWebChromeClient.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) { }
                // Always true, so the hidden WebView never loads the page itself, even when no app
                // can open the link.
                return true
            }
        }
        transport.webView = newWebView
        // Sending the message hands the new WebView to the opener; it is never added to a layout,
        // so it only catches the pop-up's navigations.
        resultMsg!!.sendToTarget()
        return true
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        return try {
            val intent = fileChooserParams!!.createIntent()
            // Stored before launching so the getFile result handler can find it.
            this.filePathCallback = filePathCallback
            getFile.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // Returning false after clearing the callback tells WebView that no chooser is
            // showing.
            this.filePathCallback = null
            Toast.makeText(context, "Cannot open file chooser", Toast.LENGTH_LONG).show()
            false
        }
    }
}
