/*
 * Binds the fragment_webview layout: a CoordinatorLayout root holding a progress bar, a
 * swipe-to-refresh container and the app's CustomWebView. The inflate overloads route into bind,
 * which resolves each child by id in a fixed order and throws a NullPointerException naming the
 * first id it cannot find.
 */
package com.ralneVan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.ralneVan.R;
import com.ralneVan.views.CustomWebView;

public final class FragmentWebviewBinding implements ViewBinding {
  private final CoordinatorLayout rootView;

  /**
   * Same instance as rootView, cast once at the start of bind.
   */
  public final CoordinatorLayout coordinator;

  public final ProgressBar progressBar;

  public final SwipeRefreshLayout swipeRefresh;

  public final CustomWebView webview;

  private FragmentWebviewBinding(CoordinatorLayout rootView, CoordinatorLayout coordinator,
      ProgressBar progressBar, SwipeRefreshLayout swipeRefresh, CustomWebView webview) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.webview = webview;
  }

  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FragmentWebviewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // False is passed here regardless of attachToParent so the returned View is the inflated root,
    // not the parent; attaching is then done by hand before binding.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentWebviewBinding bind(View rootView) {
    // Tracks the id of the first required view that is missing, for the error message.
    int id;
    missingId: {
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;
      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.webview;
      // Typed as CustomWebView, so the webview element in this layout must be that class; the same
      // id in layout_custom_web_view resolves separately because each lookup is scoped to its own
      // root.
      CustomWebView webview = rootView.findViewById(R.id.webview);
      if (webview == null) {
        break missingId;
      }

      return new FragmentWebviewBinding((CoordinatorLayout) rootView, coordinator, progressBar,
          swipeRefresh, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
