/*
 * Turns a file fetched for a MediaSourcePicker into a selected SVG asset media item. invoke
 * forwards to an extension on the picker, so isViewAlive, postMediaSelected, fetchSvgMedia and
 * toast all act on that picker. Non-gallery files and gallery files ending in .svg are posted at
 * once; other gallery files are parsed in the background, and the result is handled on the UI
 * thread.
 */
package com.dorderio.app.fragments.create

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.validSvgOrNull
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.isViewAlive
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.toast
import com.dorderio.core.util.onUiThread
import com.dorderio.logos.R
import com.pixplicity.sharp.Sharp
import java.io.File

internal class MediaSourcePickerFetchSvg2(private val fromGalleryPicker: Boolean) : (MediaSourcePicker, File?, String?) -> Unit {

    override fun invoke(picker: MediaSourcePicker, f: File?, uri: String?) = picker.onFileFetched(f, uri)

    fun MediaSourcePicker.onFileFetched(f: File?, uri: String?) {
                        // The extension check ignores case, so photo.SVG passes; when
                        // fromGalleryPicker is false, any non-null file is accepted without a
                        // check.
                        if (f != null && (!fromGalleryPicker || f.extension.equals("svg", true))) {
                            // Nothing is posted once the view is no longer alive.
                            if (isViewAlive()) {
                                postMediaSelected(Media(Media.typeAsset).apply {
                                    selected = true
                                    confirmedExtension = "svg"
                                    assetId = f.name
                                    epochDate = f.lastModified()
                                    mediaId = f.path
                                    fileUrl = f.path
                                })
                            }
                        }
                        else if (f != null && fromGalleryPicker) {
                            // Gallery picks without an .svg extension are checked for SVG content in the background
                            launchInScope(scope = lifecycleScope, dispatcher = backgroundDispatcher) {
                                // The parsed image only picks the branch; fetchSvgMedia receives
                                // the file, not the image.
                                val image = Sharp.loadFile(f).validSvgOrNull

                                if (image != null) {
                                    onUiThread {
                                        fetchSvgMedia(f)
                                    }
                                } else {
                                    onUiThread {
                                        reportSvgError()
                                    }
                                }
                            }
                        }
                        else if (isViewAlive()) {
                            // Reached only when the file is null.
                            toast(R.string.the_selected_file_seems_to_be_missing)
                        }

                     }
}
