package com.dorderio.app.widget

import androidx.annotation.StringRes
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.core.fragment.OptionItem
import com.dorderio.logos.R

/**
 * What can be done with a picked image in its options sheet (LogoOptions), in the order shown.
 */
enum class ImageOption(@StringRes private var titleResId: Int) : OptionItem {
    USE_IN_DESIGN(R.string.use_in_design),
    REMOVE_BACKGROUND(R.string.remove_image_background),
    ADD_TO_ASSETS(R.string.add_to_my_assets),
    REMOVE_WATERMARK(R.string.remove_watermark),
    DOWNLOAD(R.string.download);

    override val titleRes: Int get() = titleResId

    fun setTitleRes(@StringRes title: Int) {
        titleResId = title
    }

    /**
     * Whether the sheet offers the option: removing the watermark is offered only without a paid
     * subscription, which has none.
     */
    fun isDisplayed(): Boolean = this != REMOVE_WATERMARK || !hasPaidSubscription()
}
