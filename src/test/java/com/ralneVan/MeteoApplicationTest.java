package com.ralneVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;

import com.ralneVan.models.SectionData;
import com.ralneVan.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeteoApplicationTest {

  @Test
  public void startReadsSectionsAndCreatesChannels() {
    Application app = RuntimeEnvironment.getApplication();
    List<String> titles = new ArrayList<>();
    for (SectionData section : MeteoApplication.Companion.getSectionsData()) {
      titles.add(section.getTitle());
    }
    assertEquals(List.of("Home", "Webcam", "Sat", "Previsioni"), titles);
    assertEquals("https://www.meteo-site.example/station/wxsatapp.php", MeteoApplication.Companion.getSectionsData().get(2).getUrl());
    assertEquals("http://www.meteo-site.example/index.php/contatti", MeteoApplication.Companion.getContactUsUrl());

    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel(app.getString(R.string.notification_channel_id)));
    assertNotNull(notifications.getNotificationChannel(app.getString(R.string.file_download_notification_channel_id)));
  }

  @Test
  public void savedFolderOutlivesARestart() {
    String folder = "content://com.android.externalstorage.documents/tree/primary%3APictures";
    Storage.Companion.getInstance().setLastImageSaveUriString(folder);

    Storage.Companion.init(RuntimeEnvironment.getApplication());

    assertEquals(folder, Storage.Companion.getInstance().getLastImageSaveUriString());
  }
}
