package com.dorderio.core.util

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.annotation.StringRes
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.core.base.appContext
import com.dorderio.core.base.recycler.Recycler
import java.io.File
import java.util.concurrent.CancellationException

/*
 * The media other apps hand back (a gallery, a camera, a cloud app): copied into the app's files and
 * read there, in the background.
 */

/**
 * A chooser for the intent under the title.
 */
fun chooserIntent(intent: Intent, @StringRes title: Int): Intent = Intent.createChooser(intent, appContext.getString(title))

/**
 * The intent that opens the app of the package (or any app, when null) to pick a file of the MIME type.
 */
fun pickFromAppIntent(mimeType: String, packageName: String?): Intent = getContentIntent(mimeType).setPackage(packageName)

/**
 * Copies what the uri holds into the file; false when it cannot be read.
 */
fun copyUri(uri: Uri, file: File): Boolean = try {
    appContext.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    true
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    logException(e)
    false
}

/**
 * Copies the result of another app (its data uri, or the photo a camera put in its extras) into a
 * new file of the app, reads it with read in the background while the progress message shows, and
 * hands the result to the callback (null when nothing could be read). With localOnly, links to
 * online files are refused.
 */
fun <T> FragmentActivity.handleMediaResult(data: Intent?, @StringRes progressMessage: Int, localOnly: Boolean, read: (id: String, file: File) -> T?, callback: (T?) -> Unit) {
    val uri = data?.data
    val photo = data?.extras?.let { BundleCompat.getParcelable(it, "data", Bitmap::class.java) }
    if (uri == null && photo == null || localOnly && uri?.scheme?.startsWith("http") == true) {
        callback(null)
        return
    }
    val progress: Dialog? = showProgressDialog(getString(progressMessage))
    launchInScope(lifecycleScope, backgroundDispatcher) {
        val id = uri?.lastPathSegment ?: System.currentTimeMillis().toString()
        val file = File(File(filesDir, "picked").apply { mkdirs() }, "${System.currentTimeMillis()}_${id.substringAfterLast('/')}")
        val copied = if (uri != null) copyUri(uri, file) else try {
            file.outputStream().use { photo!!.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        } catch (e: Exception) {
            logException(e)
            false
        }
        val item = if (copied) read(id, file) else null
        onUiThread {
            progress?.dismissDialog()
            callback(item)
        }
    }
}

/**
 * Copies the file the intent points at (its data uri) into file in the background, showing the
 * message progressMessage gives for the file's name, and hands the copy to success (null when it
 * could not be read); the screen's progress is hidden first when hideProgressWhenDone.
 */
fun Fragment.fetchFile(data: Intent, file: File, hideProgressWhenDone: Boolean, progressMessage: (name: String) -> Int, success: (File?) -> Unit) {
    val uri = data.data
    (this as? Recycler<*>)?.showProgress(progressMessage(uri?.lastPathSegment.orEmpty()))
    launchInScope(lifecycleScope, backgroundDispatcher) {
        val fetched = file.takeIf { uri != null && copyUri(uri, it) }
        onUiThread {
            if (hideProgressWhenDone)
                (this@fetchFile as? Recycler<*>)?.hideProgress()
            success(fetched)
        }
    }
}

/**
 * The name analytics events give the constant.
 */
val Enum<*>.logName: String get() = name.lowercase()

/**
 * Where the app's audio files come from: the device's audio pickers and other apps.
 */
object AudioProvider {
    fun pickFromGalleryIntent(@StringRes title: Int): Intent = chooserIntent(getContentIntent("audio/*"), title)

    fun pickFromAppIntent(packageName: String?): Intent = pickFromAppIntent("audio/*", packageName)

    /**
     * The audio file picked, copied into the app's files; null when it could not be read.
     */
    fun handleResult(data: Intent?, activity: FragmentActivity, @StringRes progressMessage: Int, localOnly: Boolean, callback: (VideoProvider.Item?) -> Unit) =
        activity.handleMediaResult(data, progressMessage, localOnly, VideoProvider::readItem, callback)
}

