/*
 * Shows the device's gallery images in the shared media-picker list, supplying the screen,
 * messages and image-read permission that DeviceMediaPicker uses. A click picks the item at once
 * if its EXIF data was already read. Otherwise a progress indicator shows while a background
 * coroutine copies orientation, flips, size and date into the Media object, then picking resumes
 * on the UI thread.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.editor.getGalleryImages
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.StoragePermissions
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.onUiThread
import com.dorderio.logos.R
import java.io.File
import java.net.URL

class DevicePhotoPicker : DeviceMediaPicker() {

    override val screen = Screen.DEVICE_PHOTO_PICKER
    override val emptyMessageRes = R.string.you_dont_seem_to_have_any_photos_on_your_device
    override val limitedAccessTitleRes = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
    override fun getPermission() = StoragePermissions.Read.IMAGES

    /**
     * The flag passed to getGalleryImages is true for the LIBRARY_LOGO or LIBRARY_ICON flows, or
     * when useElementPicker is set.
     */
    override fun Activity.loadMedia(): List<Media>? = getGalleryImages(this, mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO || mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON || useElementPicker)
    /**
     * One extra list slot is reserved only while no search text is entered and canShowHeader()
     * allows a header.
     */
    override val extraItemCount get() = super.extraItemCount + if (searchText.isEmpty() && canShowHeader()) 1 else 0

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (useElementPicker)
            elementPicker.imageList.gallery.set(recyclerView)
        else
            imagePicker.imageList.gallery.set(recyclerView)
    }

    override fun onItemClick(v: View, position: Int) {
        val media = items[position]

        if (media.checkedExif) {
            pickMedia(media, v, position)
        } else {
            showProgress()
            // Read the image's EXIF data once in the background before picking it
            launchInScope(scope = lifecycleScope, dispatcher = backgroundDispatcher) {
                // A "file:" URL is turned into a File through its URI; any other value is used as
                // a plain path, so fileUrl must be non-null here.
                val f = if (media.fileUrl?.startsWith("file:") == true)
                    File(URL(media.fileUrl).toURI())
                else
                    File(media.fileUrl!!)
                ImageProvider.readImageInfo(f)?.let { exifInfo ->
                    media.flippedHorizontally = exifInfo.flippedHorizontally
                    media.flippedVertically = exifInfo.flippedVertically
                    // Non-positive EXIF values keep the current ones: width 4000 and height 0
                    // update only the width, yet originalSize is still copied.
                    if (exifInfo.orientation > 0) media.orientation = exifInfo.orientation
                    if (exifInfo.width > 0) media.size.width = exifInfo.width.toFloat()
                    if (exifInfo.height > 0) media.size.height = exifInfo.height.toFloat()
                    if (exifInfo.width > 0 || exifInfo.height > 0) media.originalSize = media.size.copy()
                    if (exifInfo.date > 0) media.epochDate = exifInfo.date
                }
                // Set even when readImageInfo returns null, so later clicks on this item skip the
                // background read.
                media.checkedExif = true

                onUiThread {
                    hideProgress()
                    pickMedia(media, v, position)
                }
            }
        }
    }
}
