/*
 * Lets the user assign brand kit fonts to four placeholder slots, building on
 * PlaceholderAssetSetup, which is given the cached fonts, their ids and the text shown for each.
 * Tapping a slot opens either a font picker activity or a font sources dialog, depending on
 * useFontPicker. The result comes back through onEventMainThread. A chosen font is first matched
 * against the cached brand kit fonts by family and style; otherwise it is added with
 * Fonts.addToBrandKit, and the resulting font is passed to selectValue for a slot key. Upload
 * events drive the progress bar and its container, and onPause releases the Fonts resources.
 */
package com.dorderio.app.fragments.tour

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontChoice
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.UploadProgress
import com.dorderio.app.model.cachedBrandKitFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.displayStyle
import com.dorderio.app.utilities.parseFontFileName
import com.dorderio.app.utilities.styleKey
import com.dorderio.app.utilities.useFontPicker
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.textOf
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.util.withArgs
import com.dorderio.logos.R

/**
 * Each pair ties a placeholder key to the view id of its slot row, so the base class works with
 * four slots.
 */
class SetupPlaceholdersFonts : PlaceholderAssetSetup<BrandKitFont>(
    // Every micro app uses the same setup here
    null,
    "font_primary" to R.id.bPrimary,
    "font_secondary" to R.id.bSecondary,
    "font_tertiary" to R.id.bTertiary,
    "font_quaternary" to R.id.bQuaternary
) {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_FONTS

    override fun getLayoutId(): Int = R.layout.dialog_setup_placeholders_fonts

    override fun cachedAssets(): List<BrandKitFont>? = cachedBrandKitFonts(brandKitContext)

    override fun idOf(asset: BrandKitFont): Long = asset.id

    override fun BrandKitFont.getValueText(): String = fontFamily

    /**
     * The slot row is read by child position: child 0 holds the preview text, and bindViews uses
     * children 1 and 2.
     */
    override fun ViewGroup.openPicker(key: String, font: BrandKitFont?) {
        if (useFontPicker()) {
            // Without a placeholder text there is nothing to preview, so the picker is not opened
            val text = (getChildAt(0) as? TextView)?.textOf()?.ifEmpty { null } ?: return
            // createIntent is called through a nullable activity, so the intent may be null, which
            // the check below handles.
            val intent = getActivity()?.createIntent(
                FontPickerActivity::class.java,
                "argShowAll" to true,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to font?.fontFamily,
                "text" to text
            )

            if (intent != null)
                startActivity(intent)
        } else {
            // The "text" argument carries currentKey rather than key; the cmdFileUploaded handler
            // later reads a "text" string from the event Bundle and falls back to currentKey.
            toolbarActivity?.let { activity ->
                val df = DialogScreen.FONT_SOURCES.create().withArgs("argBrandKitContext" to brandKitContext.ordinal)
                activity.showDialogFragment(df.withArgs("text" to currentKey))
            }
        }
    }

    override fun ViewGroup.bindViews(key: String, font: BrandKitFont?) {
        // The brand kit font is converted to a font family through the brand kit context, and the
        // first result is kept; a null font leaves value null.
        val value = font?.let { brandKitContext.toFontFamilies(mutableListOf(it)).firstOrNull() }

        val tvFont = getChildAt(2) as? TextView

        // Child 1 is visible only while the slot has no font.
        getChildAt(1).visibility = if (value != null) View.GONE else View.VISIBLE
        tvFont?.text = value?.let {
            // The style is appended unless the first variant displays as "Regular", so a bold
            // variant of "Roboto" shows "Roboto Bold" while a regular one shows "Roboto".
            if (it.variants.keys.first().displayStyle() != "Regular") "${it.name} ${it.variants.keys.first().displayStyle()}"
            else it.name
        }

        if (value != null)
            getActivity()?.let {
                // The typeface loads asynchronously and is applied in the callback; with no font,
                // the typeface is reset below so a reused row does not keep an earlier font.
                Fonts.loadTypeface(it, value) { typeface ->
                    tvFont?.typeface = typeface
                }
            }
        else
            tvFont?.setTypeface(null, Typeface.NORMAL)
    }

    fun onEventMainThread(event: Event) {
        // The key is captured on arrival, so the asynchronous callbacks below select into the slot
        // that was active when the event came in.
        val key = currentKey
        when (event.command) {
            "cmdFileUploadProgress" -> {
                uploadContainer()?.visibility = View.VISIBLE
                val progressInfo = event.data as? UploadProgress

                // Missing progress data shows 0 and a determinate bar.
                uploadProgressBar()?.progress = progressInfo?.progress ?: 0
                uploadProgressBar()?.isIndeterminate = progressInfo != null && progressInfo.isIndeterminate
            }
            "cmdFontSelected" -> {
                val selectedFont = event.data
                when (selectedFont) {
                    is FontChoice -> {
                        val family = selectedFont.family.name
                        val weightStyle = selectedFont.style.styleKey()

                        // An existing brand kit font is reused when its family matches and one of
                        // its variants has the same style key, which avoids adding the same font
                        // twice.
                        val existingFont = cachedBrandKitFonts(brandKitContext)?.find {
                            it.fontFamily == family && it.variants.any { style -> style.style == weightStyle }
                        }

                        if (existingFont != null) {
                            selectValue(existingFont, key)
                        } else {
                            // The progress view stays up until addToBrandKit calls back; a null
                            // result hides it without selecting anything.
                            progressView()?.updateVisibility(View.VISIBLE)
                            getActivity()?.let { activity ->
                                Fonts.addToBrandKit(
                                    activity, brandKitContext, selectedFont.family.variants[weightStyle]!!, family,
                                    weightStyle
                                ) {
                                    progressView()?.updateVisibility(View.GONE)
                                    it?.let { font -> selectValue(font, key) }
                                }
                            }
                        }
                    }
                    is GoogleFont -> {
                        val family = selectedFont.name
                        // Only the first listed style and the first file are used, and no progress
                        // view is shown on this path.
                        val weightStyle = selectedFont.styles.first()

                        val existingFont = cachedBrandKitFonts(brandKitContext)?.find {
                            it.fontFamily == family && it.variants.any { style -> style.style == weightStyle }
                        }

                        if (existingFont != null) {
                            selectValue(existingFont, key)
                        } else {
                            getActivity()?.let { activity ->
                                Fonts.addToBrandKit(
                                    activity, brandKitContext, selectedFont.files.values.first(), family,
                                    weightStyle
                                ) {
                                    it?.let { font -> selectValue(font, key) }
                                }
                            }
                        }
                    }
                }
            }
            "cmdFileUploaded" -> {
                uploadContainer()?.visibility = View.GONE
                progressView()?.updateVisibility(View.VISIBLE)

                // parseFontFileName splits the uploaded file name into family (first) and style
                // (second).
                val familyAndStyle = parseFontFileName(event.extraText!!)
                getActivity()?.let { activity ->
                    Fonts.addToBrandKit(
                        activity, brandKitContext, event.text!!,
                        familyAndStyle.first, familyAndStyle.second,
                        true
                    ) {
                        progressView()?.updateVisibility(View.GONE)
                        // Unlike the branches above, the slot key here comes from the event
                        // Bundle's "text" entry, falling back to currentKey as it is when the
                        // callback runs.
                        it?.let { font -> selectValue(font, (event.data as Bundle).getString("text", currentKey)) }
                    }
                }
            }
            "cmdFileUploadFail" -> {
                // A failed upload only hides the upload container.
                uploadContainer()?.visibility = View.GONE
            }
        }
    }

    override fun onPause() {
        // Font resources are released before the base class pauses.
        Fonts.release(requireActivity())

        super.onPause()
    }
}
