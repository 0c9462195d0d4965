package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.core.util.toast
import com.dorderio.logos.R

fun Fragment.showGenericError() {
    toast(getString(R.string.something_went_wrong_please_try_again))
}
