/*
 * Returns one of two string resources, chosen by the usesShutterstock flag, which is checked again
 * on every invocation.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.usesShutterstock
import com.dorderio.core.base.getStringResource
import com.dorderio.logos.R

internal object BusinessOnboardingAdvantagesItems3 : () -> String {
    override fun invoke() = getStringResource(if (usesShutterstock) R.string.access_the_worlds_largest_stock_library else R.string.use_millions_of_stock_images)
}
