/*
 * Hosts one full-screen WebView whose start page is found at runtime. onCreate sets up the WebView
 * and back handling and starts analytics. loadWebView then follows HTTP redirects from the static
 * link on a worker thread, appends app and tracking query parameters, and loads the result on the
 * UI thread. The AppsFlyer ID read in setupAppsFlyer reaches loadWebView through a field, so setup
 * must run first.
 */
package com.quarara.win22

import android.Manifest
import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {
    private lateinit var wvMain: WebView
    /**
     * Filled by setupAppsFlyer and read by the loader thread; stays null when AppsFlyer is turned
     * off.
     */
    private var appsFlyerUID: String? = null
    /**
     * Set by the first back press at the task root and reset two seconds later by a posted task.
     */
    private var doubleBackToExitPressedOnce: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        requestNotificationPermission()
        setupWebView()
        handleOnBackPressed()
        setupFirebaseAnalytics()
        setupAppsFlyer()
        if (Constant.ENABLE_FB_SDK) setupFacebookSdk()
        // Runs last so that appsFlyerUID is already set when the query is built.
        loadWebView()
    }

    private fun requestNotificationPermission() {
        val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean -> }
        // Runs only on Android 13 and up, and is skipped once the system says a rationale should
        // be shown, which happens after an earlier denial; the result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun setupFacebookSdk() {
        FacebookSdk.apply {
            setIsDebugEnabled(true)
            fullyInitialize()
            setAutoLogAppEventsEnabled(true)
            setAdvertiserIDCollectionEnabled(true)
            addLoggingBehavior(com.facebook.LoggingBehavior.APP_EVENTS)
        }
        AppEventsLogger.newLogger(this).logEvent("fb_mobile_activate_app")
    }

    // static linking
    private fun loadWebView() {
        // Network access must stay off the main thread, so the redirect walk runs on a plain
        // thread.
        val thread = Thread {
            try {
                var currentUrl = URL(Constant.STATIC_LINK_URL)
                try {
                    while (true) {
                        val urlConnection = currentUrl.openConnection() as HttpURLConnection
                        // Redirects are followed by hand so each hop's Location header can be
                        // read; reading the header is what sends the request.
                        urlConnection.instanceFollowRedirects = false
                        // A response with no Location header ends the walk at the current URL: if
                        // A answers 302 to B and B answers 200, then B is used.
                        val location = urlConnection.getHeaderField("Location").also { urlConnection.disconnect() } ?: break
                        currentUrl = URL(location)
                    }
                } catch (e: Exception) { }
                val finalUrl = Uri.parse(currentUrl.toString())
                    .buildUpon()
                    .appendQueryParameter("app", Constant.PACKAGE_NAME)
                    .appendQueryParameter("appsflyer_id", appsFlyerUID)
                    .appendQueryParameter("dev_key", Constant.APPSFLYER_DEV_KEY)
                    .build()
                // The WebView must be used on the UI thread.
                runOnUiThread {
                    wvMain.loadUrl(finalUrl.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        wvMain = findViewById(R.id.wvMain)
        wvMain.apply {
            webViewClient = CustomWebViewClient()
            // Built here, inside onCreate, because its constructor registers an activity result
            // launcher.
            webChromeClient = CustomWebChromeClient(this@MainActivity)
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            isScrollbarFadingEnabled = false
            settings.apply {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false

                allowFileAccess = true
                defaultTextEncodingName = "utf-8"
                setSupportZoom(true)
                // With window opening allowed, window.open and target links reach
                // CustomWebChromeClient.onCreateWindow.
                setSupportMultipleWindows(true)
            }
        }
    }

    private fun setupFirebaseAnalytics() {
        if (Constant.ENABLE_FIREBASE_ANALYTICS) {
            // initialize firebase analytics
            val firebaseAnalytics = Firebase.analytics
            val params = ParametersBuilder().apply {
                param("App name", Constant.APP_NAME)
            }
            firebaseAnalytics.logEvent("Initialization", params.bundle)
        }
    }

    private fun setupAppsFlyer() {
        if (Constant.ENABLE_APPS_FLYER) {
            // initialize appsFlyer
            AppsFlyerLib.getInstance().apply {
                setDebugLog(Constant.APPSFLYER_DEBUG)
                init(Constant.APPSFLYER_DEV_KEY, null, this@MainActivity)
                waitForCustomerUserId(true)
                setCustomerUserId("")
                start(this@MainActivity)
            }

            // Read after start; this value becomes the appsflyer_id query parameter.
            appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(this@MainActivity)
        }
    }

    /**
     * The first press shows a toast and returns false, and a second press within two seconds
     * returns true. For example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s
     * only show the toast again.
     */
    private fun shouldAllowBack(): Boolean {
        val handler = Handler(Looper.getMainLooper())
        if (!this.doubleBackToExitPressedOnce) {
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Press again to exit.", Toast.LENGTH_SHORT).show()
            handler.postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            return false
        } else {
            return true
        }
    }

    private fun handleOnBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (wvMain.canGoBack()) {
                    wvMain.goBack()
                } else {
                    // && binds tighter than ||, so a non-root activity finishes at once and only
                    // the task root needs the double press.
                    if (!this@MainActivity.isTaskRoot || isTaskRoot && shouldAllowBack()) {
                        finish()
                    }
                }
            }
        })
    }
}
