package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.dorderio.app.model.Event
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.logos.R

/**
 * A pull-out picker with a search field over its pages: what is typed goes to the pages as
 * cmdNewSearchString, with this picker's hash code.
 */
abstract class PagedPickerFragment : PullOutPageBase() {
    val etSearch: EditText by ViewProperty<EditText>(this, R.id.etSearch)

    val btnClearSearch: View by ViewProperty<View>(this, R.id.btnClearSearch)

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        etSearch.visibility = View.VISIBLE
        etSearch.setTextChangedListener { s, _, _, _ ->
            btnClearSearch.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            Event("cmdNewSearchString", s.toString().trim(), hashCode()).send()
        }
        btnClearSearch.setOnClickListener { etSearch.text = null }
    }
}
