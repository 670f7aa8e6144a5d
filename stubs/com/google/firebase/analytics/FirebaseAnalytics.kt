// Stand-in for Firebase Analytics, which no registry here serves: it keeps each event
// that the app logs and writes it to the log. Only what the app calls.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics {
    /**
     * The real FirebaseAnalytics keeps no public list of logged events.
     */
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
        Log.i("FirebaseAnalytics", "Logging event: $name $params")
    }
}
