/*
 * Wraps the activity_webview layout, whose root FrameLayout is itself the only view this binding
 * exposes.
 */
package com.ralneVan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.ralneVan.R;

public final class ActivityWebviewBinding implements ViewBinding {
  private final FrameLayout rootView;

  /**
   * Refers to the same FrameLayout as rootView, since the layout has no child views to look up.
   */
  public final FrameLayout fragment;

  private ActivityWebviewBinding(FrameLayout rootView, FrameLayout fragment) {
    this.rootView = rootView;
    this.fragment = fragment;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Nothing is searched here, so a null root is rejected up front, and a root that is not a
   * FrameLayout fails with ClassCastException at the cast.
   */
  public static ActivityWebviewBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout fragment = (FrameLayout) rootView;

    return new ActivityWebviewBinding((FrameLayout) rootView, fragment);
  }
}
