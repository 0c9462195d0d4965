package com.dorderio.app.fragments.library

import android.view.View
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.folderCacheKey
import com.dorderio.core.base.recycler.PositionedHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.requestKey
import com.dorderio.core.util.showEditTextDialogForFragmentRes
import com.dorderio.logos.R
import org.json.JSONObject

/**
 * The row of the kit's folders (Screen.BRAND_KIT_FOLDERS) that an asset screen shows above its
 * items: the folders of its content type ("index", a BrandKitAssetType ordinal). A tap opens the
 * folder in the asset screen; the add tile asks for a new folder's name; an item of the asset
 * screen dragged onto a folder tile moves into that folder.
 */
class BrandKitFolders : BrandKitElements<BrandKitFolder>(), FolderDragListener {
    override var lastDropView: View? = null

    override val recycler: Recycler<*> get() = this

    override val screen: Screen get() = Screen.BRAND_KIT_FOLDERS

    override val assetType: BrandKitAssetType get() = BrandKitAssetType.FOLDER

    /**
     * The type of the items the folders hold.
     */
    val contentType: BrandKitAssetType get() = BrandKitAssetType.entries[arguments?.getInt("index") ?: 0]

    override val headerViewCount: Int get() = 0

    override fun isSearchEnabled(): Boolean = false

    /**
     * Only the folders of the content type.
     */
    override fun parseItem(joItem: JSONObject): BrandKitFolder? =
        BrandKitFolder(joItem).takeIf { it.assetType.equals(contentType.name, true) }

    override fun placeholder(type: String): BrandKitFolder = BrandKitFolder(JSONObject().put("type", type))

    override fun copyOf(item: BrandKitFolder): BrandKitFolder = item.clone() as BrandKitFolder

    @Suppress("UNCHECKED_CAST")
    override fun getCache(folderId: Long): MutableList<BrandKitFolder>? =
        Cache.folderContents()[folderCacheKey(brandKitContext, contentType, folderId) + "_folders"] as MutableList<BrandKitFolder>?

    @Suppress("UNCHECKED_CAST")
    override fun setCache(folderId: Long, value: MutableList<BrandKitFolder>?) {
        val key = folderCacheKey(brandKitContext, contentType, folderId) + "_folders"
        if (value == null) Cache.folderContents().remove(key) else Cache.folderContents()[key] = value as MutableList<Any>
    }

    override fun dataKey(): String = "${super.dataKey()}_${contentType.name}"

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (assertBrandKitUnlocked())
            showEditTextDialogForFragmentRes(hint = R.string.folder_name, title = R.string.folder_name, initialText = "") { name ->
                if (name.isNotEmpty())
                    BrandKitFolder().add(with = BrandKitFolderConfigurer(name, this))
                null
            }
    }

    /**
     * The asset screen of the content type opens the folder.
     */
    override fun onElementSelected(item: BrandKitFolder) {
        Event("cmdBrandKitElementSelected", requestKey(), data = item, extra = contentType, number = brandKitContext.ordinal).send()
    }

    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        0 -> R.layout.item_brand_kit_element
        VIEW_TYPE_ADD, VIEW_TYPE_ADD_EXTRA -> R.layout.item_brand_kit_add
        else -> super.getItemLayoutId(viewType)
    }

    override fun createViewHolder(v: View, viewType: Int): PositionedHolder<BrandKitFolder> =
        if (viewType == 0) FolderTileViewHolder(v) else super.createViewHolder(v, viewType)

    inner class FolderTileViewHolder(v: View) : NamedElementViewHolder(v, false), FolderDragListener.DropTarget {
        override val parent: BrandKitFolder? get() = validPosition()?.let { items[it] }

        init {
            v.findViewById<ImageView>(R.id.ivImage).setImageResource(R.drawable.ic_folder_24dp)
        }
    }
}
