/*
 * Holds typed references to the views of the activity_main layout: a DrawerLayout root with a
 * navigation drawer, a ViewPager2 pager, a TabLayout and an app-version text view. Both inflate
 * overloads end in bind, which looks up every required child once and fails fast if any is absent,
 * so a returned binding always has all fields set.
 */
package com.ralneVan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ralneVan.R;

public final class ActivityMainBinding implements ViewBinding {
  private final DrawerLayout rootView;

  /**
   * Same object as rootView, cast once at the start of bind.
   */
  public final DrawerLayout drawerLayout;

  public final NavigationView navigationView;

  public final ViewPager2 pager;

  public final TabLayout tabs;

  public final AppCompatTextView tvAppVersion;

  private ActivityMainBinding(DrawerLayout rootView, DrawerLayout drawerLayout,
      NavigationView navigationView, ViewPager2 pager, TabLayout tabs,
      AppCompatTextView tvAppVersion) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.navigationView = navigationView;
    this.pager = pager;
    this.tabs = tabs;
    this.tvAppVersion = tvAppVersion;
  }

  @Override
  public DrawerLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false even when the caller asks to attach, so the parent still
   * supplies layout parameters and the returned View is the inflated root; the view is then added
   * by hand before bind runs.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Tracks the id of the first required view that is missing, for the error message.
    int id;
    // Each lookup sets id before calling findViewById, so a break leaves id naming the view that
    // was not found; for example a missing pager stops the search before tabs is checked.
    missingId: {
      DrawerLayout drawerLayout = (DrawerLayout) rootView;
      id = R.id.navigation_view;
      NavigationView navigationView = rootView.findViewById(R.id.navigation_view);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = rootView.findViewById(R.id.pager);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = rootView.findViewById(R.id.tabs);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      AppCompatTextView tvAppVersion = rootView.findViewById(R.id.tv_app_version);
      if (tvAppVersion == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, drawerLayout, navigationView, pager,
          tabs, tvAppVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
