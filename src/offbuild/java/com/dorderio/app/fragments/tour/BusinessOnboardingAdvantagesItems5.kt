/*
 * Returns the plural string resource resolved through getPluralString, passing the team size limit
 * as its count on each call.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.utilities.Constants
import com.dorderio.core.base.getPluralString
import com.dorderio.logos.R

internal object BusinessOnboardingAdvantagesItems5 : () -> String {
    override fun invoke() = getPluralString(R.plurals.p_invite_d_team_members_and_collaborate, Constants.TEAM_SIZE_LIMIT)
}
