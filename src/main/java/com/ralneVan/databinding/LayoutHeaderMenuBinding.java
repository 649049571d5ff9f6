/*
 * Binds the layout_header_menu layout, whose entire content is a single AppCompatImageView, so the
 * binding exposes only that root.
 */
package com.ralneVan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.ralneVan.R;

public final class LayoutHeaderMenuBinding implements ViewBinding {
  private final AppCompatImageView rootView;

  private LayoutHeaderMenuBinding(AppCompatImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  public AppCompatImageView getRoot() {
    return rootView;
  }

  public static LayoutHeaderMenuBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutHeaderMenuBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_header_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * There are no children to find, so the only checks are the explicit null test and the cast,
   * which throws ClassCastException if the root is not an AppCompatImageView.
   */
  public static LayoutHeaderMenuBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutHeaderMenuBinding((AppCompatImageView) rootView);
  }
}
