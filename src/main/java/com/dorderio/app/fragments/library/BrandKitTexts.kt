package com.dorderio.app.fragments.library

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.FontChoice
import com.dorderio.app.model.TextSettings
import com.dorderio.app.model.textsCache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.canUseAi
import com.dorderio.app.utilities.toHexColor
import com.dorderio.app.utilities.isOutOfAiCredits
import com.dorderio.app.utilities.hasFreeAiCredits
import com.dorderio.app.utilities.isEnterpriseUser
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.utilities.buyAiCredits
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.core.base.recycler.PositionedHolder
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.showEditTextDialogForFragmentRes
import com.dorderio.core.util.withArgs
import com.dorderio.core.view.MenuPopup
import com.dorderio.logos.R
import com.google.android.material.button.MaterialButton
import org.json.JSONObject
import kotlin.math.max

class BrandKitTexts : BrandKitElementsWithPlaceholders<BrandKitText>() {

    override val screen: Screen = Screen.BRAND_KIT_TEXTS
    override val assetType: BrandKitAssetType get() = BrandKitAssetType.TEXT
    /**
     * One column per 240 px of screen width, never fewer than one; for example, 1080 px gives 4
     * columns and 200 px gives 1.
     */
    override val spanCount get() = max(1, displaySize.x / 240)
    /**
     * The add tile takes one slot ahead of the items only when the list is manageable, unfiltered,
     * has no active search query and content may be added.
     */
    override fun addButtonCount() = if (editable && !showsFoldersOnly() && (!isSearchEnabled() || searchText.isEmpty()) && hasBrandKitAccess()) 1 else 0
    override val headerViewCount get() = if (supportsPlaceholders()) 1 else 0
    /**
     * Placeholders and the AI header show only for non-enterprise non-subscribers at the library
     * root, outside private or shared libraries and selection mode.
     */
    override fun supportsPlaceholders() = !isEnterpriseUser() && !hasPaidSubscription() && !brandKitContext.isPrivateLibrary() && !brandKitContext.isSharedLibrary() && currentFolderId <= 0L
    override fun getCache(folderId: Long): MutableList<BrandKitText>? = brandKitContext.textsCache()[folderId]
    /**
     * A null list is ignored, so the cache keeps its previous entry for that folder.
     */
    override fun setCache(folderId: Long, value: MutableList<BrandKitText>?) {
        if (value != null)
            brandKitContext.textsCache()[folderId] = value
    }

    override fun placeholder(type: String) =
        BrandKitText(type)

    override fun copyOf(item: BrandKitText) = item.clone()

    override fun parseItem(joItem: JSONObject) = BrandKitText(joItem)

    override fun getItemLayoutId(viewType: Int): Int {
        return when (viewType) {
            0 -> if (editable && brandKitContext.isCompany) R.layout.item_brand_kit_text_edit else R.layout.item_brand_kit_text
            1 -> R.layout.item_brand_kit_text_add
            -2 -> R.layout.item_text_banner_picker_header
            else -> super.getItemLayoutId(viewType)
        }
    }

    override fun createViewHolder(v: View, viewType: Int): PositionedHolder<BrandKitText> {
        return when (viewType) {
            0 -> ViewHolder(v)
            VIEW_TYPE_ADD -> EmptyViewHolder(v)
            -2 -> AiHeaderViewHolder(v)
            else -> super.createViewHolder(v, viewType)
        }
    }

