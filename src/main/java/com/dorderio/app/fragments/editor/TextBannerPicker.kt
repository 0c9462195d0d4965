/*
 * Lists text banner stickers fetched from the sticker search endpoint, with one row per
 * StandardText style placed in front of them and, when AI writing is enabled outside
 * StickerViewEditorActivity, an AI header row. refresh fetches the data, parseElements turns the
 * JSON into EditorElements, and setItems puts the standard style entries first so that
 * getItemViewType can map the lowest positions to standard text rows. The addOwnElements flag is
 * read from the fragment arguments in onCreate. When it is set, this picker uses a different
 * layout and skips the network refresh and the cache.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.StickerViewEditorActivity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.ElementItem
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.buyAiCredits
import com.dorderio.app.utilities.canUseAi
import com.dorderio.app.utilities.hasFreeAiCredits
import com.dorderio.app.utilities.isAiWritingEnabled
import com.dorderio.app.utilities.isOutOfAiCredits
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.utilities.test.textPicker
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.setTextResource
import com.dorderio.logos.R
import com.google.android.material.button.MaterialButton
import com.dorderio.core.R as CoreR
import kotlin.LazyThreadSafetyMode
import org.json.JSONArray
import org.json.JSONObject

class TextBannerPicker : ElementPicker() {
    companion object {
        private const val STANDARD_TEXT_VIEW = 10
    }

    /**
     * Set from "argAddOwnElements" in onCreate. When true, it selects fragment_static_list, stops
     * onRefresh, getCache and doInitialRefreshFromNetwork from loading anything, and keeps only
     * the standard text rows.
     */
    var addOwnElements = false
    override val screen = Screen.TEXT_BANNER_PICKER

    override val layoutId: Int
        get() = if (addOwnElements) R.layout.fragment_static_list else super.layoutId

    override val headerViewCount: Int
        get() = if (isAiWritingEnabled() && activity !is StickerViewEditorActivity) 1 else 0

    override val hasCategories = false

    override fun refresh(refresh: Boolean) {
        // The query limits results to stickers flagged both active and text. The fetch starts
        // before the base refresh runs.
        fetchElements(refresh, "api/search/stickers", "&where[active]=1&where[isText]=1")

        super.refresh(refresh)
    }

    override fun onRefresh() {
        // Uses the same condition as getCache and doInitialRefreshFromNetwork: addOwnElements must
        // be off, and both permissions must be held. Keep all three in step. Otherwise
        // finishRefresh is called and nothing is fetched.
        if (!addOwnElements && hasPermission("vector_add") && hasPermission("function_use_dorderio_vector")) super.onRefresh()
        else finishRefresh()
    }

    override fun getCache(): List<ElementItem> =
        if (!addOwnElements && hasPermission("vector_add") && hasPermission("function_use_dorderio_vector")) super.getCache() else emptyList()

    /**
     * Relies on setItems prepending the standard entries in enum order. The exhaustive when in
     * StandardTextViewHolder shows there are three values, so indexes 0 to 2 get
     * STANDARD_TEXT_VIEW.
     */
    override fun getItemViewType(i: Int) = if (i < StandardText.values().size) STANDARD_TEXT_VIEW else super.getItemViewType(i)

    // -2 is the header view type
    override fun getItemLayoutId(viewType: Int) =
        if (viewType == STANDARD_TEXT_VIEW) R.layout.item_standard_text
        else if (viewType == -2) R.layout.item_text_banner_picker_header
        else super.getItemLayoutId(viewType)

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ElementItem> =
        if (viewType == STANDARD_TEXT_VIEW) StandardTextViewHolder(v)
        else if (viewType == -2) AiHeaderViewHolder(v)
        else super.createViewHolder(v, viewType)

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        textPicker.textBannerList.set(recyclerView)
    }

    /**
     * Objects without a "url" are dropped. For the rest, a missing id, name, width or height makes
     * getString or getInt throw a JSONException. Example:
     * {"id":"7","name":"Sale","width":300,"height":100,"url":"u"} becomes a sticker element with
     * id "7", size 300x100 and thumbUrl "u".
     */
    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> =
        (0 until jaData.length()).map { jaData.getJSONObject(it) }
            .filter { it.optStringOrNull("url") != null }
            .mapTo(arrayListOf()) {
                EditorElement(it.getString("id"), ElementType.sticker).apply {
                    description = it.getString("name")
                    size = Size(it.getInt("width"), it.getInt("height"))
                    thumbUrl = it.getString("url")
                    // Inside apply, id is the element's own id, so url holds the sticker id. The
                    // image address is kept only in thumbUrl.
                    url = id
                }
            }

    override val doInitialRefreshFromNetwork: Boolean
        get() = !addOwnElements && super.doInitialRefreshFromNetwork && hasPermission("vector_add") && hasPermission("function_use_dorderio_vector")

    override val emptyViewTextId: Int
        get() = if (isSignedIn()) CoreR.string.no_results else R.string.sign_in_to_gain_free_access_to_our_selection_of_customizable_text_banners

    /**
     * Does nothing, so calls from the base class leave the current list in place.
     */
    override fun clearItems() { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addOwnElements = arguments?.getBoolean("argAddOwnElements") ?: false
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        // Rebinds position 0, the header slot, only when a header is shown.
        if (event.command == "cmdNotifyProUnlocked" && headerViewCount > 0)
            notifyItemChanged(0)
    }

    override fun setItems(collection: Collection<ElementItem>?) {
        // A null collection stays null. Otherwise each StandardText value becomes a text element
        // named after the constant, followed by the fetched items.
        super.setItems(collection?.let {
            StandardText.values().map { EditorElement(it.name, ElementType.text) }.plus(it)
        })
    }

    inner class StandardTextViewHolder(v: View) : ViewHolder(v) {
        private val tvText by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<TextView>(R.id.tvText)
        }

        override fun bind(i: Int, item: ElementItem) {
            // Takes the style from the adapter index, so index 1 gives SUBHEADING. This only holds
            // while the standard rows come first.
            val style = StandardText.values()[i]

            tvText.setTextResource(style.textId)
            tvText.textSize = style.textSize

            // Chooses the test tag that matches the style and attaches it to the row view.
            when (style) {
                StandardText.HEADING -> textPicker.button.addHeading
                StandardText.SUBHEADING -> textPicker.button.addSubheading
                StandardText.BODY -> textPicker.button.addBodyText
            }.set(itemView)
        }
    }

    inner class AiHeaderViewHolder(v: View) : HeaderViewHolder(v) {
        private val bTryNow by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<MaterialButton>(R.id.bTryNow)
        }

        init {
            bTryNow.setOnClickListener {
                val source = "text tab"

                // The order of these checks matters. Being out of credits opens the credit
                // purchase before canUseAi is tested. A permitted use is tracked, closes this
                // picker and sends cmdAiTextRequested with the source. Any other case starts the
                // upgrade flow.
                when {
                    isOutOfAiCredits() ->
                        buyAiCredits(this@TextBannerPicker.activity, "AI write from text tab")
                    canUseAi() -> {
                        Analytics.track("Try AI write", mapOf("from" to source))
                        this@TextBannerPicker.close()
                        Event("cmdAiTextRequested", source).send()
                    }
                    else ->
                        this@TextBannerPicker.activity.startUpgradeFlow("AI write from text tab")
                }
            }
        }

        override fun onPositionChanged(i: Int) {
            // Applies when a paid user still has credits or a free user still has free credits.
            // The button icon is removed, and a leading "¡" and a trailing "!" or "！" are
            // stripped, so "¡Go!" becomes "Go". Stripping again changes nothing.
            if (if (hasPaidSubscription()) !isOutOfAiCredits() else hasFreeAiCredits())
                bTryNow.run {
                    icon = null
                    text = text.toString().removePrefix("¡").removeSuffix("!").removeSuffix("！")
                }
        }
    }
}
