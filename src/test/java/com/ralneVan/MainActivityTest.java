package com.ralneVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ralneVan.fragments.WebViewActivity;
import com.ralneVan.models.SectionData;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final List<SectionData> sections = MeteoApplication.Companion.getSectionsData();

  @After
  public void tearDown() {
    AppHost.close();
  }

  private static ShadowWebView page(AppCompatActivity activity) {
    return shadowOf(AppHost.webView(activity));
  }

  /** A link that the user taps in the page. */
  private static boolean tapLink(AppCompatActivity activity, String url) {
    WebView webView = AppHost.webView(activity);
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
  }

  @Test
  public void startShowsTheSectionsAsTabsAndLoadsTheFirst() throws Exception {
    AppCompatActivity activity = AppHost.launch();

    TabLayout tabs = activity.findViewById(R.id.tabs);
    assertEquals(4, tabs.getTabCount());
    for (int i = 0; i < 4; i++) {
      assertEquals(sections.get(i).getTitle(), tabs.getTabAt(i).getText());
    }
    assertEquals(sections.get(0).getUrl(), page(activity).getLastLoadedUrl());
    assertEquals("Home", activity.getSupportActionBar().getTitle());
    assertEquals(BuildConfig.VERSION_NAME, ((TextView) activity.findViewById(R.id.tv_app_version)).getText().toString());
  }

  @Test
  public void pickingATabShowsThatSection() throws Exception {
    AppCompatActivity activity = AppHost.launch();

    ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
    AppHost.idle();

    assertEquals(sections.get(2).getUrl(), page(activity).getLastLoadedUrl());
    assertEquals("Sat", activity.getSupportActionBar().getTitle());
  }

  @Test
  public void refreshReloadsTheVisiblePage() throws Exception {
    AppCompatActivity activity = AppHost.launch();

    shadowOf(activity).clickMenuItem(R.id.menu_refresh);
    assertEquals(1, page(activity).getReloadInvocations());

    // pull-to-refresh: the spinner, not the progress bar
    View view = AppHost.visiblePage(activity).requireView();
    SwipeRefreshLayout swipe = view.findViewById(R.id.swipe_refresh);
    ProgressBar progress = view.findViewById(R.id.progress_bar);
    ((SwipeRefreshLayout.OnRefreshListener) AppHost.visiblePage(activity)).onRefresh();
    swipe.setRefreshing(true);
    assertEquals(2, page(activity).getReloadInvocations());
    WebViewClient client = page(activity).getWebViewClient();
    client.onPageStarted(AppHost.webView(activity), sections.get(0).getUrl(), null);
    assertEquals(View.GONE, progress.getVisibility());
    client.onPageFinished(AppHost.webView(activity), sections.get(0).getUrl());
    assertFalse(swipe.isRefreshing());
  }

  @Test
  public void backClosesTheDrawerThenStepsBackThenFinishes() throws Exception {
    AppCompatActivity activity = AppHost.launch();
    page(activity).pushEntryToHistory(sections.get(0).getUrl());
    page(activity).pushEntryToHistory("https://www.meteo-site.example/station/other.php");
    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.navigation_view).getParent();
    drawer.openDrawer(GravityCompat.START, false);

    activity.onBackPressed();
    for (int frame = 0; frame < 60; frame++) { // Robolectric draws no frames: the drawer's slide runs on them
      drawer.computeScroll();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    assertEquals(0, page(activity).getGoBackInvocations());

    activity.onBackPressed();
    assertEquals(1, page(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void drawerItemOpensTheContactPage() throws Exception {
    AppCompatActivity activity = AppHost.launch();
    NavigationView navigation = activity.findViewById(R.id.navigation_view);

    navigation.getMenu().performIdentifierAction(R.id.menu_contact_us, 0);

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
    AppCompatActivity contact = AppHost.start(WebViewActivity.class, started);
    assertEquals(MeteoApplication.Companion.getContactUsUrl(), page(contact).getLastLoadedUrl());
    assertEquals(activity.getString(R.string.contact_us), contact.getSupportActionBar().getTitle());
  }

  @Test
  public void linksOpenPdfOutsideLoadInPlaceOrAreBlocked() throws Exception {
    AppCompatActivity activity = AppHost.launch();

    assertTrue(tapLink(activity, "https://www.meteo-site.example/report.pdf"));
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("https://www.meteo-site.example/report.pdf", viewer.getDataString());
    assertFalse(tapLink(activity, "https://www.meteo-site.example/station/other.php"));

    WebViewActivity.Companion.start(activity, "https://www.meteo-site.example/station", "Home", true);
    AppCompatActivity blocked = AppHost.start(WebViewActivity.class, shadowOf(activity).getNextStartedActivity());
    assertTrue(tapLink(blocked, "https://www.meteo-site.example/station/other.php"));
  }

  @Test
  public void progressBarFollowsThePageLoad() throws Exception {
    AppCompatActivity activity = AppHost.launch();
    WebView webView = AppHost.webView(activity);
    ProgressBar progress = AppHost.visiblePage(activity).requireView().findViewById(R.id.progress_bar);

    page(activity).getWebViewClient().onPageStarted(webView, sections.get(0).getUrl(), null);
    assertEquals(View.VISIBLE, progress.getVisibility());
    page(activity).getWebChromeClient().onProgressChanged(webView, 40);
    assertEquals(40, progress.getProgress());
    page(activity).getWebViewClient().onPageFinished(webView, sections.get(0).getUrl());
    assertEquals(View.GONE, progress.getVisibility());
  }
}
