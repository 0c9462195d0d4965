/*
 * Builds the tabbed element picker, choosing which screens to show as pages from the element type
 * and the "own elements" flag that onCreate reads from the fragment arguments. addPages relies on
 * those two fields, so onCreate must run before the pages are built. For each page, setupPage
 * passes on the own-elements flag and a brand-kit context, then adds extra arguments that depend
 * on the screen: a shape-delegation flag or a restrictions JSON string. The same brand-kit screen
 * can appear twice, and setupPage tells the two apart only by their positions.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle

import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.defaultRestrictions
import com.dorderio.app.utilities.isActiveCompanyFlagged
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.core.base.PageId
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.logos.R

/**
 * Brand kit (or standard) logos or icons picker
 */
class PullOutElementPicker : PagedPickerFragment() {

    /**
     * Null unless the arguments contain "argElementType"; null selects the general branch of
     * addPages.
     */
    var elementType: ElementType? = null

    /**
     * Read from "argAddOwnElements" in onCreate and forwarded unchanged to every page in
     * setupPage.
     */
    var addOwnElements = false

    override val pageId: Screen = Screen.PULL_OUT_ELEMENT_PICKER

    override val pageCount get() = defaultPageCount + 1

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        // Registers the search field and the clear button with the elementPicker test helpers.
        elementPicker.textField.search.set(etSearch)
        elementPicker.button.clearSearch.set(btnClearSearch)
    }

    override fun addPages() {
        when (elementType) {
            // A fixed logo type shows only brand-kit logo pages.
            ElementType.logo ->
                Screen.BRAND_KIT_LOGOS.let { screen ->
                    addPage(screen, R.string.my_assets, elementId = elementPicker.button.brandKit.key)
                    // The workspace page reuses the same screen as "My assets" and differs only in
                    // position, which setupPage uses to pick the company-assets context.
                    if (isInCompanyFlow)
                        addPage(screen, R.string.workspace_assets, elementId = elementPicker.button.companyAssets.key)
                }
            ElementType.icon ->
                Screen.BRAND_KIT_ICONS.let { screen ->
                    addPage(screen, R.string.my_assets, elementId = elementPicker.button.brandKit.key)
                    if (isInCompanyFlow)
                        addPage(screen, R.string.workspace_assets, elementId = elementPicker.button.companyAssets.key)
                }
            else -> {
                // The stock and shapes pages need both keys active, and inside the company flow
                // isActiveCompanyFlagged must also hold.
                if ("vector_add".isActive && "function_use_dorderio_vector".isActive && (isActiveCompanyFlagged || !isInCompanyFlow)) {
                    addPage(Screen.STICKER_PICKER, R.string.stock, elementId = elementPicker.button.sticker.key)
                    addPage(Screen.SHAPE_PICKER, R.string.shapes, elementId = elementPicker.button.shape.key)
                }

                // Icons take precedence, so at most one kind of brand-kit screen is added, and
                // logos only appear when "icon_add" is not active.
                if ("icon_add".isActive) {
                    Screen.BRAND_KIT_ICONS.let { screen ->
                        addPage(screen, R.string.my_assets, elementId = elementPicker.button.brandKit.key)
                        if (isInCompanyFlow)
                            addPage(screen, R.string.workspace_assets, elementId = elementPicker.button.companyAssets.key)
                    }
                } else if ("logo_add".isActive) {
                    Screen.BRAND_KIT_LOGOS.let { screen ->
                        addPage(screen, R.string.my_assets, elementId = elementPicker.button.brandKit.key)
                        if (isInCompanyFlow)
                            addPage(screen, R.string.workspace_assets, elementId = elementPicker.button.companyAssets.key)
                    }
                }

                // The gallery and more pages need the own-elements flag, "vector_add", and at
                // least one of "logo_add" or "icon_add".
                if (addOwnElements && "vector_add".isActive && ("logo_add".isActive || "icon_add".isActive)) {
                    addPage(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, elementId = elementPicker.button.gallery.key)
                    addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, elementId = elementPicker.button.more.key)
                }
            }
        }
    }

    override fun setupPage(position: Int, page: PageId, pageFragment: ScreenFragment) {
        super.setupPage(position, page, pageFragment)
        pageFragment.args.putBoolean("argAddOwnElements", addOwnElements)
        // The context is stored as the enum ordinal. For example, with a logo type in the company
        // flow, logos sit at positions 0 and 1, and if getPageWithInitialFocus returns 0, position
        // 1 gets EDITOR_COMPANY_ASSETS and position 0 gets EDITOR_USER_ASSETS.
        pageFragment.args.putInt("argBrandKitContext", when (page) {
            Screen.BRAND_KIT_ICONS, Screen.BRAND_KIT_LOGOS -> if (position > getPageWithInitialFocus(page))
                                                                BrandKitContext.EDITOR_COMPANY_ASSETS
                                                            else
                                                                BrandKitContext.EDITOR_USER_ASSETS
            else -> BrandKitContext.EDITOR_USER_ASSETS
        }.ordinal)

        when (page) {
            Screen.SHAPE_PICKER -> {
                // Forwards this picker's own shape-delegation flag, defaulting to false when no
                // arguments were given.
                pageFragment.args.putBoolean("argDelegateShapeRequests", arguments?.getBoolean("argDelegateShapeRequests") ?: false)
            }
            Screen.BRAND_KIT_LOGOS, Screen.BRAND_KIT_ICONS -> {
                when (elementType) {
                    // Starts from the default restrictions and switches off the other asset kind,
                    // so a logo picker's page cannot add icons and an icon picker's page cannot
                    // add logos.
                    ElementType.logo -> pageFragment.args.putString("argRestrictions", defaultRestrictions().put("icon_add", false).toString())
                    ElementType.icon -> pageFragment.args.putString("argRestrictions", defaultRestrictions().put("logo_add", false).toString())
                    else -> { /* No op */ }
                }
            }
            else -> { /* No op */ }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.run {
            if (containsKey("argElementType"))
                // The element type is stored as an ordinal, so the stored integer must be a valid
                // index into ElementType.values().
                elementType = ElementType.values()[args.getInt("argElementType", 0)]
            // Bundle.getBoolean returns false when the key is absent.
            addOwnElements = getBoolean("argAddOwnElements")
        }
    }
}
