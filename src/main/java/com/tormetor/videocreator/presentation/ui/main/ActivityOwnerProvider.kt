/*
 * Defers the host-activity lookup until invoked; requireActivity throws if the fragment is not
 * attached then.
 */
package com.tormetor.videocreator.presentation.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

// Supplies the fragment's host activity
class ActivityOwnerProvider(private val fragment: Fragment) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity = fragment.requireActivity()
}
