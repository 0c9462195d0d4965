/*
 * A paged text picker whose tabs depend on the company flow and on whether text is being replaced.
 * addPages builds the tab list: an MLS tab, a text-banner tab, personal brand-kit texts and
 * workspace brand-kit texts. setupPage passes each page the add-own-elements flag. Brand-kit and
 * MLS pages also get a brand-kit context and the replace flag.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.userCompany
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.test.textPicker
import com.dorderio.core.base.Page
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.logos.R

class PullOutTextPicker : PagedPickerFragment() {
    var replaceText = false
    var addOwnElements = false

    override val pageId = Screen.PULL_OUT_TEXT_PICKER

    /**
     * Opens on the last page added.
     */
    override val startPosition: Int get() = pageCount - 1

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        textPicker.textField.search.set(etSearch)
        textPicker.button.clearSearch.set(btnClearSearch)
    }

    override fun addPages() {
        // The MLS tab appears only in the company flow, and only when the company has both a
        // non-empty MLS config and MLS ids.
        if (isInCompanyFlow) {
            val company = userCompany()

            if (company != null && !company.mlsConfig.isNullOrEmpty() && !company.mlsIds.isNullOrEmpty())
                addPageWithTitle(Screen.MLS, company.name, elementId = textPicker.button.mls.key)
        }

        // The plain text-banner tab is left out when replacing existing text.
        if (!replaceText)
            addPage(Screen.TEXT_BANNER_PICKER, R.string.text, elementId = textPicker.button.text.key)

        addPage(Screen.BRAND_KIT_TEXTS, R.string.my_assets, elementId = textPicker.button.brandKit.key)

        if (isInCompanyFlow)
            addPage(Screen.BRAND_KIT_TEXTS, R.string.workspace_assets, elementId = textPicker.button.companyAssets.key)
    }

    override fun setupPage(position: Int, page: Page, pageFragment: ScreenFragment) {
        super.setupPage(position, page, pageFragment)

        pageFragment.args.putBoolean("argAddOwnElements", addOwnElements)

        // The brand-kit context depends on page order. A page placed after the one
        // getPageWithInitialFocus returns for its screen gets the company-assets context. The
        // others get the user-assets context. The context is passed as an ordinal.
        if (page == Screen.BRAND_KIT_TEXTS || page == Screen.MLS) {
            val args = pageFragment.args
            args.putInt(
                "argBrandKitContext",
                (if (position > getPageWithInitialFocus(page)) BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
            )

            args.putBoolean("argEditorReplaceText", replaceText)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments leave both flags false.
        replaceText = arguments?.getBoolean("argEditorReplaceText") ?: false
        addOwnElements = arguments?.getBoolean("argAddOwnElements") ?: false
    }
}
