/*
 * Downloads a file over HTTP GET on a JobIntentService worker thread and saves it to shared
 * storage. There are two paths. downloadFile writes through java.io.File into a public external
 * directory, and downloadFileQ writes through a storage root granted by an Intent and opened with
 * StorageManagerCompat. Both companion entry points enqueue an intent under one job id.
 * onHandleWork picks the handler by action. Each handler shows a foreground notification, derives
 * a file name from the Content-Disposition header or the URL, and copies the response body. It
 * then opens the file, or posts a completion or error notification. All notifications use the
 * file-download channel with fixed ids, so a new one replaces the previous one of the same kind.
 */
package com.ralneVan.services

import android.app.Notification
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile

import com.balda.flipper.DocumentFileCompat
import com.balda.flipper.OperationFailedException
import com.balda.flipper.StorageManagerCompat
import com.ralneVan.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * An [JobIntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class DownloadFileIntentService : JobIntentService() {

    companion object {
        const val TAG = "DownloadFileIntentServi"
        /**
         * JobIntentService requires one consistent job id per service class. Both entry points
         * pass this value.
         */
        private const val JOB_ID = 10
        private const val ACTION_DOWNLOAD_FILE = "action.download_file"
        private const val ACTION_DOWNLOAD_FILE_Q = "action.download_file.q"
        private const val EXTRA_FILE_URL = "extra.file_url"
        private const val EXTRA_SAVE_PATH = "extra.save_path"

        private const val EXTRA_ROOT_Q = "extra.root.q"

        /**
         * A notify with an id already in use replaces that notification. Because of this, only the
         * latest progress, completion or error message stays visible.
         */
        private const val DOWNLOAD_NOTIFICATION_ID = 152
        private const val DOWNLOAD_COMPLETED_NOTIFICATION_ID = 10
        private const val DOWNLOAD_ERROR_NOTIFICATION_ID = 800

        /**
         * A null or empty savePath is left out of the intent. onHandleWork then falls back to the
         * public Downloads directory.
         */
        fun downloadFile(ctx: Context, url: String, savePath: String? = null) {
            val intent = Intent(ctx, DownloadFileIntentService::class.java)
                .apply {
                    action = ACTION_DOWNLOAD_FILE
                    putExtra(EXTRA_FILE_URL, url)
                    if (!savePath.isNullOrEmpty()) {
                        putExtra(EXTRA_SAVE_PATH, savePath)
                    }
                }

            enqueueWork(ctx, DownloadFileIntentService::class.java, JOB_ID, intent)
        }

        /**
         * The root Intent travels as a Parcelable extra. It is later handed to
         * StorageManagerCompat.addRoot to reach the user-granted storage location.
         */
        fun downloadFileQ(ctx: Context, url: String, root: Intent, savePath: String? = null) {

            val intent = Intent(ctx, DownloadFileIntentService::class.java)
                .apply {
                    action = ACTION_DOWNLOAD_FILE_Q
                    putExtra(EXTRA_FILE_URL, url)
                    putExtra(EXTRA_ROOT_Q, root)
                    if (!savePath.isNullOrEmpty()) {
                        putExtra(EXTRA_SAVE_PATH, savePath)
                    }
                }

            enqueueWork(ctx, DownloadFileIntentService::class.java, JOB_ID, intent)
        }
    }

    /**
     * This runs on the service's background thread, one queued intent at a time. Actions other
     * than the two defined here are ignored.
     */
    override fun onHandleWork(intent: Intent) {

        when (intent.action) {
            ACTION_DOWNLOAD_FILE -> {
                val url = intent.getStringExtra(EXTRA_FILE_URL)

                // With no URL there is no file name yet, so the error notification shows an empty
                // text.
                if (url.isNullOrEmpty()) {
                    showErrorDownloadNotification()
                    return
                }

                val savePath = intent.getStringExtra(EXTRA_SAVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS
                handleDownloadFile(url, savePath)
            }

            ACTION_DOWNLOAD_FILE_Q -> {
                val url = intent.getStringExtra(EXTRA_FILE_URL)

                if (url.isNullOrEmpty()) {
                    showErrorDownloadNotification()
                    return
                }

                // When the root extra is absent, nothing is downloaded and no notification is
                // posted.
                val rootIntent = intent.getParcelableExtra<Intent>(EXTRA_ROOT_Q)
                val savePath = intent.getStringExtra(EXTRA_SAVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS
                if(rootIntent != null) {
                    handleDownloadFileQ(url, savePath,rootIntent)
                }
            }
        }
    }

    /**
     * The Q path writes through a document tree instead of a File path. In this path savePath is
     * not read.
     */
    private fun handleDownloadFileQ(url: String, savePath: String, rootIntent: Intent) {
        var fileName = "file"

        // The foreground notification starts with empty text. It is rebuilt under the same id once
        // the file name is known.
        startForeground("Scarico il file...", getString(R.string.app_name), "")
        var success = false
        var file : DocumentFile? = null
        var httpConn: HttpURLConnection? = null
        try {
            httpConn = URL(url).openConnection() as HttpURLConnection
            httpConn.requestMethod = "GET"
            // The response code is only logged. For error codes, HttpURLConnection's inputStream
            // throws an IOException (FileNotFoundException for 404), which lands in the outer
            // catches.
            val responseCode = httpConn.responseCode

            Log.d(TAG, "ResponseCode: $responseCode")

            val inputStream = httpConn.inputStream
            val disposition = httpConn.getHeaderField("Content-Disposition")

            when {
                // no filename header: use the last non-empty segment of the url
                disposition == null || !disposition.contains("filename") -> {
                    // With no filename header, the last non-empty URL segment is used and ".php"
                    // is dropped. For example, a URL ending "/view.php/" gives "view.php", which
                    // becomes "view". A query string stays part of the name.
                    fileName = url.split("/").lastOrNull { it.isNotEmpty() } ?: fileName

                    if (fileName.endsWith(".php")) {
                        fileName = fileName.replace(".php", "")
                    }
                }
                else -> {
                    // For example, the header attachment; filename="rain.png" is cut from
                    // "filename=", then the key and quotes are removed, leaving rain.png.
                    val index = disposition.indexOf("filename=")
                    fileName = disposition.substring(index)
                        .replace("filename=", "")
                        .replace("\"", "")
                        .trim()
                    fileName = baseFileName(fileName)
                }
            }
            // Without a Content-Type header, the document is created as image/jpeg.
            var contentType = httpConn.getHeaderField("Content-Type") ?: "image/jpeg"
            startForeground("Scarico il file...", getString(R.string.app_name), fileName)

            val storage = StorageManagerCompat(this)
            // If the root cannot be added or opened, the method returns early. The finally block
            // still disconnects, but no notification is posted.
            val sd_root = storage.addRoot(this,"defroot",rootIntent)
            if(sd_root == null) {
                return
            }

            val document = sd_root.toRootDirectory(this)

            if(document == null) {
                return
            }

            var written = true
            try {

                // FileNotFoundException or OperationFailedException raised while creating or
                // writing the document is caught here. It clears written, so the error
                // notification follows.
                file = DocumentFileCompat.getFile(document, fileName,contentType)

                (contentResolver.openOutputStream(file.uri) ?: return).use { outputStream ->
                    val buffer = ByteArray(1024)
                    // The body is copied in 1 KiB chunks. read returns -1 at the end of the
                    // stream, which ends the loop.
                    var bufferLength: Int = inputStream.read(buffer)

                    while (bufferLength > 0) {
                        outputStream.write(buffer, 0, bufferLength)
                        bufferLength = inputStream.read(buffer)
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                written = false
            } catch (e: OperationFailedException) {
                e.printStackTrace()
                written = false
            }
            // success becomes true only when the whole inner copy finished without the caught
            // exceptions. In that case file has been assigned.
            success = written
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            httpConn?.disconnect()
        }

        if (success) {
            showSuccessDownloadNotification(file!!.uri,fileName)
        } else {
            showErrorDownloadNotification(fileName)
        }
    }

    /**
     * The File path names the download "file" unless Content-Disposition supplies a name. It then
     * avoids overwriting an existing file by adding a counter to the name.
     */
    private fun handleDownloadFile(url: String, savePath: String) {

        startForeground("Scarico il file...", getString(R.string.app_name), "")
        var success = false
        var file : File? = null
        var fileName : String = "file"
        var httpConn: HttpURLConnection? = null
        try {
            httpConn = URL(url).openConnection() as HttpURLConnection
            httpConn.requestMethod = "GET"
            val responseCode = httpConn.responseCode

            Log.d(TAG, "ResponseCode: $responseCode")

                val inputStream = httpConn.inputStream
                val disposition = httpConn.getHeaderField("Content-Disposition")

                when {
                    disposition == null || !disposition.contains("filename") -> {
                        fileName = "file"
                    }
                    else -> {
                        val index = disposition.indexOf("filename=")
                        fileName = disposition.substring(index)
                            .replace("filename=", "")
                            .replace("\"", "")
                            .trim()
                        // baseFileName strips directory parts, so the header cannot steer the
                        // write outside the save directory.
                        fileName = baseFileName(fileName)
                    }
                }

                startForeground("Scarico il file...", getString(R.string.app_name), fileName)

                // savePath is a public directory type such as Environment.DIRECTORY_DOWNLOADS,
                // resolved under external storage.
                var newPath : String = Environment.getExternalStoragePublicDirectory(savePath).toString() + "/" + fileName

                val newName = fileName

                // newName keeps the original name, so suffixes do not stack. For example, if
                // report.pdf exists the next try is "report (1).pdf", then "report (2).pdf". A
                // name without an extension becomes "file (1)". The loop ends at the first path
                // that does not exist.
                var index = 1
                do {
                    file = File(newPath)

                    if(file.exists()) {
                        val extension = newName.substringAfterLast(".", "")
                        fileName = newName.replace(".$extension", "") + " (" + index + ")" + (if (extension.isEmpty()) "" else ".$extension")
                        newPath = Environment.getExternalStoragePublicDirectory(savePath).toString() + "/" + fileName
                        index++
                    }
                } while (file!!.exists())

                // The loop above guarantees this path is new, so FileOutputStream creates the file
                // and never truncates an existing one.
                FileOutputStream(file).use { outputStream ->
                    val buffer = ByteArray(1024)
                    var bufferLength: Int = inputStream.read(buffer)

                    while (bufferLength > 0) {
                        outputStream.write(buffer, 0, bufferLength)
                        bufferLength = inputStream.read(buffer)
                    }
                }
                success = true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            httpConn?.disconnect()
        }

        // On success this path opens the file in a viewer straight away instead of posting the
        // completion notification. If the provider cannot map the file, or no app views it,
        // nothing is shown.
        if (success) {
            // FileProvider turns the file into a content URI under the app's provider authority.
            // It throws IllegalArgumentException when the path is outside the provider's
            // configured roots.
            val uri: Uri? = try {
                FileProvider.getUriForFile(
                    this,
                    "com.wMeteoAgumu_8669351.provider",
                    file!!
                )
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                null
            }

            if(uri != null) {
                val openIntent = Intent(Intent.ACTION_VIEW, uri)
                // NEW_TASK is required because the activity is started from a Service context
                // rather than an Activity.
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the chosen viewer open the content URI.
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(openIntent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }

        } else {
            showErrorDownloadNotification(fileName)
        }
    }

    /**
     * This reduces a header-supplied name to its last path part. For example, "../x/y.jpg" gives
     * "y.jpg", and "C:\\dir\\a.txt" gives "a.txt". An empty result, "." or ".." falls back to
     * "file".
     */
    private fun baseFileName(name: String): String {
        val base = name.substringAfterLast('/').substringAfterLast('\\').trim()
        return if (base.isEmpty() || base == "." || base == "..") "file" else base
    }

    /**
     * This overload converts a File to a content URI, which is null if the provider cannot map it.
     * It then delegates to the Uri overload with the file's own name.
     */
    private fun showSuccessDownloadNotification(file: File) {
        val uri: Uri? = try {
            FileProvider.getUriForFile(
                this,
                "com.wMeteoAgumu_8669351.provider",
                file
            )
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            null
        }

        val fileName = file.name

        showSuccessDownloadNotification(uri, fileName)
    }

    private fun showSuccessDownloadNotification(uri: Uri?, filename: String){
        val openIntent = Intent(Intent.ACTION_VIEW, uri)
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        // Tapping the notification opens the file a single time.
        val openPendingIntent = PendingIntent.getActivity(
            this, 0, openIntent, PendingIntent.FLAG_ONE_SHOT
        )

        val notification: Notification = NotificationCompat.Builder(
            applicationContext, getString(R.string.file_download_notification_channel_id))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Download completato")
            .setContentText(filename)
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setSound(null)
            .build()

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(DOWNLOAD_COMPLETED_NOTIFICATION_ID, notification)
    }

    /**
     * The empty default covers failures that happen before any file name is known.
     */
    private fun showErrorDownloadNotification(filename: String = "") {
        val notification: Notification = NotificationCompat.Builder(
            applicationContext, getString(R.string.file_download_notification_channel_id))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Errore nel download del file")
            .setContentText(filename)
            .setAutoCancel(true)
            .setSound(null)
            .build()

        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(DOWNLOAD_ERROR_NOTIFICATION_ID, notification)
    }

    /**
     * This builds a non-cancelable notification on the download channel and promotes the service
     * to the foreground under DOWNLOAD_NOTIFICATION_ID. Each call replaces the previous text.
     */
    private fun startForeground(notificationTicker: String, notificationTitle: String, notificationText: String) {
        val note =
            NotificationCompat.Builder(applicationContext, getString(R.string.file_download_notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker(notificationTicker)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setAutoCancel(false)
                .setSound(null)
                .build()

        startForeground(DOWNLOAD_NOTIFICATION_ID, note)
    }
}
