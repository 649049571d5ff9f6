package com.google.firebase.crashlytics

/**
 * Stand-in for Firebase Crashlytics (not served here; a remote crash-reporting service): it keeps
 * the collection setting and sends nothing.
 */
class FirebaseCrashlytics private constructor() {

    private var collectionEnabled = false

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        // Only stores the flag; real Crashlytics also keeps it across app runs and starts or stops
        // sending reports by it.
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
