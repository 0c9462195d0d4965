/*
 * Subclasses the platform progress bar without changes, passing each of the four constructor forms
 * straight to the platform one so layouts can inflate it.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet

/**
 * The core views' progress bar, for layouts and subclasses to name.
 */
open class ProgressBar : android.widget.ProgressBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    /**
     * The four-argument form needs API 21 or higher.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
