/*
 * A started service that downloads one file per start command and hands it to a viewer app.
 * onStartCommand reads the URL and file name from the intent, then fetches the file on a
 * background thread. The file is written into the app's external downloads folder, and open shares
 * it through a FileProvider with an ACTION_VIEW intent. Each start stops itself by its own start
 * id when its download ends, whether it succeeded or failed.
 */
package com.dorderio.app.network

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.dorderio.core.util.logException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import kotlin.concurrent.thread

/**
 * Downloads a file (EXTRA_URL) into the app's downloads folder under its name (EXTRA_NAME), opens
 * it in an app that views it, then stops.
 */
class DownloadAndOpenFileService : Service() {
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_NAME = "name"

        fun createIntent(context: Context, url: String, name: String?): Intent =
            Intent(context, DownloadAndOpenFileService::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_NAME, name)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Hands the file to an app that views its type, through the app's FileProvider.
     */
    private fun open(file: File) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths; that exception is caught and logged by the download thread.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // NEW_TASK is needed because a Service is not an activity context, and the read grant lets
        // the viewer open the content URI.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a URL there is nothing to do, so this start is stopped at once.
        val url = intent?.getStringExtra(EXTRA_URL) ?: return START_NOT_STICKY.also { stopSelf(startId) }
        // A missing or empty name falls back to the URL's last path segment, so ".../files/a.pdf"
        // is saved as "a.pdf".
        val name = intent.getStringExtra(EXTRA_NAME)?.ifEmpty { null } ?: url.substringAfterLast('/')
        // onStartCommand runs on the main thread, so the blocking download runs on a new thread.
        thread {
            try {
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    // A non-2xx response or a missing body writes and opens nothing.
                    if (response.isSuccessful && body != null) {
                        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
                        // A file of the same name is overwritten.
                        file.outputStream().use { body.byteStream().copyTo(it) }
                        open(file)
                    }
                }
            } catch (e: Exception) {
                logException(e)
            }
            // Stopping by startId stops the service only when this is its latest start, so a newer
            // download that is still running keeps it alive.
            stopSelf(startId)
        }
        // The service is not restarted if the system kills it mid-download.
        return START_NOT_STICKY
    }
}
