/*
 * Gives fragments a lambda that shows their content; ScreenFragment is tried first, then
 * DialogScreenFragment, and other fragments are unaffected.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment

val Fragment.showContent
    get() = {
        (this as? ScreenFragment)?.setContentVisibility(View.VISIBLE)
            ?: (this as? DialogScreenFragment)?.updateContentVisibility(View.VISIBLE)
    }
