// Stand-in for firebase-analytics-ktx, which no registry here serves. Only what the app calls.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

val Firebase.analytics: FirebaseAnalytics
    get() = instance

class ParametersBuilder {
    val bundle = Bundle()

    /**
     * Takes String values only, unlike the real builder's overloads.
     */
    fun param(key: String, value: String) = bundle.putString(key, value)
}
