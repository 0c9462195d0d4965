/*
 * Builds a display string on each call by formatting a string resource with the configured package
 * count.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Constants
import com.dorderio.core.base.getFormattedString
import com.dorderio.logos.R

internal object BusinessOnboardingAdvantagesItems2 : () -> String {
    override fun invoke() = getFormattedString(R.string.use_d_custom_marketing_materials, Constants.NUMBER_OF_PACKAGES_AVAILIBLE)
}
