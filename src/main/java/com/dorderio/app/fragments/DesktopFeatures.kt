/*
 * Screen that shows the user's company domain, copies it as an https link when tapped, closes its
 * activity from the got-it button, and reveals the seat-management section only for users allowed
 * to manage seats.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.dorderio.app.Hosts
import com.dorderio.app.Screen
import com.dorderio.app.utilities.canManageSeats
import com.dorderio.app.utilities.userCompany
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.copyToClipboard
import com.dorderio.logos.R

class DesktopFeatures : ScreenFragment() {
    override val screen = Screen.DESKTOP_FEATURES
    override val layoutId: Int = R.layout.fragment_desktop_features

    // Company subdomain followed by the host part of the app URL, or empty without a company
    private val domain by lazy {
        userCompany()?.subdomain
            ?.let { "$it.${Hosts.emailLogo.url().substringAfter("//").substringBefore("/")}" }
            ?: ""
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.bDomain).run {
            text = domain

            setOnClickListener {
                context?.copyToClipboard("https://$domain", R.string.link_copied_to_clipboard, R.string.error)
            }
        }

        requireView().findViewById<View>(R.id.bGotIt).setOnClickListener { activity?.finish() }

        // Visibility is only ever set to visible here; otherwise the layout's own setting stays in
        // effect.
        if (canManageSeats())
            requireView().findViewById<View>(R.id.llManageSeats).visibility = View.VISIBLE
    }
}
