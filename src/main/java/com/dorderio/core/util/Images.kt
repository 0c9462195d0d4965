package com.dorderio.core.util

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A Picasso request for the address; a null address loads nothing (the placeholder stays).
 */
fun picassoRequest(url: String?): RequestCreator = Picasso.get().load(url)

/**
 * Shows the drawable while loading when there is one; fade says whether the loaded image fades in over it.
 */
fun RequestCreator.placeholderFrom(drawable: Drawable?, fade: Boolean): RequestCreator {
    if (drawable != null) placeholder(drawable)
    return if (fade) this else noFade()
}

/**
 * Loads into the view and reports whether it succeeded, as long as the fragment is still alive.
 */
fun RequestCreator.into(target: ImageView, fragment: Fragment, onResult: (success: Boolean) -> Unit) {
    into(target, object : Callback {
        override fun onSuccess() {
            if (fragment.isAlive) onResult(true)
        }

        override fun onError(e: Exception) {
            if (fragment.isAlive) onResult(false)
        }
    })
}

/**
 * A Picasso request for the file's image, kept out of the memory cache: the bitmap is the caller's
 * to recycle.
 */
fun File.load(): RequestCreator = Picasso.get().load(this).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)

/**
 * The targets of loads under way (Picasso holds its targets weakly).
 */
private val loadingTargets = mutableSetOf<Target>()

/**
 * Loads the bitmap and hands a copy of it, which is the caller's to recycle, to onLoaded with the
 * fragment; null when it could not be loaded.
 */
fun <F : Fragment> RequestCreator.into(fragment: F, onLoaded: (fragment: F, bitmap: Bitmap?) -> Unit) {
    val target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            loadingTargets.remove(this)
            onLoaded(fragment, bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            loadingTargets.remove(this)
            onLoaded(fragment, null)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }
    loadingTargets.add(target)
    into(target)
}

/**
 * As [into], handing back the fragment and whether the load was invalidated (failed).
 */
fun <F : Fragment> RequestCreator.loadInto(target: ImageView, fragment: F, onLoaded: (fragment: F, invalidated: Boolean) -> Unit) =
    into(target, fragment) { success -> onLoaded(fragment, !success) }

object ImageProvider {
    /**
     * What an image file's EXIF says: its flips, rotation in degrees, size in pixels as shown upright (a quarter
     * turn swaps the stored width and height) and the time it was taken (ms
     * since the epoch); 0 where the file does not say.
     */
    class ImageInfo(
        val flippedHorizontally: Boolean,
        val flippedVertically: Boolean,
        val orientation: Int,
        val width: Int,
        val height: Int,
        val date: Long
    )

    /**
     * The EXIF information of the file; null when it cannot be read.
     */
    fun readImageInfo(file: File): ImageInfo? = try {
        val exif = ExifInterface(file)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val taken = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        ImageInfo(
            flippedHorizontally = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                orientation == ExifInterface.ORIENTATION_TRANSVERSE,
            flippedVertically = orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL,
            orientation = exif.rotationDegrees,
            width = exif.getAttributeInt(if (exif.rotationDegrees % 180 == 0) ExifInterface.TAG_IMAGE_WIDTH else ExifInterface.TAG_IMAGE_LENGTH, 0),
            height = exif.getAttributeInt(if (exif.rotationDegrees % 180 == 0) ExifInterface.TAG_IMAGE_LENGTH else ExifInterface.TAG_IMAGE_WIDTH, 0),
            date = taken?.let { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it)?.time } ?: 0L
        )
    } catch (e: Exception) {
        logException(Log.WARN, e)
        null
    }

    /**
     * A picked image in the app's files: its size as shown upright, rotation in degrees, flips and
     * when it was taken (else when the file was written).
     */
    class Image(
        val id: String,
        val uri: Uri,
        val width: Int,
        val height: Int,
        val orientation: Int,
        val flippedHorizontally: Boolean,
        val flippedVertically: Boolean,
        val epochDate: Long
    )

    /**
     * The gallery's images; own elements may be any image (SVG among them), the rest bitmaps.
     */
    fun pickFromGalleryIntent(@StringRes title: Int, anyImage: Boolean = false): Intent =
        chooserIntent(getContentIntent("image/*").apply {
            if (!anyImage) putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/png", "image/jpeg", "image/webp", "image/gif", "image/bmp"))
        }, title)

    fun takePhotoIntent(@StringRes title: Int): Intent = chooserIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), title)

    fun pickFromAppIntent(packageName: String?): Intent = pickFromAppIntent("image/*", packageName)

    /**
     * The image picked or taken, copied into the app's files; null when it is no image a bitmap
     * can be made of.
     */
    fun handleResult(data: Intent?, activity: FragmentActivity, @StringRes progressMessage: Int, callback: (Image?) -> Unit) =
        activity.handleMediaResult(data, progressMessage, false, ::readImage, callback)

    private fun readImage(id: String, file: File): Image? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val info = readImageInfo(file)
        val turned = (info?.orientation ?: 0) % 180 != 0
        return Image(id, Uri.fromFile(file),
            info?.width?.takeIf { it > 0 } ?: if (turned) bounds.outHeight else bounds.outWidth,
            info?.height?.takeIf { it > 0 } ?: if (turned) bounds.outWidth else bounds.outHeight,
            info?.orientation ?: 0, info?.flippedHorizontally == true, info?.flippedVertically == true,
            info?.date?.takeIf { it > 0 } ?: file.lastModified())
    }
}