    override fun onEventMainThread(event: Event) {
        when {
            // The "ADD_AI" text matches the "item" argument passed to the AI text screen, and the
            // context check keeps other brand kits from taking the result. The element must be an
            // EditorElement or the cast throws.
            event.command == "cmdElementSelected" && event.text == "ADD_AI" && event.context == brandKitContext -> {
                BrandKitText().add {
                    it.content = (event.editorElement as EditorElement).text
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The action has the form "command:source", and the source defaults to "asset texts" when
        // absent.
        arguments?.getString("argAction")?.split(':')?.let { params ->
            when (params.firstOrNull()) {
                "cmdTryAiWrite" -> {
                    openAiWriteFragment(params.getOrNull(1) ?: "asset texts")
                    // Removed after use so later runs of onCreated with the same arguments do not
                    // open the AI screen again.
                    arguments?.remove("argAction")
                }
            }
        }
    }

    override fun onAddClick(type: String, elementType: BrandKitAssetType) {
        if (assertBrandKitUnlocked())
            showEditTextDialogForFragmentRes(
                R.string.add_new,
                R.string.enter_your_text_here,
                inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            ) { text ->
                if (text.isNotEmpty()) {
                    BrandKitText().add {
                        it.content = text

                        it.setTextSettings(TextSettings(
                            FontChoice(FontFamily("Nunito"), "Regular"),
                            22f
                        ))

                        it.setColor(Color.BLACK.toHexColor())
                    }
                    // Null accepts the input, while a string resource is returned as the error
                    // message.
                    null
                } else
                    R.string.must_not_be_empty
            }
    }

    override fun onElementSelected(item: BrandKitText) {
        // Company managers edit content in place first, non-pickers fall back to the base
        // behaviour, and pickers need permission before the text is sent.
        when {
            editable && brandKitContext.isCompany ->
                item.editContent()
            !brandKitContext.isEditor ->
                super.onElementSelected(item)
            assertBrandKitUnlocked(true) -> {
                // The editor screen is closed before the text change is broadcast.
                if (brandKitContext.isEditor)
                    toolbarActivity()?.collapse(true)

                Event("cmdTextChanged", item.content, flag = true).send()
            }
        }
    }

    inner class ViewHolder(v: View) : NamedElementViewHolder(v) {
        private val tvContent: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvContent) }

        init {
            // Viewers of a company kit see no hint, so empty content stays blank.
            if (!editable && brandKitContext.isCompany)
                tvContent.hint = null
        }

        override fun bind(position: Int, item: BrandKitText) {
            super.bind(position, item)

            tvContent.text = item.content
        }
    }

    inner class AiHeaderViewHolder(v: View) : StaticViewHolder(v) {
        private val bTryNow: MaterialButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<MaterialButton>(R.id.bTryNow) }

        init {
            bTryNow.setOnClickListener(::onTryNowClick)
        }

        private fun onTryNowClick(v: View) {
            // The limit is checked before eligibility so an exhausted allowance shows the limit
            // dialog rather than an upgrade prompt.
            when {
                isOutOfAiCredits() ->
                    buyAiCredits(activity, "AI write from asset texts")
                canUseAi() -> {
                    Analytics.track("Try AI write", mapOf("from" to "asset texts"))
                    openAiWriteFragment("asset texts")
                }
                else ->
                    activity.startUpgradeFlow("AI write from asset texts")
            }
        }

        override fun bindPosition(position: Int) {
            when {
                // Subscribers count as unlocked while under the limit and others once unlocked.
                // The button then drops its icon and the inverted, ASCII and full-width
                // exclamation marks around its label.
                if (hasPaidSubscription()) !isOutOfAiCredits() else hasFreeAiCredits() ->
                    bTryNow.run {
                        icon = null
                        text = text.toString()
                            .removePrefix("\u00a1")
                            .removeSuffix("!")
                            .removeSuffix("\uff01")
                    }
            }
        }
    }

    inner class EmptyViewHolder(v: View) : AddViewHolder(v) {
        init {
            v.setOnClickListener(::onAddItemClick)
            v.findViewById<View>(R.id.bMore).setOnClickListener(::onMoreClick)
        }

        private fun onAddItemClick(v: View) {
            onAddClick()
        }

        private fun onMoreClick(v: View) {
            val ctx = activity ?: return
            val popup = MenuPopup(ctx, v, Gravity.BOTTOM or Gravity.END)
            popup.withTitles(
                R.id.edit to R.string.edit
            ).inflate(R.menu.brand_kit_text)
            // The placeholder has no text to rename or delete, so only edit remains, and it adds a
            // new text.
            popup.menu.removeItem(R.id.edit_name)
            popup.menu.removeItem(R.id.delete)
            popup.setOnMenuItemClickListener(::onMoreMenuItemClick)
            popup.show()
        }

        private fun onMoreMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.edit -> onAddClick()
            }

            return true
        }
    }

    private fun openAiWriteFragment(from: String) {
        if (assertBrandKitUnlocked()) {
            toolbarActivity()?.replaceFragment(
                Screen.PULL_OUT_AI_TEXT.create().withArgs(
                    "argSource" to from,
                    "argBrandKitContext" to brandKitContext.ordinal,
                    "item" to "ADD_AI"
                ), id, Transition.RIGHT, true
            )
        }
    }

    override fun showMenu(v: View, position: Int) {
        val item = items[position]
        val ctx = activity ?: return
        val popup = MenuPopup(ctx, v, Gravity.BOTTOM or Gravity.END)
        popup.withTitles(
            R.id.edit to R.string.edit,
            R.id.edit_name to (if (item.name.isNullOrEmpty()) R.string.add_name else R.string.edit_name),
            R.id.delete to R.string.remove
        ).inflate(R.menu.brand_kit_text)

        // Registers the menu items with the brand kit test handles.
        brandKit.button.edit.set(popup.menu.findItem(R.id.edit))
        brandKit.button.editName.set(popup.menu.findItem(R.id.edit_name))
        brandKit.button.remove.set(popup.menu.findItem(R.id.delete))

        popup.setOnMenuItemClickListener { onTextMenuItemClick(item, position, it) }
        popup.show()
    }

    private fun onTextMenuItemClick(text: BrandKitText, position: Int, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit -> text.editContent()
            R.id.edit_name -> text.editName(position)
            R.id.delete -> text.removeElement()
        }

        return true
    }

    private fun BrandKitText.editContent(): AlertDialog? =
        showEditTextDialogForFragmentRes(
            R.string.default_content,
            R.string.enter_your_text_here,
            initialText = content,
            inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        ) { newContent ->
            if (newContent != content) {
                // Clearing content that was already empty is a no-op, but clearing existing
                // content is rejected.
                if (newContent.isEmpty() && content.isNullOrEmpty())
                    null
                else if (newContent.isNotEmpty()) {
                    update {
                        it.content = newContent
                    }
                    null
                } else
                    R.string.must_not_be_empty
            } else {
                null
            }
        }
}
