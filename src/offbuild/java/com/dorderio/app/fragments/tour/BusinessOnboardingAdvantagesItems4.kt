/*
 * Formats a line with image millions and premium video count when usesShutterstock is set;
 * otherwise returns a fixed string resource.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Constants
import com.dorderio.app.utilities.shutterstockImageMillions
import com.dorderio.app.utilities.usesShutterstock
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.logos.R

internal object BusinessOnboardingAdvantagesItems4 : () -> String {
    override fun invoke() = if (usesShutterstock)
        /**
         * maxOf keeps the image figure at least 1, so a result of 0 or below is shown as 1.
         */
        getFormattedString(R.string.unlock_unlimited_access_to_d1_million_shutterstock_images_and_d2_million_videos_etc, maxOf(1, shutterstockImageMillions(true)), Constants.NUMBER_OF_PREMIUM_VIDEOS_AVAILIBLE)
    else
        getStringResource(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
}
