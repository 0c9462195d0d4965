/*
 * Lets the user pick a font family, or one variant of a family, for the text being edited.
 * getCache builds the rows from brand kit fonts plus stock fonts, then filters them by language
 * and search text. The same class also runs as a drill-down screen: opened with CHOSEN_FAMILY, it
 * lists that family once per variant and tells rows apart by position. A tap ends in chooseFont,
 * which leaves the picker and broadcasts cmdFontSelected. onEventMainThread keeps
 * currentFontFamily, style and width in step with such events, and selectedFont and expandedFamily
 * are shared between the list, click and bind code.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontChoice
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.UploadProgress
import com.dorderio.app.model.cachedBrandKitFonts
import com.dorderio.app.model.cachedFontFamilies
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.sendEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.chooseBrandKitContext
import com.dorderio.app.utilities.displayStyle
import com.dorderio.app.utilities.fontWeight
import com.dorderio.app.utilities.hasCompanyPermission
import com.dorderio.app.utilities.isItalic
import com.dorderio.app.utilities.isOblique
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.normalizedStyle
import com.dorderio.app.utilities.parseFontFileName
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.styleKey
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.variantKey
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.color
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.fitsNavigationBar
import com.dorderio.core.base.fitsStatusBar
import com.dorderio.core.base.formatIntWithSeparators
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.recycler.DividerDecoration
import com.dorderio.core.base.recycler.HeaderDecoration
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.argName
import com.dorderio.core.util.argText
import com.dorderio.core.util.args
import com.dorderio.core.util.setOnDoneAction
import com.dorderio.core.util.Logs
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isInternetAvailable
import com.dorderio.core.util.isViewAlive
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.logException
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.core.util.toast
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.textOf
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.toolbarActivity
import com.dorderio.app.network.fetchBrandKitFonts
import com.dorderio.app.network.fetchGoogleFonts
import com.dorderio.logos.R
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search.TextMatcher

/**
 * Rows are FontFamily objects. expandedFamily decides whether a row stands for a whole family or
 * for one variant of it.
 */
class FontPicker : LockableRecyclerScreenFragment<FontFamily>() {
    companion object {
        /**
         * Argument key for the family whose variants are shown. When it is present, getCache
         * returns only that family's variant rows.
         */
        const val CHOSEN_FAMILY = "chosen_family"
        /**
         * Saved-state key that stops a recreated picker from scrolling again once it has already
         * scrolled.
         */
        const val SCROLL_TO_CURRENT_FONT = "scroll_to_current_font"
    }

    override val screen = Screen.FONT_PICKER

    override val layoutResId = R.layout.fragment_font_picker

    val shadowFonts: View? by ViewProperty(this, R.id.vShadowFonts, true)
    private val searchContainer: View? by ViewProperty(this, R.id.flSearch, true)
    private val searchField: EditText? by ViewProperty(this, R.id.etSearch, true)
    private val languageButton: View? by ViewProperty(this, R.id.bFontLanguage, true)
    private val progressContainer: View? by ViewProperty(this, R.id.flProgress, true)
    private val uploadProgressBar: ProgressBar? by ViewProperty(this, R.id.progressBarUpload, true)

