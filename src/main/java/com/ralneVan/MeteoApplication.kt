/*
 * Parses a built-in JSON configuration into the app's section list and contact URL, then sets up
 * process-wide services when the application starts. The companion's init block fills sectionsData
 * and contactUsUrl once, when the class is loaded. onCreate registers two notification channels,
 * then initialises Storage with the application instance, then turns on Crashlytics collection.
 */
package com.ralneVan

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.ralneVan.models.SectionData
import com.ralneVan.storage.Storage

class MeteoApplication: Application() {

    companion object {
        const val TAG = "MeteoApplication"

        // app configuration: contact page and the sections shown in the app
        private const val APP_DATA = "{\"contact_us_url\":\"http://www.meteo-site.example/index.php/contatti\",\"sections\":[{\"title\":\"Home\",\"url\":\"https://www.meteo-site.example/station\"},{\"title\":\"Webcam\",\"url\":\"https://www.meteo-site.example/station/webcamapp.php\"},{\"title\":\"Sat\",\"url\":\"https://www.meteo-site.example/station/wxsatapp.php\"},{\"title\":\"Previsioni\",\"url\":\"https://www.meteo-site.example/station/wxforecastapp.php\"}]}"

        val sectionsData: ArrayList<SectionData>
        val contactUsUrl: String

        /**
         * This block runs once per process, before onCreate. A malformed APP_DATA string or a
         * missing key throws here, so the app fails at startup.
         */
        init {
            val jsonObject = JsonParser.parseString(APP_DATA).asJsonObject

            // The sections array is turned back into a string and parsed by Gson. The TypeToken
            // keeps the generic element type, so each entry becomes a SectionData rather than a
            // map. The list keeps the JSON order, which is four entries for the current string.
            sectionsData = Gson().fromJson(
                jsonObject.getAsJsonArray("sections").toString(),
                object : TypeToken<ArrayList<SectionData>>() {}.type
            )

            // The indexing returns null when the key is absent, and asString would then throw.
            contactUsUrl = jsonObject["contact_us_url"].asString
        }

    }

    override fun onCreate() {
        super.onCreate()

        initNotifications()

        Storage.init(this)

        FirebaseCrashlytics.getInstance()
            .setCrashlyticsCollectionEnabled(true)
    }

    /**
     * The channel id comes from a string resource. The same value must be used by every builder
     * that posts to this channel.
     */
    private fun initNotifications() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.notification_channel_name)
            val descriptionText = getString(R.string.notification_channel_descr)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(getString(R.string.notification_channel_id), name, importance).apply {
                description = descriptionText
                enableLights(false)
                enableVibration(false)
            }

            // Register the channel with the system
            val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // The lookup by id skips creation on later launches, so a channel that is already
            // registered is left as the system holds it.
            if (notificationManager.getNotificationChannel(getString(R.string.notification_channel_id)) == null) {
                notificationManager.createNotificationChannel(channel)
            }

            //file download channel
            val fileDownloadChannel = NotificationChannel(
                getString(R.string.file_download_notification_channel_id),
                getString(R.string.file_download_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.file_download_notification_channel_descr)
                enableLights(false)
                enableVibration(false)
            }

            if (notificationManager.getNotificationChannel(getString(R.string.file_download_notification_channel_id)) == null) {
                notificationManager.createNotificationChannel(fileDownloadChannel)
            }
        }
    }
}
