package com.quarara.win22

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.appsflyer.AppsFlyerLib
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.wvMain) }

    // the URL that loadWebView() hands to wvMain from its thread
    private fun loadedUrl(): Uri {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(webView).lastLoadedUrl?.let { return Uri.parse(it) }
            Thread.sleep(10)
        }
        throw AssertionError("wvMain loaded nothing")
    }

    @Test
    fun launch() {
        val url = loadedUrl()
        println("wvMain loaded $url")
        assertTrue(shadowOf(webView).webViewClient is CustomWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is CustomWebChromeClient)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(Constant.PACKAGE_NAME, url.getQueryParameter("app"))
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), url.getQueryParameter("appsflyer_id"))
        assertEquals(Constant.APPSFLYER_DEV_KEY, url.getQueryParameter("dev_key"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(Firebase.analytics.events.any { (name, params) ->
            name == "Initialization" && params?.getString("App name") == Constant.APP_NAME
        })
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer_6.12.2").any { it.msg.startsWith("Starting AppsFlyer") })
    }

    @Test
    fun facebookSdk() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.quarara.win22.FacebookInitProvider")
        // as onCreate runs it with ENABLE_FB_SDK on
        MainActivity::class.java.getDeclaredMethod("setupFacebookSdk").apply { isAccessible = true }.invoke(activity)
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").any { it.msg.contains("\"_eventName\":\"fb_mobile_activate_app\"") })
    }
}
