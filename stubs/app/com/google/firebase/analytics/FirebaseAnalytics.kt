// Stand-in for Firebase Analytics, which sends events to a Firebase project: here each event is
// written to Android's log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }

    object Event {
        const val APP_OPEN = "app_open"
    }

    companion object {
        /**
         * Here each call returns a new object, unlike Firebase's shared instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
