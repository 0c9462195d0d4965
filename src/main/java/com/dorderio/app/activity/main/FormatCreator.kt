package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.SizeRepository
import com.dorderio.core.base.formatDouble
import com.dorderio.logos.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Makes a format of a custom size: a width and height in one of the size repository's units, given in
 * the implementer's inputs; Create sends it with cmdFormatSelected, as a picked format is sent.
 */
interface FormatCreator {
    fun getUnitToggleGroup(): MaterialButtonToggleGroup?
    fun getWidthInput(): EditText?
    fun getHeightInput(): EditText?
    fun getPrimaryInput(): EditText?
    fun getSecondaryInput(): EditText?
    fun hasSecondaryInput(): Boolean
    fun getActivity(): FragmentActivity?
    fun getFragment(): Fragment
    fun getSizeRepository(): SizeRepository
    fun getFormatsRepository(): FormatsRepository
    fun getCreateButton(): View?

    /**
     * Sets up the inputs: one unit button per unit, the saved unit ("UNIT") or the first checked, and Create.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        val units = getSizeRepository().units
        getUnitToggleGroup()?.let { group ->
            if (group.childCount == 0) units.forEach { unit ->
                group.addView(MaterialButton(group.context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    id = View.generateViewId()
                    text = unit.title
                })
            }
            val saved = units.indexOfFirst { it.id == savedInstanceState?.getString("UNIT") }.coerceAtLeast(0)
            group.getChildAt(saved)?.let { group.check(it.id) }
        }
        getCreateButton()?.setOnClickListener { createFormat() }
    }

    /**
     * Sends the custom format; a width or height that is no positive number is marked on its input.
     */
    fun createFormat() {
        val width = getWidthInput()?.text?.toString()?.toDoubleOrNull()?.takeIf { it > 0 }
        val height = getHeightInput()?.text?.toString()?.toDoubleOrNull()?.takeIf { it > 0 }
        if (width == null) getWidthInput()?.error = getFragment().getString(R.string.enter_a_positive_number)
        if (height == null) getHeightInput()?.error = getFragment().getString(R.string.enter_a_positive_number)
        if (width == null || height == null) return
        val group = getUnitToggleGroup()
        val unit = group?.let { getSizeRepository().units.getOrNull(it.indexOfChild(it.findViewById(it.checkedButtonId))) }?.id ?: "px"
        val format = LayoutFormat().apply {
            key = "custom"
            title = "${width.formatDouble()} × ${height.formatDouble()} $unit"
            this.width = width
            this.height = height
            this.unit = unit
            sizeOnly = true
        }
        Event("cmdFormatSelected", null, getActivity()?.hashCode() ?: 0, null, format).send()
    }
}
