/*
 * Gives fragments a lambda that hides their content with GONE; ScreenFragment is tried first, then
 * DialogScreenFragment, and others are unaffected.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment

val Fragment.hideContent
    get() = {
        (this as? ScreenFragment)?.setContentVisibility(View.GONE)
            ?: (this as? DialogScreenFragment)?.updateContentVisibility(View.GONE)
    }
