package com.ralneVan.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout

import com.ralneVan.databinding.LayoutCustomWebViewBinding

/** Holds layout_custom_web_view: the WebView, with its connection-error views hidden. */
class CustomWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val binding = LayoutCustomWebViewBinding.inflate(LayoutInflater.from(context), this, true)

    val wv: WebView
        get() = binding.webview
}
