/*
 * Turns spinner selections into picker categories. Position 0 maps to an empty category, and any
 * other position maps to the selected item's text. Only a real change updates the picker and
 * reloads its items. A named category also clears the search text and the text view first.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

class SpinnerItemSelectedListener(
    private val spinner: Spinner,
    private val picker: ElementPicker,
    private val views: ElementPicker.ElementPickerViews
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        if (spinner.selectedItem != null) {
            val newCategory = if (position > 0)
                spinner.selectedItem.toString()
            else ""

            // Selecting the current category again does nothing, so no reload happens.
            if (newCategory != picker.category) {
                picker.category = newCategory

                // Going back to position 0 keeps the current search text.
                if (position > 0) {
                    picker.searchText = ""
                    views.textView()?.text = null
                }

                picker.reloadItems()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
