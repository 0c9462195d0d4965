/*
 * Yields the host activity when invoked; calling it before attachment or after detachment throws.
 */
package com.tormetor.videocreator.presentation.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class ActivityExtrasProvider(private val fragment: Fragment) : () -> FragmentActivity {
    override fun invoke(): FragmentActivity = fragment.requireActivity()
}
