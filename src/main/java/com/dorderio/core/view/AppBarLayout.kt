/*
 * Material app bar that keeps its own selected state to itself, because dispatchSetSelected has an
 * empty body and never passes it to the children.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet

open class AppBarLayout : com.google.android.material.appbar.AppBarLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun dispatchSetSelected(selected: Boolean) {
        // The selected state is not passed on to the children
    }
}
