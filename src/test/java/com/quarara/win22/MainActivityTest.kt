/*
 * Robolectric tests that drive MainActivity through its WebView and its two clients, then check
 * what it loaded, logged, asked for and started. Robolectric's shadows stand in for the real UI.
 * They record the last loaded URL, the started intents, toasts, dialogs, permission requests and
 * log lines, and the assertions read those records. The activity is built lazily, so the first use
 * of `activity`, `webView` or `chrome` in a test runs its setup. ShadowFileChooserParams is
 * registered through @Config so that file chooser results can be parsed without a WebView
 * provider.
 */
package com.quarara.win22

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

// The WebView provider's part of the file chooser, which Robolectric does not play
@Implements(FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * RESULT_OK yields a one-element array holding the intent's Uri, and any other code yields
         * null; an OK result with null data or no Uri throws NullPointerException.
         */
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?) = if (resultCode == RESULT_OK) arrayOf(data!!.data!!) else null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume. JUnit makes a new test instance
     * for each test, so each test gets its own activity.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView: WebView by lazy { activity.findViewById(R.id.wvMain)!! }
    /**
     * A getter rather than a stored value, so each use reads whichever client the view holds at
     * that moment.
     */
    private val chrome get() = shadowOf(webView).webChromeClient

    // the URL that loadWebView() hands to wvMain from its thread
    private fun loadedUrl(): Uri {
        // The loader thread posts its work, so each try idles the main looper before it checks.
        // The limit is 1000 tries at 10 ms, about 10 s, before the test fails. The `return` inside
        // `let` returns from loadedUrl itself.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastLoadedUrl?.let { return Uri.parse(it) }
            Thread.sleep(10)
        }
        throw AssertionError("wvMain loaded nothing")
    }

    /**
     * Every method of the proxy returns the parsed Uri, so only getUrl() gives a usable answer.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
        Uri.parse(url)
    } as WebResourceRequest

    /**
     * Reading nextStartedActivity removes that intent from the queue. The result is null when
     * nothing was started or the intent's action is not ACTION_VIEW.
     */
    private fun openedOutside() = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun launch() {
        val url = loadedUrl()
        println("wvMain loaded $url")
        assertTrue(shadowOf(webView).webViewClient is CustomWebViewClient && chrome is CustomWebChromeClient)
        with(webView.settings) { assertTrue(javaScriptEnabled && domStorageEnabled && supportZoom() && supportMultipleWindows()) }
        assertEquals(Constant.PACKAGE_NAME, url.getQueryParameter("app"))
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), url.getQueryParameter("appsflyer_id"))
        assertEquals(Constant.APPSFLYER_DEV_KEY, url.getQueryParameter("dev_key"))
        // The app must ask for notification permission, and for nothing else, in its last request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Reads the event list that the Firebase Analytics stub keeps.
        assertTrue(Firebase.analytics.events.any { (name, params) -> name == "Initialization" && params?.getString("App name") == Constant.APP_NAME })
        // The tag carries the SDK version, so another AppsFlyer version would log under a
        // different tag.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer_6.12.2").any { it.msg.startsWith("Starting AppsFlyer") })
    }

    @Test
    fun facebookSdk() {
        // Registers the provider under this authority so that the Facebook SDK is set up before
        // setupFacebookSdk is invoked.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.quarara.win22.FacebookInitProvider")
        // as onCreate runs it with ENABLE_FB_SDK on
        MainActivity::class.java.getDeclaredMethod("setupFacebookSdk").apply { isAccessible = true }.invoke(activity)
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").any { it.msg.contains("\"_eventName\":\"fb_mobile_activate_app\"") })
    }

    @Test
    fun staticLinkFollowsRedirects() {
        // Port 0 lets the system pick a free port. /app answers 302 to /step, /step answers 302 to
        // /end, and every other path answers 200; -1 means no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val next = mapOf("/app" to "/step", "/step" to "/end")[exchange.requestURI.path]
            next?.let { exchange.responseHeaders.add("Location", "https://links.example$it") }
            exchange.sendResponseHeaders(if (next == null) 200 else 302, -1)
            exchange.close()
        }
        server.start()
        // the link's host is served on this machine, over plain HTTP
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                // Reroutes links.example to the local server and keeps the path and query through
                // url.file. Any other host fails as if it could not be resolved.
                override fun openConnection(url: URL) =
                    if (url.host != "links.example") throw UnknownHostException(url.host)
                    else URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
            }
        }
        try {
            val url = loadedUrl()
            // The query is cleared so that only the address reached after both redirects is
            // compared, without the parameters the app adds.
            assertEquals("https://links.example/end", url.buildUpon().clearQuery().build().toString())
            assertEquals(Constant.PACKAGE_NAME, url.getQueryParameter("app"))
        } finally {
            // Stops the server even when an assertion fails. The stream handler factory stays
            // installed for the rest of the JVM.
            server.stop(0)
        }
    }

    @Test
    fun back() {
        loadedUrl()
        shadowOf(webView).pushEntryToHistory("https://links.example/a")
        shadowOf(webView).pushEntryToHistory("https://links.example/b")
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        // The test expects this press to step back in the WebView history and the next press to
        // show the exit toast.
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        back()
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast())
        // Moving the clock on 2 s makes the third press count as a first press again, so it only
        // warns. The fourth press follows at once and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksToAnotherHostOpenOutside() {
        loadedUrl()
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities()
        // A link on the loaded host returns false, so the WebView loads the link itself and no
        // intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://links.example/page")))
        assertNull(openedOutside())
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
        assertEquals("https://other.example/page", openedOutside())
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details")))
    }

    @Test
    fun newWindowHandsItsLinkOutside() {
        val transport = webView.WebViewTransport()
        // The message carries the transport, and the client is expected to put a new WebView into
        // it and send it. That view must hand even a links.example link outside.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        shadowOf(activity).clearNextStartedActivities()
        assertTrue(shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, request("https://links.example/new")))
        assertEquals("https://links.example/new", openedOutside())
        shadowOf(activity.application).checkActivities(true)
        assertTrue(shadowOf(transport.webView).webViewClient.shouldOverrideUrlLoading(transport.webView, request("market://details")))
    }

    @Test
    fun pagePermissionRequests() {
        val answers = mutableListOf<String>()
        // Three rounds: the positive button, the negative button, and null, which cancels the
        // dialog. The expected answers show that cancelling also denies.
        for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, null)) {
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse("https://links.example")
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "granted ${resources.size}" }
                override fun deny() { answers += "denied" }
            })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The dialog lists the origin, then the resources as words in the order requested.
            assertEquals("https://links.example wants to use: camera, microphone", shadowOf(dialog).message)
            if (button == null) dialog.cancel() else dialog.getButton(button).performClick()
            // Runs the click or cancel handling so that grant or deny is called before the next
            // round.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("granted 2", "denied", "denied"), answers)
    }

    @Test
    fun fileUpload() {
        val params = object : FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val picked = mutableListOf<List<Uri>?>()
        // Each callback adds its result, with null kept as null, so the list shows both how many
        // answers came and what they were.
        val choose = { chrome.onShowFileChooser(webView, { picked += it?.toList() }, params) }
        val file = Uri.parse("content://files/photo.png")
        assertTrue(choose())
        // Delivers the result for the intent the activity started. The shadow parseResult turns
        // RESULT_OK with data into [file].
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, RESULT_OK, Intent().setData(file))
        assertTrue(choose())
        // A cancelled pick parses to null, which the callback receives.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, RESULT_CANCELED, null)
        assertEquals(listOf(listOf(file), null), picked)
        shadowOf(activity.application).checkActivities(true)
        // When no activity can show the chooser, onShowFileChooser returns false and shows a
        // toast.
        assertFalse(choose())
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast())
    }
}
