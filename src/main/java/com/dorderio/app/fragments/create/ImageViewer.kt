package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.getObject
import com.dorderio.logos.R
import com.squareup.picasso.Picasso
import de.greenrobot.event.EventBus
import kotlinx.coroutines.launch

/**
 * Shows an image full size: the media in "item" (or the one being licensed, "argLicenseable") at
 * "argUrlString" or its own url, with "argPreviewUrl" shown until the image is in. The sizes are
 * loaded first when none are; a licence of the item (cmdOnLicensed with its licence id) shows the
 * licensed image.
 */
class ImageViewer : DialogScreenFragment() {
    val thumbSize: Int get() = resources.displayMetrics.widthPixels

    private val imageView: ImageView? get() = view?.findViewById(R.id.ivImage)

    fun sizeRepository() = Dorderio.sizeRepository

    override fun getLayoutId() = R.layout.dialog_image_viewer

    override fun getName() = "Image viewer"

    override fun onCreateView(savedInstanceState: Bundle?) {
        val item: EditableMedia = arguments?.getObject<Media>("item") ?: arguments?.getObject<EditableMedia>("argLicenseable") ?: return
        val previewUrl = arguments?.getString("argPreviewUrl")
        previewUrl?.let { Picasso.get().load(it).into(imageView) }
        val view = requireView()
        view.findViewById<View>(R.id.bClose).setOnClickListener { dismiss() }
        lifecycleScope.launch {
            loadWithSizeCheck(item, arguments?.getString("argUrlString") ?: item.url ?: previewUrl, arguments?.getBoolean("argBackRemoverFlow") == true, view)
        }
    }

    /**
     * Shows the item's image at the url.
     */
    suspend fun loadItem(item: EditableMedia, url: String?, backRemoverFlow: Boolean) {
        val target = imageView ?: return
        target.contentDescription = item.licenseId
        if (url != null) Picasso.get().load(url).noPlaceholder().into(target)
    }

    /**
     * As loadItem, once the sizes are in: the image is read afresh rather than from memory.
     */
    suspend fun reloadItem(item: EditableMedia, url: String?, backRemoverFlow: Boolean) {
        url?.let { Picasso.get().invalidate(it) }
        loadItem(item, url, backRemoverFlow)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdOnLicensed") event.text?.let { lifecycleScope.launch { loadItemForLicense(it) } }
    }
}
