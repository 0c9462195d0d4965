/*
 * Search view that shows suggestions through an ArrayAdapter. Cursor adapters passed to
 * setSuggestionsAdapter are dropped.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.cursoradapter.widget.CursorAdapter

open class ArrayAdapterSearchView : SearchView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setSuggestionsAdapter(adapter: CursorAdapter) {
        // Suggestions are shown through [adapter] instead
    }

    /**
     * The adapter goes to autoComplete only when that is not null. A null value clears it there
     * and skips the refresh.
     */
    var adapter: ArrayAdapter<Any>? = null
        set(value) {
            field = value
            autoComplete?.setAdapter(value)
            value?.notifyDataSetChanged()
        }
}
