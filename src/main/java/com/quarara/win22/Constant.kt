/*
 * Holds compile-time settings MainActivity reads: the start link, query parameter values, the app
 * name for analytics, and which SDKs start.
 */
package com.quarara.win22

object Constant {
    const val STATIC_LINK_URL = "https://links.example/app"
    const val PACKAGE_NAME = "com-ibs-win22"
    const val APP_NAME = "22 Win"
    const val APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
    const val ENABLE_APPS_FLYER = true
    const val ENABLE_FIREBASE_ANALYTICS = true
    const val ENABLE_FB_SDK = false
    const val APPSFLYER_DEBUG = true
}