    /**
     * Argument text with line breaks turned into spaces, shown as the preview in every row. The
     * untitled string is used when the text is empty.
     */
    private lateinit var previewText: String
    /**
     * Row that stands for the current font when no list contains it. Rows equal to it get the
     * warning icon, their own header and the missing-font dialog.
     */
    private var selectedFont: FontFamily? = null
    /**
     * Non-null only in drill-down mode, where getCache sets it from chosenFamily. It switches
     * binding, clicks and selection to per-variant logic.
     */
    private var expandedFamily: FontFamily? = null
    private var chosenFamily: String? = null
    /**
     * Name of the family used by the edited text. It starts from argName and changes on
     * cmdFontSelected.
     */
    private var currentFontFamily: String? = null
    /**
     * Style and width of the current variant, compared with each variant row to mark the selected
     * one.
     */
    private var style: String? = null
    private var width: String? = null
    /**
     * Picks which duplicate name wins in lookups. firstOrNull favours brand kit entries because
     * they come before stock fonts, and lastOrNull favours the stock ones.
     */
    private var familyIsUploaded = false
    /**
     * One-shot request to scroll to the current font. The delayed task scheduled in getCache
     * clears it.
     */
    var scrollToCurrentFont: Boolean = true
    private var nestedSetup: Boolean = false
    /**
     * True while the search text is being set from another picker's event, so that change is not
     * broadcast again.
     */
    private var updatingSearch = false
    /**
     * Set in onResume from needsRefresh. refreshFromNetwork reads it to show the cache first, then
     * clears it so later refreshes skip that step.
     */
    private var shouldRefresh: Boolean = true
    /**
     * When null, refreshFromNetwork loads only Google fonts and getCache starts with no brand kit
     * fonts.
     */
    private var brandKitContext: BrandKitContext? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chosenFamily = arguments?.getString(CHOSEN_FAMILY)
        loadArguments()
        if (savedInstanceState != null)
            // A saved value replaces the default of true, so a screen that has already scrolled
            // keeps its position after recreation.
            scrollToCurrentFont = savedInstanceState.getBoolean(SCROLL_TO_CURRENT_FONT)
    }

    /**
     * Runs from onCreate and again on cmdSilentUpdate. The view calls are null-checked, so they do
     * nothing before the view exists; setUpViews applies the same margin and button rule later.
     */
    private fun loadArguments() {
        previewText = argText?.replace('\n', ' ')?.trim() ?: ""

        if (previewText.isEmpty())
            previewText = getStringResource(R.string.untitled)

        currentFontFamily = argName
        style = arguments?.getString("argStyle")
        width = arguments?.getString("argWidth")
        familyIsUploaded = arguments?.getBoolean("argFamilyIsUploaded") == true
        nestedSetup = arguments?.getBoolean("argNestedSetup") == true

        if (arguments?.containsKey("argBrandKitContext") == true)
            // The context travels as an enum ordinal, which openFamily writes with putInt.
            brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]

        val hasUserFonts = showsUserFonts()

        (searchField?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // Without the language button, the end margin copies the start margin so the search
            // field sits evenly in the row.
            marginEnd = if (hasUserFonts) 0 else marginStart
        }

        languageButton?.visibility = if (!hasUserFonts) View.GONE else View.VISIBLE
    }

    /**
     * True for a null context. Otherwise it is true only when the context is not SETUP, is not a
     * company context, and the app is not in the company flow. It controls whether stock fonts,
     * the language button and forced refreshes apply.
     */
    fun showsUserFonts(): Boolean {
        val context = brandKitContext
        return context != BrandKitContext.SETUP && context?.isCompany != true && (context == null || !isInCompanyFlow)
    }

    /**
     * In the company flow, a font counts as other when its isCompany differs from the picker's. A
     * font with no context against a context whose isCompany is false counts as other, because
     * null differs from false. Outside that flow, only company fonts count as other.
     */
    fun isFromOtherContext(f: FontFamily): Boolean {
        val context = f.context
        return if (isInCompanyFlow) context?.isCompany != brandKitContext?.isCompany else context?.isCompany == true
    }

    /**
     * Brand kit variants win because their order matches the drill-down rows. Otherwise the
     * variant keys are sorted, so index 0 is the first key in sort order, and null is returned
     * past the end.
     */
    fun getVariantStyle(fontFamily: FontFamily, index: Int): String? {
        fontFamily.brandKitFont?.variants?.getOrNull(index)?.style?.normalizedStyle()?.let { return it }

        val styles = fontFamily.variants.keys.toMutableList()
        try {
            // A failed sort is logged and the unsorted key order is used. Cancellation is rethrown
            // so coroutine cancellation still propagates.
            styles.sort()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }

        return styles.getOrNull(index)
    }

    /**
     * Only brand kit variants carry a width, so other families always give null here.
     */
    fun getVariantWidth(fontFamily: FontFamily, index: Int): String? =
        fontFamily.brandKitFont?.variants?.getOrNull(index)?.width

    /**
     * Called for the missing-font row or for a font from another context. With skipConfirmation, a
     * Google font is added at once. Otherwise a dialog explains the problem, and only for Google
     * fonts does its positive button add the font.
     */
    fun selectFont(item: FontFamily, isExpansionOfUpload: Boolean = false, skipConfirmation: Boolean = false) {
        if (skipConfirmation && item is GoogleFont) {
            addGoogleFontFromPicker(item, isExpansionOfUpload, true)
        } else {
            alertCompat(
                getFormattedString(
                    if (item is GoogleFont)
                        R.string.s_is_a_google_font_which_is_missing_from_your_assets_tap_on_auto_fix_etc
                    else
                        R.string.the_font_s_is_unknown_please_manually_upload_this_font_to_your_assets,
                    item.name
                ) + "\n" + getStringResource(R.string.if_this_doesnt_help_please_select_an_alternative_font_for_this_text),
                getStringResource(R.string.attention)
            ) {
                if (item is GoogleFont) {
                    positiveButton(R.string.auto_fix) {
                        addGoogleFontFromPicker(item, isExpansionOfUpload, false)
                    }
                    negativeButton { }
                } else {
                    positiveButton { }
                }
            }.showDialogWithButtonDescriptions()
        }
    }

    // region EVENT HANDLERS
    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        // Focusing the search asks a surrounding pull-out picker to expand.
        if (hasFocus)
            "cmdExpandPullOutPicker".sendEvent()
    }

    private fun onSearchTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!updatingSearch)
            // The text is sent with this instance's hashCode so other pickers copy it, while this
            // one ignores its own echo in the cmdNewSearchString handler.
            Event("cmdNewSearchString", s.toString().trim(), hashCode()).send()
        // Runs for both typed and mirrored text, so every change filters the rows again.
        refreshFromCache()
    }

    private fun onLanguageClicked(view: View) {
        // Nothing happens when the search field view is gone. The predicate passed is true for
        // families that aren't uploaded.
        Fonts.showLanguagePicker(this, searchField ?: return) { !it.isUploaded }
    }
    //endregion

    override val spanCount: Int get() = if (isTablet || isLandscape) 2 else 1

    override fun refreshFromNetwork() {
        lifecycleScope.launchUiNow {
            // Only the first run after a resume that needed a refresh shows cached rows before the
            // network call.
            val initialRefresh = shouldRefresh

            if (initialRefresh) {
                shouldRefresh = false
                refreshing = true

                // Show cached fonts while loading
                val cache = withContext(backgroundDispatcher) { getCache() }
                setItems(cache)
            }

            val context = brandKitContext

            if (context == null) {
                // With no brand kit context, only the Google font catalogue is loaded. The rows
                // are rebuilt on success, and a toast is shown on failure.
                if (repository.fetchGoogleFonts()) {
                    refreshFromCache()
                    hideProgress()
                } else {
                    val message = getStringResource(R.string.could_not_access_google_fonts)

                    toast(
                        "$message\n${if (isInternetAvailable(activity)) getStringResource(R.string.please_try_again_soon) else getStringResource(R.string.please_check_your_connection)}"
                    )
                    hideProgress()
                }
            } else {
                // The flag arguments are inverted from initialRefresh and the company flow, and
                // showsUserFonts is passed too. The second result value lets the code skip a
                // rebuild when it reports true.
                val (complete, alreadyCallibrated) = repository.fetchBrandKitFonts(
                    context,
                    activity,
                    !initialRefresh,
                    !isInCompanyFlow,
                    showsUserFonts()
                )

                if (complete) {
                    if (!alreadyCallibrated)
                        refreshFromCache()

                    hideProgress()
                } else {
                    // When Google fonts are already loaded, the failure is reported as a brand kit
                    // access failure. The second line of the toast depends on whether internet is
                    // available.
                    val message =
                        if (Fonts.googleFonts.isNotEmpty())
                            getStringResource(R.string.could_not_access_your_brand_kit)
                        else
                            getStringResource(R.string.could_not_access_google_fonts)

                    toast(
                        "$message\n${if (isInternetAvailable(activity)) getStringResource(R.string.please_try_again_soon) else getStringResource(R.string.please_check_your_connection)}"
                    )
                    hideProgress()
                }
            }
        }
    }

    /**
     * Builds the row list in one of two modes. In drill-down mode it returns the chosen family
     * repeated once per variant. In list mode it returns filtered brand kit and stock fonts,
     * adding a row for a current font that is missing. It also schedules the one-off scroll to the
     * current font.
     */
    override fun getCache(): List<FontFamily> {
        var currentFamily: FontFamily? = null
        // selectedFont marks the row for a missing font and is cleared on every rebuild. It is
        // only set again when the current font is missing below, keeping the family it was, so
        // the rows of a rebuild running beside another (here and in the background) still match it.
        val missingFont = selectedFont
        selectedFont = null
        val chosenFamily = chosenFamily
        val currentFontFamily = currentFontFamily

        // Brand kit fonts come first so that firstOrNull lookups prefer them and headers group
        // them before stock fonts.
        val brandKitFonts = brandKitContext?.let { cachedFontFamilies(it) } ?: ArrayList()
        val allFontFamilies = (brandKitFonts + (if (showsUserFonts()) Fonts.stockFonts() else emptyList())).toMutableList()

        if (chosenFamily != null) {
            // If the chosen family is no longer in any list, the screen shows no rows at all.
            val family = (
                if (familyIsUploaded) allFontFamilies.firstOrNull { it.name == chosenFamily }
                else allFontFamilies.lastOrNull { it.name == chosenFamily }
            ) ?: return emptyList()

            expandedFamily = family
        } else if (currentFontFamily != null) {
            val expanded = expandedFamily

            // While a family is expanded, the current row is the position whose variant style and
            // width match the current ones.
            val found = if (expanded != null) {
                (0 until items.size).firstOrNull {
                    getVariantStyle(expanded, it) == style && getVariantWidth(expanded, it) == width
                }?.let { items[it] }
            } else if (familyIsUploaded) {
                // A non-PDF entry with the name is preferred, and a PDF entry is used only when no
                // other has the name.
                allFontFamilies.firstOrNull { !it.isPdfFont && it.name == currentFontFamily }
                    ?: allFontFamilies.firstOrNull { it.name == currentFontFamily }
            } else {
                allFontFamilies.lastOrNull { !it.isPdfFont && it.name == currentFontFamily }
                    ?: allFontFamilies.lastOrNull { it.name == currentFontFamily }
            }

            if (found != null) {
                currentFamily = found
            } else if (expandedFamily == null) {
                // The current font is missing from the list, so it gets added after the brand kit fonts
                val family = FontFamily.cached(currentFontFamily)
                    ?: (missingFont?.takeIf { it.name == currentFontFamily } ?: FontFamily.forName(currentFontFamily)).also { selectedFont = it }

                currentFamily = family
                // Goes right after the brand kit fonts when stock fonts follow. For example, with
                // 3 brand kit fonts it lands at index 3. Without stock fonts it goes to the top.
                allFontFamilies.add(if (showsUserFonts()) brandKitFonts.size else 0, family)
            }
        }

        if (scrollToCurrentFont && currentFamily != null) {
            val family: FontFamily = currentFamily

            // Delayed because the rows from this call are only set after it returns. The index is
            // looked up in items at that time, and PDF fonts are not scrolled to.
            runDelayed(10L) {
                if (isAlive) {
                    val index = items.indexOf(family)

                    if (index > -1 && !family.isPdfFont)
                        // The 32dp offset keeps some space above the current row.
                        scrollToPositionWithOffset(toAdapterPosition(index), dpToPx(32))

                    // Cleared even when the family wasn't found, so the scroll is tried only once
                    // per request.
                    scrollToCurrentFont = false
                }
            }
        }

        val filteredFontFamilies = if (chosenFamily != null) {
            val family = expandedFamily!!
            // Rows are identical objects, one per variant. For example, a brand kit family with 4
            // variants gives 4 rows, and position picks the variant.
            val variants = family.brandKitFont?.variants?.size ?: family.variants.size
            val styles = 1..variants

            styles.map { expandedFamily!! }
        } else {
            val availableScripts = Fonts.selectedLanguage()
            val search = searchField?.textOf().orEmpty()

            val filtered = allFontFamilies.filterTo(ArrayList()) {
                // PDF fonts are dropped. The language filter applies only to Google fonts that
                // aren't uploaded, and "ALL" turns it off. TextMatcher matches the name against
                // the search text.
                !it.isPdfFont &&
                    (it.isUploaded || it !is GoogleFont || availableScripts == "ALL" || it.subsets.contains(availableScripts)) &&
                    (search.isEmpty() || TextMatcher.matches(it.name, search))
            }

            // PDF fonts are filtered out above, so a current PDF font is put back on top
            if (currentFamily != null && currentFamily.isPdfFont) filtered.toMutableList().apply { add(0, currentFamily) }
            else filtered
        }

        return filteredFontFamilies
    }

    /**
     * Every header has the same height of 28dp.
     */
    override fun getHeaderHeight(position: Int): Int =
        dpToPx(28)

    /**
     * Does nothing without a brand kit context. The progress overlay stays indeterminate until the
     * callback hides it. Brand kit font assets are fetched first when they aren't cached yet.
     */
    fun addFontToBrandKit(url: String, family: String, variant: String?, ignoreVariant: Boolean = false) {
        val context = brandKitContext ?: return

        fun addFont() {
            val activity = activity ?: return

            Fonts.addToBrandKit(activity, context, url, family, variant, ignoreVariant) { font ->
                if (font != null && chosenFamily == null)
                    refreshFromCache()

                progressContainer?.visibility = View.GONE
            }
        }

        progressContainer?.visibility = View.VISIBLE
        uploadProgressBar?.isIndeterminate = true

        if (cachedBrandKitFonts(context) != null)
            addFont()
        else
            lifecycleScope.launchUiNow {
                val result = repository.fetchBrandKitAssets(context, BrandKitAssetType.FONT, activity)

                if (result is NetworkResult.Success<*>)
                    addFont()

                // A failed fetch hides the progress overlay and shows its message in a snackbar,
                // or an empty text when there is no message.
                if (result is NetworkResult.Error<*>) {
                    progressContainer?.visibility = View.GONE
                    val error = result.message as String?
                    toolbarActivity?.showSnackbar(
                        error ?: "",
                        -2,
                        color(R.color.error),
                        getStringResource(android.R.string.ok)
                    )
                }
            }
    }

    /**
     * The first row always has a header. In list mode, a header also starts after the missing-font
     * row and wherever isCompany changes between neighbours. For example, rows with isCompany
     * false, false, null get headers at 0 and 2.
     */
    override fun hasHeader(position: Int): Boolean =
        position == 0 || (chosenFamily == null && (
            items[position - 1].let { it == selectedFont && items[position] != selectedFont } ||
            items[position].context?.isCompany != items[position - 1].context?.isCompany
        ))

    /**
     * In the SETUP context, only a tap on a variant row does anything, and it just goes back.
     * Elsewhere, a tap on a list row either selects the family, shows the missing-font dialog or
     * moves to the page that owns the font. A tap on a variant row chooses that variant.
     */
    override fun onItemClick(v: View, position: Int) {
        if (brandKitContext == BrandKitContext.SETUP) {
            if (expandedFamily != null)
                navigateBack()
        } else {
            val expandedFamily = expandedFamily

            if (expandedFamily == null) {
                val item = items[position]
                val isDifferentContext =
                    if (item != selectedFont) isFromOtherContext(item)
                    else brandKitContext?.isCompany == true && !hasCompanyPermission("assets_manage")

                if (isDifferentContext) {
                    if (isInCompanyFlow) {
                        // Pages 0, 1 and 2 hold fonts whose isCompany is false, true and null. The
                        // posted event makes the target page scroll to the current font once it is
                        // shown.
                        parentPager?.selectPage(
                            when (item.context?.isCompany) {
                                false -> 0
                                true -> 1
                                null -> 2
                            }
                        )

                        Event("cmdScrollToCurrentFont").post(10L)
                    } else {
                        selectFont(FontFamily.forName(item.name), skipConfirmation = true)
                    }
                } else if (item != selectedFont) {
                    // The style is chosen in order: the brand kit "regular" variant, then the
                    // first variant key, then the current style if this is the current family,
                    // then the style for weight 400.
                    val variant = item.brandKitFont?.findVariant("regular", null)
                    val style = variant?.style?.normalizedStyle()
                        ?: item.variants.keys.firstOrNull()
                        ?: (if (item.name == currentFontFamily) style else null)
                        ?: item.styleFor(400, width = variant?.width)

                    chooseFont(FontChoice(item, style, variant?.width))
                } else {
                    selectFont(item)
                }
            } else {
                Logs.i("selecting in family")
                // A null style means the position has no variant, and a generic error is shown
                // instead.
                val style = getVariantStyle(expandedFamily, position)

                if (style != null) {
                    val width = getVariantWidth(expandedFamily, position)
                    chooseFont(FontChoice(expandedFamily, style, width))
                } else
                    showGenericError()
            }
        }
    }

    /**
     * Adds a Google font to a brand kit, then either chooses it or, when the row was an expansion
     * of an upload, runs autoFixFontFamily on the brand kit family. hideProgress runs at the end
     * of every callback.
     */
    fun addGoogleFontFromPicker(item: GoogleFont, isExpansionOfUpload: Boolean, skippedConfirmation: Boolean) {
        fun addToBrandKit(context: BrandKitContext) {
            showProgress()
            Analytics.track("Add Google font", mapOf("family" to item.name, "from_auto_fix" to "true"))
            val activity = activity ?: return

            Fonts.addGoogleFontToBrandKit(
                activity,
                context,
                item.name,
                item.files.entries.map { (k, v) -> k to v },
                overwrite = false
            ) { font ->
                if (font != null) {
                    if (skippedConfirmation) {
                        toolbarActivity?.showSnackbar(
                            getFormattedString(
                                R.string.successfully_uploaded_s,
                                if (item.styles.size == 1) "${font.name} ${font.variants.last().style.normalizedStyle().displayStyle()}"
                                else font.name
                            ),
                            color = color(R.color.green)
                        )
                    } else {
                        toast(R.string.done)
                    }

                    // The cached brand kit version is preferred over the Google catalogue entry.
                    val familyFont = FontFamily.cached(item.name) ?: item

                    if (!isExpansionOfUpload) {
                        chooseFont(
                            FontChoice(
                                familyFont,
                                familyFont.variants.keys.firstOrNull()
                                    ?: (if (familyFont.name == currentFontFamily) style else null)
                                    ?: familyFont.styleFor(400)
                            ),
                            true
                        )
                    } else if (familyFont !is GoogleFont) {
                        lifecycleScope.launch {
                            autoFixFontFamily(familyFont)
                        }
                    }
                }

                hideProgress()
            }
        }

        // Falls back to the user assets context, using the editor's variant of it when an editor
        // is the parent.
        val context = parentEditor?.let { BrandKitContext.EDITOR_USER_ASSETS } ?: BrandKitContext.USER_ASSETS

        // Without a picker context, the user chooses the target context, but only in the company
        // flow with the assets_manage permission. Otherwise the picker's context is used when the
        // user has that permission, and the fallback is used when not.
        if (brandKitContext == null && isInCompanyFlow && hasCompanyPermission("assets_manage"))
            activity?.chooseBrandKitContext(context = context) { brandKitContext ->
                addToBrandKit(brandKitContext)
            }
        else
            addToBrandKit(brandKitContext.takeIf { hasCompanyPermission("assets_manage") } ?: context)
    }

    /**
     * Opens another FontPicker in drill-down mode for this family. Style and width are passed only
     * when this row is the current family, so the new screen marks the current variant. It is
     * shown as a child in a pager, or replaces the content otherwise.
     */
    fun openFamily(position: Int, item: FontFamily) {
        val context = brandKitContext
        val fragment = screen.create()

        fragment.withArgs(
            CHOSEN_FAMILY to item.name,
            "argFamilyIsUploaded" to item.isUploaded,
            "argStyle" to (if (style != null && isItemSelected(position)) style else ""),
            "argWidth" to (if (width != null && isItemSelected(position)) width else null),
            "argNestedSetup" to nestedSetup
        )
        fragment.argName = currentFontFamily
        fragment.argText = previewText

        if (context != null)
            fragment.args.putInt("argBrandKitContext", context.ordinal)

        if (parentPager != null) {
            replaceChildFragment(fragment, R.id.childContainer, Transition.RIGHT, true)

            if (context != null && context.isNested)
                // For nested contexts, an event toggles the nested scrolling lock.
                Event("cmdToggleNestedScrollingLock", extraMetaData2 = true).send()
        } else {
            toolbarActivity?.replaceFragment(fragment, R.id.contentContainer, Transition.RIGHT, true)
        }
    }

    /**
     * -2 is the add-font row, -1 is the pagination progress row handled by the base class, and
     * every other type is a font row.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<FontFamily> =
        when (viewType) {
            -2 -> AddFontViewHolder(v)
            -1 -> super.createViewHolder(v, viewType)
            else -> ViewHolder(v)
        }

    override fun getItemLayoutId(viewType: Int): Int =
        when (viewType) {
            -2 -> R.layout.item_add_font
            -1 -> {
                super.getItemLayoutId(viewType)
                R.layout.progress_pagination
            }
            else -> R.layout.item_font
        }

    override fun lockOnScroll(): Boolean = false

    /**
     * Leaves the picker first. A nested drill-down goes back one step, while a standalone picker
     * that isn't in SETUP or nested setup pops its back stack. It then broadcasts the choice with
     * a brand kit context, using a default when the picker has none.
     */
    fun chooseFont(u: FontChoice, onlyWithSameFamily: Boolean = false) {
        val context = brandKitContext
        if (context != null && context.isNested && expandedFamily != null)
            navigateBack()
        else if (brandKitContext?.isNested != true && brandKitContext != BrandKitContext.SETUP && !nestedSetup && isAlive)
            parentFragmentManager.popBackStack()

        val brandKitContext2 = brandKitContext
            ?: if (parentEditor != null) BrandKitContext.defaultForEditor() else BrandKitContext.defaultContext()

        Event(
            "cmdFontSelected",
            if (onlyWithSameFamily) u.family.name else "",
            data = u,
            extraMetaData = brandKitContext2,
            extraMetaData2 = nestedSetup
        ).send()
    }

    /**
     * A drill-down list has one header, the family name. Otherwise the header names the group of
     * the row under it, and the missing-font check runs first, so that row is never grouped by its
     * context.
     */
    override fun getHeaderText(position: Int): String {
        chosenFamily?.let { return it }
        val item = items[position]

        return when {
            item == selectedFont -> getStringResource(R.string.replace_missing_fonts)
            item.context?.isCompany == false -> getStringResource(R.string.my_assets)
            item.context?.isCompany == true && !isInCompanyFlow -> getStringResource(R.string.used_in_design)
            item.context?.isCompany == true -> getStringResource(R.string.workspace_assets)
            Fonts.selectedLanguage() == "ALL" -> getStringResource(R.string.stock)
            else -> getFormattedString(R.string.font_language_s, Fonts.languageName(Fonts.selectedLanguage()))
        }
    }

    override fun setUpViews(savedInstanceState: Bundle?) {
        super.setUpViews(savedInstanceState)
        fontPicker.fontList.set(recyclerView)
        fontPicker.button.language.set(languageButton)
        fontPicker.textField.search.set(searchField)

        // Standalone pickers inside a DrawerActivity get extra bottom padding for the bottom
        // navigation. They show the shadow when the toolbar has no elevation of its own.
        if (brandKitContext != BrandKitContext.SETUP && !nestedSetup) {
            if (activity is DrawerActivity) {
                val paddingBottom = recyclerView.paddingBottom
                recyclerView.setPaddingBottom(dimenPx(R.dimen.bottom_navigation_height) + paddingBottom)
                val activity = toolbarActivity

                if (activity != null && !activity.hasElevatedToolbar())
                    shadowFonts?.visibility = View.VISIBLE
            }
        } else {
            (if (chosenFamily != null) recyclerView else searchContainer)?.fitsStatusBar()
        }

        recyclerView.fitsNavigationBar()
        recyclerView.addItemDecoration(
            DividerDecoration(this, marginStart = dpToPx(16f), thickness = max(1, dpToPx(1f).toInt()))
        )
        recyclerView.addItemDecoration(HeaderDecoration(this, 64))

        if (chosenFamily != null) {
            searchContainer?.visibility = View.GONE
            shadowFonts?.visibility = View.VISIBLE
        } else {
            searchField?.setOnDoneAction { searchField?.clearFocus() }
            searchField?.setOnFocusChangeListener { view, hasFocus -> onSearchFocusChanged(view, hasFocus) }
            searchField?.setTextChangedListener { s, start, before, count -> onSearchTextChanged(s, start, before, count) }

            if (!showsUserFonts()) {
                (searchField?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    marginEnd = marginStart
                }
                languageButton?.visibility = View.GONE
            } else {
                languageButton?.setTooltip(R.string.language)
                languageButton?.setOnClickListener { onLanguageClicked(it) }
            }
        }
    }

    override fun doesOwnScrolling(): Boolean = true

    /**
     * Elevation goes to the shadow view when it is shown and to the search bar otherwise.
     */
    override fun getElevationView(): View? =
        if (shadowFonts?.visibility == View.VISIBLE) shadowFonts else searchContainer

    override fun refreshesOnStart(): Boolean = true

    /**
     * Pickers that show user fonts always refresh. Other pickers refresh only for a signed-in user
     * whose brand kit fonts aren't cached yet.
     */
    override fun needsRefresh(): Boolean {
        if (showsUserFonts()) return true

        if (isSignedIn()) {
            val context = brandKitContext
            if (context != null && cachedBrandKitFonts(context) == null) return true
        }

        return false
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.type) {
            "cmdScrollToCurrentFont" -> {
                // Set before the rebuild so getCache schedules the scroll.
                scrollToCurrentFont = true
                refreshFromCache()
            }

            "cmdBrandKitItemsUpdated" -> {
                // Rebuilds on font asset updates when the event is flagged or the view is not on
                // screen, and only in list mode.
                if ((event.flag == true || view?.isShown != true) &&
                    chosenFamily == null && event.data == BrandKitAssetType.FONT
                )
                    refreshFromCache()
            }

            "cmdFileUploadProgress" -> {
                progressContainer?.visibility = View.VISIBLE
                val progress = event.data as? UploadProgress
                // An event without UploadProgress shows an empty, determinate bar.
                uploadProgressBar?.progress = progress?.progress ?: 0
                uploadProgressBar?.isIndeterminate = progress != null && progress.isIndeterminate
            }

            "cmdNewSearchString" -> {
                // Skips this instance's own broadcast and uses updatingSearch so the copied text
                // isn't sent out again.
                if (event.number != hashCode()) {
                    updatingSearch = true
                    searchField?.setText(event.text)
                    updatingSearch = false
                }
            }

            "cmdNotifyProUnlocked" -> notifyItemsChanged()

            "cmdFontSelected" -> {
                val data = event.data

                // Only list mode tracks the choice. The arguments are rewritten as well, so a
                // later cmdSilentUpdate reload or a new screen made by openFamily starts from the
                // new font.
                if (data is FontChoice && expandedFamily == null) {
                    val previousFamily = currentFontFamily
                    currentFontFamily = data.family.name
                    style = data.style
                    width = data.width
                    argName = currentFontFamily
                    arguments?.putString("argStyle", style)
                    arguments?.putString("argWidth", width)
                    arguments?.putBoolean("argFamilyIsUploaded", data.family.isUploaded)

                    // A font from another context needs a full rebuild that scrolls to it.
                    if (isFromOtherContext(data.family)) {
                        scrollToCurrentFont = true
                        refreshFromCache()
                    } else if (removeItem { it == selectedFont || isFromOtherContext(it) } == null) {
                        items.asSequence()
                            .filter { it.name == previousFamily || it.name == currentFontFamily }
                            .forEach { updateItem(it) }

                        if (isViewAlive())
                            recyclerView.requestLayout()
                    } else if (!items.contains(data.family)) {
                        scrollToCurrentFont = true
                        refreshFromCache()
                    } else if (isViewAlive()) {
                        recyclerView.requestLayout()
                    }
                } else if (data is GoogleFont && isAlive && visibleToUser) {
                    // A Google font received while this picker is visible is added using its first
                    // file and first style.
                    addFontToBrandKit(data.files.values.first(), data.name, data.styles.firstOrNull())
                }
            }

            "cmdFileUploaded" -> {
                if (isAlive && visibleToUser) {
                    progressContainer?.visibility = View.GONE
                    // The extra text holds the uploaded file name, which is split into family and
                    // variant. The text holds the file URL, and ignoreVariant is passed as true.
                    val (family, variant) = parseFontFileName(event.extraText!!)
                    addFontToBrandKit(event.text!!, family, variant, true)
                }
            }

            "cmdFileUploadFail" -> progressContainer?.visibility = View.GONE

            "cmdSilentUpdate" -> {
                // Merges new arguments into the current ones, reloads the state from them and
                // rebuilds the rows.
                args.putAll(event.data as Bundle)
                loadArguments()
                refreshFromCache()
                reload()
            }

            "cmdFontLanguageSelected" -> {
                // Reacts only when the event's number equals this instance's hashCode. Clearing
                // the search shows the whole selected language.
                if (event.number == hashCode()) {
                    searchField?.setText(null)
                    refreshFromCache()
                }
            }
        }
    }

    override fun onPause() {
        // Only pickers outside a pager release the loaded fonts when paused.
        if (parentPager == null)
            Fonts.release(requireActivity())
        super.onPause()
    }

    override fun onResume() {
        // Set before super.onResume, so the value is in place if the base class refreshes there.
        shouldRefresh = needsRefresh()
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(SCROLL_TO_CURRENT_FONT, scrollToCurrentFont)
    }

    /**
     * In drill-down mode, a row is selected when its variant style and width match the current
     * ones. In list mode, it is selected when its family name matches the current family.
     */
    override fun isItemSelected(position: Int): Boolean {
        val expanded = expandedFamily

        return if (expanded != null)
            getVariantStyle(expanded, position) == style && getVariantWidth(expanded, position) == width
        else
            currentFontFamily != null && items[position].name == currentFontFamily
    }

    override fun handlesInsets(): Boolean = true

    /**
     * One add-font row appears in list mode for a non-company context, and for a company context
     * only with the assets_manage permission.
     */
    override fun getStaticItemCount(): Int {
        if (chosenFamily == null) {
            val context = brandKitContext
            if (context != null && !context.isCompany) return 1
            if (context != null && context.isCompany && hasCompanyPermission("assets_manage")) return 1
        }

        return 0
    }

    inner class AddFontViewHolder(v: View) : RecyclerScreenFragment<FontFamily>.StaticViewHolder(v) {
        init {
            fontPicker.button.addNew.set(v)
            v.setOnClickListener {
                val activity = toolbarActivity

                if (activity != null) {
                    val fragment = DialogScreen.FONT_SOURCES.create()
                    // With no brand kit context, ordinal 0 is passed.
                    fragment.withArgs("argBrandKitContext" to (brandKitContext?.ordinal ?: 0))
                    activity.showDialogFragment(fragment)
                }
            }
        }
    }

    inner class ViewHolder(v: View) : RecyclerScreenFragment<FontFamily>.ItemViewHolder(v) {
        private val expandButton: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bExpand) }
        private val previewLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvLabel) }
        private val familyName: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvFontFamily) }
        val stylesCount: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvStylesCount) }
        val warningIcon: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivWarning) }
        private val progressBar: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.progressBar) }

        init {
            // Ordinary rows open the family's drill-down. The missing-font row, and other-context
            // rows in the company flow, are handled as a tap on the row.
            onClick(expandButton) { position ->
                val item = items[position]
                val fromOtherContext = isFromOtherContext(item)

                if (item != selectedFont && (!fromOtherContext || !isInCompanyFlow)) {
                    if (item != selectedFont)
                        openFamily(position, item)
                    else if (item is GoogleFont)
                        selectFont(item, true)
                    else if (fromOtherContext)
                        selectFont(FontFamily.forName(item.name), true, true)
                    else
                        openFamily(position, item)
                } else {
                    onItemClick(itemView, position)
                }
            }
        }

        @SuppressLint("SetTextI18n")
        override fun bind(position: Int, item: FontFamily) {
            val variant: BrandKitFont.Variant?
            val variantStyle: String?
            val variantWidth: String?

            if (expandedFamily != null) {
                expandButton.visibility = View.GONE
                variant = expandedFamily?.brandKitFont?.variants?.getOrNull(position)
                // Brand kit variants give style and width directly, and other families fall back
                // to sorted variant keys.
                variantStyle = variant?.style?.normalizedStyle() ?: getVariantStyle(expandedFamily!!, position)
                variantWidth = variant?.width ?: getVariantWidth(expandedFamily!!, position)

                // The width is only shown when the style name doesn't already mention it
                val widthPrefix = variantWidth
                    ?.takeIf { variantStyle != null && !variantStyle.contains(it, ignoreCase = true) }
                    ?.let { "$it " } ?: ""

                // With width "Condensed" and style "Bold", the label is "Condensed Bold". With
                // style "Condensed Bold", the width is not repeated.
                familyName.text = widthPrefix + (variantStyle?.displayStyle() ?: "")
            } else {
                val count = if (item.isPdfFont) 0 else item.brandKitFont?.variants?.size ?: item.variants.size
                // PDF fonts count 0 styles. The expand button appears only for more than one
                // style, and never on the missing-font row.
                expandButton.visibility = if (count > 1 && item != selectedFont) View.VISIBLE else View.GONE
                stylesCount.text = count.formatIntWithSeparators()

                familyName.text = when {
                    item.isPdfFont -> getStringResource(R.string.pdf_font)
                    item == selectedFont -> {
                        val currentStyle = this@FontPicker.style
                        // The missing-font row adds the current style to the name unless that
                        // style normalizes to "Regular".
                        if (currentStyle != null && currentStyle.normalizedStyle() != "Regular")
                            "${item.name} ${currentStyle.normalizedStyle() ?: ""}"
                        else
                            item.name
                    }
                    else -> item.name
                }

                val isCurrentFamily = item.name == currentFontFamily

                // The current family looks up its current style and width. Other families look up
                // the regular variant with no width.
                variant = item.brandKitFont?.findVariant(
                    this@FontPicker.style?.takeIf { isCurrentFamily }?.styleKey() ?: "regular",
                    this@FontPicker.width?.takeIf { isCurrentFamily }
                )

                variantWidth = variant?.width ?: this@FontPicker.width?.takeIf { isCurrentFamily }

                variantStyle = variant?.style?.normalizedStyle() ?: if (isCurrentFamily) {
                    this@FontPicker.style?.normalizedStyle()?.let {
                        // Without a brand kit variant, the current style is resolved to the
                        // closest style from its weight, italic and oblique flags, and width.
                        item.styleFor(it.fontWeight(), it.isItalic(), it.isOblique(), variantWidth)
                    }
                } else {
                    item.styleFor(400)
                }
            }

            if (!item.isPdfFont && variantStyle != null) {
                // Test key made from the style and an optional width. For example, "Bold" with
                // width "Condensed" gives "Bold_Condensed", and dots become underscores.
                val key = "$variantStyle${variantWidth?.let { "_$it" } ?: ""}".replace('.', '_')
                (if (item.isUploaded) fontPicker.button.useBrandKit else fontPicker.button.use).set(itemView, key)
                (if (item.isUploaded) fontPicker.button.expandBrandKit else fontPicker.button.expand).set(expandButton, key)
            } else {
                itemView.resetTestKey()
                fontPicker.cell.button.expand.set(expandButton)
            }

            previewLabel.text = previewText
            Logs.i("ttf: ${variantStyle?.let { item.variants[it.variantKey(variantWidth)] }}")
            // Cleared before the asynchronous load so a recycled row doesn't keep showing the
            // previous row's font.
            previewLabel.typeface = null

            if (variantStyle != null) {
                progressBar.visibility = View.VISIBLE
                val activity = activity ?: return

                Fonts.loadTypeface(activity, item, variantStyle.variantKey(variantWidth), variant) { typeface ->
                    if (boundPosition() == position) {
                        progressBar.visibility = View.INVISIBLE
                        previewLabel.typeface = typeface
                    }
                }
            } else {
                progressBar.visibility = View.INVISIBLE
            }

            // Only the missing-font row shows the warning.
            warningIcon.visibility = if (item == selectedFont) View.VISIBLE else View.GONE
        }
    }
}
