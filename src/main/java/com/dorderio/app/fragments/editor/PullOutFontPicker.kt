/*
 * Font picker panel whose pages are all the FONT_PICKER screen, topped by a text-size control made
 * of a seek bar and an edit field. Each page receives a copy of this fragment's arguments plus,
 * for the first two positions, a brand-kit context. Events on the main thread merge new arguments,
 * record the chosen font in the arguments, or apply a new text size. updateSizeControls reads the
 * element type, font size and restrictions from the arguments to decide whether the size row is
 * shown. Whenever it is shown, applyTextSize rebinds the slider, swapping out the previous text
 * watcher.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar

import androidx.core.view.children

import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontChoice
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.editor.bindSlider
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.core.base.PageId
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.updateEnvironment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.args
import com.dorderio.core.util.argName
import com.dorderio.logos.R

import org.json.JSONObject

/**
 * Brand kit (or standard) font picker
 */
class PullOutFontPicker : PullOutPageBase() {

    /**
     * Holds the watcher returned by the last bindSlider call, so the next rebinding can detach it
     * instead of stacking another listener on the edit field.
     */
    var textWatcher: TextWatcher? = null

    override val pageId: Screen = Screen.PULL_OUT_FONT_PICKER

    val sizeEditText: EditText? by ViewProperty<EditText>(this, R.id.etSize, true)
    val sizeSeekBar: SeekBar? by ViewProperty<SeekBar>(this, R.id.sbSize, true)
    val sizeContainer: ViewGroup? by ViewProperty<ViewGroup>(this, R.id.llSize, true)

    override val layoutId: Int
        get() = R.layout.fragment_pull_out_font_picker

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        fontPicker.textField.textSize.set(sizeEditText)

        tabLayout?.elevation = 0f

        implicitPresentationDirection = false

        // Sets the size row's initial visibility and value from the arguments given at creation.
        updateSizeControls()
    }

    override fun addPages() {
        Screen.FONT_PICKER.let { screen ->
            addPage(screen, R.string.my_assets, elementId = elementPicker.button.brandKit.key)
            if (isInCompanyFlow) {
                val elementId = elementPicker.button.companyAssets.key
                addPage(screen, R.string.workspace_assets, elementId = elementId)
                // The stock page uses the same companyAssets element id as the workspace page.
                if ("function_use_dorderio_font".isActive)
                    addPageWithTitle(screen, getStringResource(R.string.stock), elementId = elementId)
            } else {
                // Outside the company flow only one page exists, so the tab strip is hidden.
                tabLayout?.visibility = View.GONE
            }
        }
    }

    override fun setupPage(position: Int, page: PageId, pageFragment: ScreenFragment) {
        super.setupPage(position, page, pageFragment)
        // Each page receives every entry of this fragment's arguments, including the restrictions
        // and font details.
        pageFragment.args.putAll(args)
        // Only positions 0 and 1 get a context set here; the stock page at position 2 keeps
        // whatever context came through putAll, if any.
        if (position < 2) {
            pageFragment.args.putInt("argBrandKitContext", when (page) {
                // For example, if getPageWithInitialFocus returns 0, position 1 (workspace) gets
                // EDITOR_COMPANY_ASSETS.
                Screen.FONT_PICKER -> if (position > getPageWithInitialFocus(page))
                                        BrandKitContext.EDITOR_COMPANY_ASSETS
                                    else
                                        BrandKitContext.EDITOR_USER_ASSETS
                else -> BrandKitContext.EDITOR_USER_ASSETS
            }.ordinal)
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSilentUpdate" -> {
                // The event data must be a Bundle, otherwise the cast throws; the merged arguments
                // are then used to refresh the size row.
                args.putAll(event.data as Bundle)
                updateSizeControls()
            }
            "cmdFontSelected" -> {
                (event.data as? FontChoice)?.let { f ->
                    argName = f.family.name

                    // Data that is not a FontChoice is ignored by the safe cast; otherwise the
                    // family name goes through argName and the style, width and uploaded flag are
                    // written into the arguments.
                    arguments?.putString("argStyle", f.style)
                    arguments?.putString("argWidth", f.width)
                    arguments?.putBoolean("argFamilyIsUploaded", f.family.isUploaded)
                }
            }
            "cmdTextSizeScaleChanged" -> applyTextSize(event.floatValue)
        }
    }

    override fun onPause() {
        Fonts.release(requireActivity())
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateEnvironment()
    }

    /**
     * Update the value in the UI in response to scaled transformations.
     */
    fun applyTextSize(size: Float) {
        // Detach the previous watcher first so that one edit does not fire several bindings.
        textWatcher?.let { watcher -> sizeEditText?.removeTextChangedListener(watcher) }
        val sizeSeekBar = sizeSeekBar
        // The slider spans 1 to the text_size_max resource, and every change posts
        // "cmdTextSizeChanged" with the new size as floatValue and the scale as extraData; without
        // a seek bar the watcher becomes null.
        textWatcher = sizeSeekBar?.bindSlider(
            sizeEditText,
            minValue = 1,
            maxValue = resources.getInteger(R.integer.text_size_max),
            multiplier = 999,
            initialValue = size,
            cropToValueIntent = true,
            textFieldKey = fontPicker.slider.textSize.key,
            notifyChangeHandler = { newSize, scale ->
                Event("cmdTextSizeChanged", extraData = scale, floatValue = newSize).post()
            }
        )
    }

    fun updateSizeControls() {
        // -1 means no element type was passed.
        val elementType = args.getInt("argElementType", -1)
        sizeContainer?.run {
            val elementTypeIsTextSticker = elementType == ElementType.textSticker.ordinal
            // Text stickers always show the size row.
            val sizeVisible = if (elementTypeIsTextSticker) {
                applyTextSize(args.getFloat("argFontSize"))
                true
            } else {
                // "argRestrictions" must be present, or the non-null assertion throws.
                val canAdjustTextSize = JSONObject(args.getString("argRestrictions")!!)
                    .optJSONObject(ElementType.text.key).allowsFunction("text_font_size")

                // For example, with the function allowed and elementType -1, the row is shown; any
                // other element type except text hides it.
                if (canAdjustTextSize && (elementType < 0 || ElementType.values()[elementType] == ElementType.text)) {
                    applyTextSize(args.getFloat("argFontSize"))
                    true
                } else {
                    false
                }
            }
            // Hidden size controls keep a height of a single pixel
            layoutParams.height = if (sizeVisible) ViewGroup.LayoutParams.WRAP_CONTENT else 1
            children.forEach {
                // Children become INVISIBLE rather than GONE, so they keep their layout inside the
                // one-pixel container.
                it.visibility = if (sizeVisible) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
