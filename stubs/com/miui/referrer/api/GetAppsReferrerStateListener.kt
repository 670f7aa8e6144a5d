// Stand-in for Xiaomi's referrer library, which no registry here serves: a class of the
// AppsFlyer SDK implements this interface, so the JVM needs it when AppsFlyer starts.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)
    fun onGetAppsServiceDisconnected()
}
