package com.ralneVan.services;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.externalstorage.ExternalStorageProvider;
import com.ralneVan.AppHost;
import com.ralneVan.R;
import com.ralneVan.storage.Storage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.JobQueue.class)
public class DownloadTest {
  private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
  private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Download");

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private String site;
  private File downloads;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith("/img/")) {
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"img.jpg\"");
      }
      if (path.startsWith("/missing")) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, IMAGE.length);
        exchange.getResponseBody().write(IMAGE);
      }
      exchange.close();
    });
    server.start();
    site = "http://127.0.0.1:" + server.getAddress().getPort();
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    AppHost.installStorage();
    downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  @After
  public void tearDown() {
    server.stop(0);
    AppHost.close();
  }

  /** Runs the queued downloads as JobScheduler runs them. */
  private void runJobs() {
    DownloadFileIntentService service = Robolectric.buildService(DownloadFileIntentService.class).create().get();
    for (Intent work : new ArrayList<>(AppHost.JobQueue.work)) {
      service.onHandleWork(work);
    }
    AppHost.JobQueue.work.clear();
  }

  /** Long press on an image of the visible page, then "Scarica". */
  private void downloadImage(AppCompatActivity activity, String url) {
    WebView webView = AppHost.webView(activity);
    shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
    webView.showContextMenu(); // what a long press does; Robolectric's WebView passes on no touch
    AppHost.idle();
    AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Scarica", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
    shadowOf(menu).clickOnItem(0);
    AppHost.idle();
  }

  /** The user picks the Download folder in the folder picker that {@code picker} started. */
  private void pickDownloadFolder(AppCompatActivity activity, ShadowActivity.IntentForResult picker) {
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TREE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
  }

  private Notification notification(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void imageIsSavedInThePickedFolderWhichIsThenReused() throws Exception {
    AppCompatActivity activity = AppHost.launch();
    downloadImage(activity, site + "/img/photo");

    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    pickDownloadFolder(activity, picker);
    assertEquals(TREE.toString(), Storage.Companion.getInstance().getLastImageSaveUriString());
    runJobs();

    assertArrayEquals(IMAGE, Files.readAllBytes(new File(downloads, "img.jpg").toPath()));
    Notification done = notification(10);
    assertEquals("Download completato", done.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("img.jpg", done.extras.getString(Notification.EXTRA_TEXT));
    Intent open = shadowOf(done.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:Download/img.jpg"), open.getData());

    // the saved folder, without asking; no Content-Disposition: the name comes from the url
    downloadImage(activity, site + "/station/radar.php");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    runJobs();
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(downloads, "radar").toPath()));
  }

  @Test
  public void pickerAnswerAfterTheScreenWasRecreatedStillDownloads() throws Exception {
    AppCompatActivity activity = AppHost.launch();
    downloadImage(activity, site + "/img/photo");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

    activity = AppHost.recreate(activity); // the device turned while the picker was open
    pickDownloadFolder(activity, picker);
    runJobs();
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(downloads, "img.jpg").toPath()));
  }

  @Test
  public void permissionsAreAskedAfterTheRationale() throws Exception {
    shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    AppCompatActivity activity = AppHost.launch();
    downloadImage(activity, site + "/img/photo");

    androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.access_storage_rationale),
        ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertTrue(Arrays.asList(request.requestedPermissions).contains(WRITE_EXTERNAL_STORAGE));
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});

    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void imageWithoutAValidUrlGivesTheToast() throws Exception {
    AppCompatActivity activity = AppHost.launch();
    downloadImage(activity, "data:image/png;base64,AAAA");

    assertEquals("Spiacenti, l'immagine non può essere scaricata", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertTrue(AppHost.JobQueue.work.isEmpty());
  }

  @Test
  public void httpErrorOrEmptyUrlPostsTheErrorNotification() {
    DownloadFileIntentService.Companion.downloadFileQ(app, site + "/missing.jpg", new Intent().setData(TREE), null);
    runJobs();
    assertEquals("Errore nel download del file", notification(800).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(0, downloads.list().length);

    app.getSystemService(NotificationManager.class).cancelAll();
    DownloadFileIntentService.Companion.downloadFile(app, "", null);
    runJobs();
    assertEquals("Errore nel download del file", notification(800).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void publicDownloadsGetAFreeNameAndOpenInTheViewer() throws Exception {
    for (String name : new String[] {"img.jpg", "img (1).jpg"}) {
      DownloadFileIntentService.Companion.downloadFile(app, site + "/img/photo", null);
      runJobs();

      assertArrayEquals(IMAGE, Files.readAllBytes(new File(downloads, name).toPath()));
      Intent viewer = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, viewer.getAction());
      assertEquals("content://com.wMeteoAgumu_8669351.provider/download/" + Uri.encode(name), viewer.getDataString());
    }

    shadowOf(app).checkActivities(true); // no viewer for the file's type: the file stays, and nothing crashes
    DownloadFileIntentService.Companion.downloadFile(app, site + "/img/photo", null);
    runJobs();
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(downloads, "img (2).jpg").toPath()));
  }
}
