package com.ralneVan.utils

import android.util.Log

import com.ralneVan.BuildConfig

/** Debug log, written only in debug builds. */
fun logd(tag: String, msg: String) {
    if (BuildConfig.DEBUG) {
        Log.d(tag, msg)
    }
}
