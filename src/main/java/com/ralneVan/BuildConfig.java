package com.ralneVan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.wMeteoAgumu_8669351";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "agumuPula";
  public static final int VERSION_CODE = 1551611308;
  public static final String VERSION_NAME = "2.0.1";
  public static final String AppData = "{\"contact_us_url\":\"http://www.meteo-station.example/index.php/contatti\",\"sections\":[{\"title\":\"Home\",\"url\":\"https://www.meteo-station.example/station\"},{\"title\":\"Webcam\",\"url\":\"https://www.meteo-station.example/station/webcamapp.php\"},{\"title\":\"Sat\",\"url\":\"https://www.meteo-station.example/station/wxsatapp.php\"},{\"title\":\"Previsioni\",\"url\":\"https://www.meteo-station.example/station/wxforecastapp.php\"}]}";
  public static final boolean debug = false;
}
