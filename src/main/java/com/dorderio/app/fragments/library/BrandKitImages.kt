package com.dorderio.app.fragments.library

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Media
import com.dorderio.app.model.folderCacheKey
import com.dorderio.app.utilities.addMediaToDesign
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.recycler.PositionedHolder
import com.dorderio.logos.R
import org.json.JSONObject

/**
 * The brand kit's images (Screen.BRAND_KIT_IMAGES), and the base of its logos and icons: tiles with
 * the image and its name, after a row of the kit's folders at the root. The add tile picks media
 * in the screen's flow, which are added to the kit once uploaded.
 */
open class BrandKitImages : BrandKitElements<BrandKitImage>() {
    override val screen: Screen get() = Screen.BRAND_KIT_IMAGES

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.IMAGE

    /**
     * The flow in which the add tile picks media.
     */
    open val flow: MediaPickingFlow get() = MediaPickingFlow.EDITOR_IMAGE

    override val uploadFlows: List<MediaPickingFlow> get() = listOf(flow)

    /**
     * The folders row, at the root of the kit while no search runs.
     */
    override val headerViewCount: Int get() = if (currentFolderId <= 0L && folders == null && searchText.isEmpty()) 1 else 0

    override fun parseItem(joItem: JSONObject): BrandKitImage = BrandKitImage(joItem)

    override fun placeholder(type: String): BrandKitImage = BrandKitImage(JSONObject().put("type", type))

    override fun copyOf(item: BrandKitImage): BrandKitImage = item.clone() as BrandKitImage

    @Suppress("UNCHECKED_CAST")
    override fun getCache(folderId: Long): MutableList<BrandKitImage>? =
        Cache.folderContents()[folderCacheKey(brandKitContext, assetType, folderId)] as MutableList<BrandKitImage>?

    @Suppress("UNCHECKED_CAST")
    override fun setCache(folderId: Long, value: MutableList<BrandKitImage>?) {
        val key = folderCacheKey(brandKitContext, assetType, folderId)
        if (value == null) Cache.folderContents().remove(key) else Cache.folderContents()[key] = value as MutableList<Any>
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (assertBrandKitUnlocked())
            startActivity(
                Intent(requireContext(), MediaPickerActivity::class.java)
                    .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, "com.dorderio.app.fragments.create.MediaSourcePicker")
                    .putExtra("argMediaPickingFlow", flow.name)
                    .putExtra("argBrandKitContext", brandKitContext.ordinal)
                    .putExtra("argAddType", type)
            )
    }

    /**
     * The uploaded media joins the kit as a new item of the screen's type.
     */
    override fun onMediaUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {
        BrandKitImage(assetType).add {
            it.name = photo.assetName.orEmpty()
            it.url = photo.url.orEmpty()
            it.thumbUrl = photo.thumbUrl?.ifEmpty { null } ?: it.url
            it.size = photo.size
        }
    }

    override fun BrandKitImage.offerBackgroundRemoval(): Boolean = true

    /**
     * The item's media goes into a new design, with its background removed.
     */
    override fun removeBackground(item: BrandKitImage) {
        addMediaToDesign(designRepository, sizeRepository, item.toMedia(), removeBackground = true)
    }

    override fun BrandKitImage.offerCreatingDesign(): Boolean = true

    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        0 -> R.layout.item_brand_kit_element
        VIEW_TYPE_ADD, VIEW_TYPE_ADD_EXTRA -> R.layout.item_brand_kit_add
        else -> super.getItemLayoutId(viewType)
    }

    override fun createViewHolder(v: View, viewType: Int): PositionedHolder<BrandKitImage> =
        if (viewType == 0) ImageViewHolder(v) else super.createViewHolder(v, viewType)

    inner class ImageViewHolder(v: View) : NamedElementViewHolder(v) {
        private val ivImage: ImageView = v.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: BrandKitImage) {
            super.bind(position, item)
            loadImage(item.thumbUrl.ifEmpty { item.url }.ifEmpty { null }, ivImage)
        }
    }
}

/**
 * The brand kit's logos (Screen.BRAND_KIT_LOGOS), the kit itself: its search filters the cached
 * logos by the words of the query.
 */
class BrandKit : BrandKitImages() {
    override val screen: Screen get() = Screen.BRAND_KIT_LOGOS

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.LOGO

    override val flow: MediaPickingFlow get() = MediaPickingFlow.LIBRARY_LOGO

    override fun getCache(): List<BrandKitImage> {
        val words = searchText.lowercase().split(' ').filter { it.isNotEmpty() }
        return super.getCache().filter { item -> words.all { it in item.name.lowercase() } }
    }
}

/**
 * The brand kit's icons (Screen.BRAND_KIT_ICONS).
 */
class BrandKitIcons : BrandKitImages() {
    override val screen: Screen get() = Screen.BRAND_KIT_ICONS

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.ICON

    override val flow: MediaPickingFlow get() = MediaPickingFlow.LIBRARY_ICON
}
