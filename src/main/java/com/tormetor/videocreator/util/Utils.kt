/*
 * Shared helpers for files, drawables, image URLs, sharing, toasts and script selection. In the
 * share flow, launchShareVideo runs shareVideo in the fragment's lifecycle scope. shareVideo
 * checks the file with isFileReadable off the main thread, wraps it in a FileProvider URI and
 * opens a chooser. On failure it falls back to showShareError, which reuses the custom toast built
 * by showToast. The remaining functions are standalone string, list and bitmap transforms.
 */
package com.tormetor.videocreator.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dorderio.core.base.appContext
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.logException
import com.dorderio.core.util.ToastUtils
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.view.TextView
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.Script

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import geometry.Size

/**
 * Returns true only when the file exists and can be read. The onError callback runs on every other
 * outcome and never for a readable file.
 */
fun String.isFileReadable(onError: (() -> Unit)? = null): Boolean {
    val file = File(this)
    return if (file.exists() && file.canRead()) {
        true
    } else {
        onError?.invoke()
        false
    }
}

/**
 * True when the file exists and holds something.
 */
fun fileExistsAndNotEmpty(path: String): Boolean = File(path).length() > 0

fun createSolidDrawable(
    context: Context?,
    size: Size,
    color: Int? = null
): BitmapDrawable? {
    // A zero or negative side would make Bitmap.createBitmap throw, so null is returned before any
    // allocation.
    if (size.width <= 0 || size.height <= 0) return null
    return try {
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        // Without a color the bitmap stays fully transparent, because a new ARGB_8888 bitmap
        // starts with every pixel at zero.
        if (color != null) {
            val canvas = android.graphics.Canvas(bitmap)
            canvas.drawColor(color)
        }
        val resources = context?.resources ?: appContext.resources
        BitmapDrawable(resources, bitmap)
    } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure,
        // such as running out of memory, is logged and yields null.
        if (e is CancellationException) throw e
        logException(e)
        null
    }
}

fun String.fillUserAndCompany(userName: String, companyName: String): String =
    replace("%USER%", userName).replace("%COMPANY%", companyName)

/**
 * Only the first segment that matches, in this order, is swapped, and every occurrence of it is
 * replaced. desiredSize must carry its own slashes: for example "/web/" turns ".../original/a.png"
 * into ".../web/a.png". A string that already contains desiredSize comes back unchanged.
 */
fun String.replaceImageSize(desiredSize: String): String {
    if (contains(desiredSize)) return this
    return when {
        contains("/original/") -> replace("/original/", desiredSize)
        contains("/largeweb/") -> replace("/largeweb/", desiredSize)
        contains("/web/") -> replace("/web/", desiredSize)
        contains("/tab/") -> replace("/tab/", desiredSize)
        contains("/mobile/") -> replace("/mobile/", desiredSize)
        contains("/thumb/") -> replace("/thumb/", desiredSize)
        contains("/bigthumb/") -> replace("/bigthumb/", desiredSize)
        contains("/smallthumb/") -> replace("/smallthumb/", desiredSize)
        contains("/smallweb/") -> replace("/smallweb/", desiredSize)
        contains("/smalltab/") -> replace("/smalltab/", desiredSize)
        contains("/smallmobile/") -> replace("/smallmobile/", desiredSize)
        // Repository URLs carry no size segment, so it is inserted right after the domain
        contains(".com/repository/") -> replace(".com/repository/", ".com${desiredSize}repository/")
        else -> this
    }
}

private suspend fun Context.shareVideo(path: String?) {
    if (path == null) {
        showShareError(this)
        return
    }

    val videoFile = File(path)


    // The file check runs on the IO dispatcher. If it fails, the error toast is shown back on the
    // caller's thread.
    val isReadable = withContext(backgroundDispatcher){
        path.isFileReadable()
    }
    if (!isReadable) return showShareError(this)

    // The authority is packageName plus ".files", which must match a declared FileProvider,
    // or getUriForFile throws.
    val videoUri = FileProvider.getUriForFile(
        this, "${packageName}.files", videoFile
    )

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, videoUri)
        // Lets the receiving app read the content URI without holding storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    val chooserIntent = Intent.createChooser(shareIntent, "Share Video")

    // When no activity can handle the send intent, the function ends silently with no chooser and
    // no toast.
    val canHandle = withContext(defaultDispatcher()){
        shareIntent.resolveActivity(packageManager) != null
    }
    if (canHandle){
        startActivity(chooserIntent)
    }
}

private fun showShareError(context: Context) {
    context.showToast(
        getStringResource(R.string.we_re_sorry_something_didnt_work_as_expected_etc), false
    )
}

/**
 * Returns the Job so callers can cancel it. If the fragment has no activity, shareVideo is never
 * called and nothing is shown.
 */
fun Fragment.launchShareVideo(path: String?): Job {
    return lifecycleScope.launch {
        activity?.shareVideo(path)
    }
}

fun Context.showToast(
    msg: String,
    success: Boolean = false,
    duration: Int? = null
) {

    val layoutId = R.layout.toast_custom

    @SuppressLint("InflateParams") val layout: View =
        LayoutInflater.from(this).inflate(layoutId, null)

    layout.findViewById<TextView>(R.id.tvMsg).text = msg
    layout.findViewById<ImageView>(R.id.ivIcon).setImageResource(
        if (success) {
            R.drawable.ic_check_circle
        } else {
            R.drawable.ic_info_circle
        }
    )

    // Placed at the top with zero horizontal and 100 vertical offset. A null duration is passed to
    // ToastUtils unchanged.
    ToastUtils.showCustomToast(this, msg, layout, Gravity.TOP, 0, 100, duration)
}

fun Fragment.showFragmentToast(msg: String, success: Boolean = false, duration: Int? = null) {
    activity?.showToast(msg, success, duration)
}

/**
 * Returns a new copy of the input script list with [Script.isSelected] set to `true` for the item
 * whose id matches [id] and `false` for every other item. A null [id] clears any
 * selection.
 */
fun List<Script>.markSelectedScript(id: Long?): List<Script> =
    map { it.copy(isSelected = id != null && it.id == id) }
