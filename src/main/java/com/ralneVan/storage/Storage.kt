package com.ralneVan.storage

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, kept in SharedPreferences so they outlive a restart. */
class Storage private constructor(private val prefs: SharedPreferences) {

    /** Tree uri of the folder that downloaded images are saved in. */
    var lastImageSaveUriString: String?
        get() = prefs.getString(KEY_LAST_IMAGE_SAVE_URI, null)
        set(value) = prefs.edit().putString(KEY_LAST_IMAGE_SAVE_URI, value).apply()

    companion object {
        private const val PREFS_NAME = "storage"
        private const val KEY_LAST_IMAGE_SAVE_URI = "last_image_save_uri"

        private var instance: Storage? = null

        fun init(ctx: Context) {
            instance = Storage(ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }

        fun getInstance(): Storage = instance ?: throw IllegalStateException("Storage.init not called")
    }
}
