/*
 * Lists the size groups from the size repository as expandable rows of formats and, in a header
 * row, lets the user type a custom width, height and unit. Tapping a format sends a
 * "cmdFormatSelected" event carrying that format, while tapping a group expands or collapses it.
 * The custom-size holder copies each edit into the fragment's width, height and unit fields, which
 * onSaveInstanceState writes into the bundle. The bundle received in onCreate is kept in
 * savedState so the holder, built later, can refill its inputs from it.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.FormatCreator
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.model.BaseFormat
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.test.resize
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.logos.R
import com.google.android.material.button.MaterialButtonToggleGroup

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class FormatSelection : FormatOrder() {
    /**
     * Bundle from onCreate, read when a custom-size holder is built or rebound, and cleared once a
     * new state is saved.
     */
    private var savedState: Bundle? = null
    /**
     * Last parsed width input, or null when the field is empty or not a number; height works the
     * same way.
     */
    private var width: Double? = null
    private var height: Double? = null
    private var unit: String? = null

    override fun onItemLongClick(v: View, position: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
    }

    /**
     * Each size group becomes a BaseFormat whose children are its sizes. A size with a formatId is
     * keyed by that id; otherwise it is keyed by its own id and marked sizeOnly, so formatId null
     * with id "a4" gives key "a4" and sizeOnly true.
     */
    override fun buildItems(): List<BaseFormat> {
        return orderFormats(sizeRepository.groups.map { sg ->
            BaseFormat().apply {
                key = sg.id
                title = sg.title
                formats = sg.sizes.map {
                    LayoutFormat().apply {
                        key = it.formatId ?: it.id
                        title = it.title
                        width = it.dimensions.width
                        height = it.dimensions.height
                        unit = it.unit
                        sizeOnly = it.formatId == null
                    }
                }
            }
        }, false)
    }

    override fun onItemClick(v: View, position: Int) {
        if (items[position] is LayoutFormat)
            // The activity's hashCode goes with the event, or 0 when there is no activity.
            Event("cmdFormatSelected", null, currentActivity()?.hashCode() ?: 0, null, items[position]).send()
        else {
            // Tapping the group that is already expanded collapses it; tapping any other group
            // expands it.
            if (expandedPosition != position)
                expand(position)
            else {
                collapse(position)
            }
        }
    }

    /**
     * -1 is the custom-size row type; every other type is built by the parent.
     */
    override fun createViewHolder(v: View, type: Int) = if (type == -1) CustomSizeViewHolder(v) else super.createViewHolder(v, type)

    override val screen = Screen.FORMAT_SELECTION
    /**
     * Types 1 and -1 have their own layouts, -2 uses the parent's, and any other type is a leaf
     * format row.
     */
    override fun getItemLayout(viewType: Int) = when (viewType) {
        1 -> R.layout.item_format_root
        -1 -> R.layout.item_custom_resize
        -2 -> super.getItemLayout(viewType)
        else -> R.layout.item_format_leaf
    }

    /**
     * The header row is shown only while the list is unfiltered.
     */
    override fun headerCount() = if (!isFiltered()) 1 else 0

    override fun headerViewType() = -2

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Clearing savedState means later rebinds no longer restore from the older bundle.
        savedState = null
        // A null value removes its key, so no value from an earlier save is left behind in the
        // bundle.
        width?.let {
            outState.putDouble(WIDTH_KEY, it)
        } ?: outState.remove(WIDTH_KEY)
        height?.let {
            outState.putDouble(HEIGHT_KEY, it)
        } ?: outState.remove(HEIGHT_KEY)
        unit?.let {
            outState.putString("UNIT", it)
        } ?: outState.remove("UNIT")
    }

    inner class CustomSizeViewHolder(v: View) : SimpleViewHolder(v), FormatCreator {
        private var primaryEditText: EditText? = null
        private var secondaryEditText: EditText? = null

        /**
         * Each view is looked up once on first access; a missing or differently typed view gives
         * null.
         */
        private val createButtonView: View? by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.bCreate) }
        private val unitGroup by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.rgUnit) as? MaterialButtonToggleGroup }
        override fun getUnitToggleGroup() = unitGroup
        private val widthView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.etWidth) as? EditText }
        override fun getWidthInput() = widthView
        private val heightView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.etHeight) as? EditText }
        override fun getHeightInput() = heightView
        override fun getPrimaryInput() = primaryEditText
        override fun getSecondaryInput() = secondaryEditText
        override fun hasSecondaryInput() = secondaryEditText != null
        override fun getActivity() = this@FormatSelection.activity
        override fun getFragment() = this@FormatSelection
        override fun getSizeRepository() = Dorderio.sizeRepository
        override fun getFormatsRepository() = Dorderio.formatsRepository
        override fun getCreateButton() = createButtonView

        /**
         * A row made before the sizes arrived has no unit buttons; it gets them once bound again.
         */
        override fun onPositionChanged(position: Int) {
            if (getUnitToggleGroup()?.childCount == 0) onRestoreInstanceState(savedState)
        }

        init {
            // Restores before the views are registered and before listeners are attached.
            onRestoreInstanceState(savedState)

            resize.textField.width.set(getWidthInput())
            resize.textField.height.set(getHeightInput())

            resize.dropDown.unit.set(getUnitToggleGroup())

            resize.button.resize.set(getCreateButton())

            // Input "12.5" stores 12.5, while "" or "12a" stores null, so the next save removes
            // the key.
            getWidthInput()?.setTextChangedListener { s, _, _, _ -> width = s.toString().toDoubleOrNull() }

            getHeightInput()?.setTextChangedListener { s, _, _, _ -> height = s.toString().toDoubleOrNull() }

            // Set after the listeners, so the restored values are kept for the next save; a value
            // that was not saved leaves its input empty.
            getWidthInput()?.setText(savedState?.takeIf { it.containsKey(WIDTH_KEY) }?.getDouble(WIDTH_KEY)?.toString())
            getHeightInput()?.setText(savedState?.takeIf { it.containsKey(HEIGHT_KEY) }?.getDouble(HEIGHT_KEY)?.toString())

            getUnitToggleGroup()?.addOnButtonCheckedListener { group, checkedId, isChecked ->
                if (isChecked) {
                    // The checked button's position among the group's children picks the unit from
                    // the repository's list. The second button picks units[1], and a position past
                    // the end of the list gives null.
                    unit = Dorderio.sizeRepository.units.getOrNull(group.indexOfChild(group.findViewById(checkedId)))?.id
                }
            }
        }
    }

    companion object {
        const val WIDTH_KEY = "WIDTH"
        const val HEIGHT_KEY = "HEIGHT"
    }
}
