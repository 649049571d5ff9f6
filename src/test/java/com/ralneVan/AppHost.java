package com.ralneVan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.externalstorage.ExternalStorageProvider;
import com.ralneVan.views.CustomWebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobScheduler;

/** The host's part, as Android does it: the launcher start, the device's storage provider, JobScheduler's queue. */
public final class AppHost {
  private static final List<ActivityController<?>> started = new ArrayList<>();

  /** Starts the manifest's launcher activity with its launch intent. */
  public static AppCompatActivity launch() throws ClassNotFoundException {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
  }

  public static AppCompatActivity start(Class<? extends Activity> cls, Intent intent) {
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
    started.add(controller);
    idle();
    return (AppCompatActivity) controller.get();
  }

  /** Android's recreation of a started screen, as when the device turns: the new screen. */
  public static AppCompatActivity recreate(Activity activity) {
    ActivityController<?> controller = started.stream().filter(c -> c.get() == activity).findFirst().get();
    controller.recreate();
    idle();
    return (AppCompatActivity) controller.get();
  }

  /** Ends what the test started; EventBus is shared across tests. */
  public static void close() {
    for (ActivityController<?> controller : started) {
      controller.pause().stop().destroy();
    }
    started.clear();
    JobQueue.work.clear();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The resumed page: the one that the user sees. */
  public static Fragment visiblePage(AppCompatActivity activity) {
    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
      if (fragment.isResumed()) {
        return fragment;
      }
    }
    throw new AssertionError("no visible page");
  }

  public static WebView webView(AppCompatActivity activity) {
    return ((CustomWebView) visiblePage(activity).requireView().findViewById(R.id.webview)).getWv();
  }

  /**
   * The device's storage: public folders under the external storage folder, as on a device, a
   * Download folder, and the stand-in for its documents provider.
   */
  public static void installStorage() {
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    ProviderInfo info = new ProviderInfo();
    info.authority = ExternalStorageProvider.AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
    Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
  }

  /** JobScheduler that keeps the work it is handed, for the test to run as the scheduler would. */
  @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
  public static class JobQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
      work.add(item.getIntent());
      return super.enqueue(job, item);
    }
  }
}
