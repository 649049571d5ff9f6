package com.ralneVan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (README): starts the app as Android does, prints the screen, saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    AppHost.installStorage();
    AppCompatActivity activity = AppHost.launch();
    TabLayout tabs = activity.findViewById(R.id.tabs);
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
    }
    System.out.println("Title: " + activity.getSupportActionBar().getTitle());
    System.out.println("Tabs: " + titles);
    System.out.println("Page loaded: " + shadowOf(AppHost.webView(activity)).getLastLoadedUrl());

    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screen.png");
    AppHost.close();
  }
}
