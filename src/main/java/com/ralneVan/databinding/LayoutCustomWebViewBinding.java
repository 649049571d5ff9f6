/*
 * Binds the layout_custom_web_view layout: a FrameLayout root holding a plain WebView and a
 * connection-error panel made of a ConstraintLayout, an image and a text view. Both inflate
 * overloads end in bind, which checks each required child in turn and reports the first missing
 * one by resource name.
 */
package com.ralneVan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.ralneVan.R;

public final class LayoutCustomWebViewBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final AppCompatImageView ivConnectionError;

  public final ConstraintLayout layoutConnectionError;

  public final AppCompatTextView tvConnectionError;

  /**
   * A platform WebView rather than the CustomWebView type used in FragmentWebviewBinding.
   */
  public final WebView webview;

  private LayoutCustomWebViewBinding(FrameLayout rootView, AppCompatImageView ivConnectionError,
      ConstraintLayout layoutConnectionError, AppCompatTextView tvConnectionError, WebView webview) {
    this.rootView = rootView;
    this.ivConnectionError = ivConnectionError;
    this.layoutConnectionError = layoutConnectionError;
    this.tvConnectionError = tvConnectionError;
    this.webview = webview;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static LayoutCustomWebViewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutCustomWebViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_custom_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Unlike the other lookup-based bindings, the root is not cast until construction, so a root of
   * the wrong type is detected only after all four children have been found.
   */
  public static LayoutCustomWebViewBinding bind(View rootView) {
    // Tracks the id of the first required view that is missing, for the error message.
    int id;
    missingId: {
      id = R.id.iv_connection_error;
      AppCompatImageView ivConnectionError = rootView.findViewById(R.id.iv_connection_error);
      if (ivConnectionError == null) {
        break missingId;
      }

      // The image and text views are looked up from the root directly, not from inside this
      // container.
      id = R.id.layout_connection_error;
      ConstraintLayout layoutConnectionError = rootView.findViewById(R.id.layout_connection_error);
      if (layoutConnectionError == null) {
        break missingId;
      }

      id = R.id.tv_connection_error;
      AppCompatTextView tvConnectionError = rootView.findViewById(R.id.tv_connection_error);
      if (tvConnectionError == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = rootView.findViewById(R.id.webview);
      if (webview == null) {
        break missingId;
      }

      return new LayoutCustomWebViewBinding((FrameLayout) rootView, ivConnectionError,
          layoutConnectionError, tvConnectionError, webview);
    }
    // getResourceName turns the stored integer id into a readable package:id/name string for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
