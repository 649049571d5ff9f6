package com.ralneVan.fragments

/** Implemented by every activity that hosts a [WebViewActivity.WebViewFragment]. */
interface OnWebViewFragmentInteractionListener
