package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.AutoCompleteTextView

/**
 * AppCompat's search view, with its query field at hand.
 */
open class SearchView : androidx.appcompat.widget.SearchView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The field the query is typed in, which shows the suggestions.
     */
    val autoComplete: AutoCompleteTextView? get() = findViewById(androidx.appcompat.R.id.search_src_text)
}
