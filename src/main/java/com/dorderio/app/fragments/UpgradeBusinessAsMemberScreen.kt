package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.isCompanyPremium
import com.dorderio.app.utilities.userCompany
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.logos.R

/**
 * Business features for a member of a workspace: only its admins can upgrade it, so the screen
 * says so, or, once the workspace is on a paid plan, that its features are there; OK closes it
 * (into the settings in the latter case, UpgradeBusinessAsMemberActivity.finish).
 */
class UpgradeBusinessAsMemberScreen : ScreenFragment() {
    override val screen = Screen.UPGRADE_BUSINESS_AS_MEMBER

    override val layoutId = R.layout.fragment_upgrade_business_as_member

    override fun onCreateView(savedInstanceState: Bundle?) {
        val workspace = userCompany()?.name.orEmpty()
        requireView().findViewById<TextView>(R.id.tvMessage).text = if (isCompanyPremium)
            getFormattedString(R.string.s_is_on_business_etc, workspace)
        else
            getFormattedString(R.string.ask_an_admin_of_s_to_upgrade_etc, workspace)
        requireView().findViewById<View>(R.id.bOk).setOnClickListener { activity?.finish() }
    }
}
