/*
 * Tag input that shows each entry as a removable chip next to a text field with a suggestion
 * dropdown. Typed text is committed on the Done or Next action, and a picked suggestion is
 * committed on click. Each commit adds a chip to the group and its text to items, and closing a
 * chip removes both. The group's first child is fixed: chips are inserted just after it, and
 * removeChips never takes it out. Items survive recreation through a Bundle, and setEditMode
 * toggles the close icons and the text field.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.HorizontalScrollView
import androidx.core.view.children
import androidx.core.view.isVisible
import com.dorderio.core.base.dpToPx
import com.dorderio.core.util.inputMethodManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.dorderio.core.R

class AutoCompleteChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private val chipGroup: ChipGroup
    private val editText: AutoCompleteEditText
    /**
     * Holds the list last passed to setSuggestions; a null list becomes empty.
     */
    private var suggestions = emptyList<String>()

    /**
     * Case-sensitive set, while duplicate checks on the chips ignore case.
     */
    val items = mutableSetOf<String>()

    private var backgroundColor: Int? = null
    private var closeIcon: Drawable? = null
    private var closeIconTint: ColorStateList? = null
    private var cornerRadius: Float? = null
    private var background: Drawable? = null
    private var minHeight: Float? = null

    companion object {
        const val superStateKey = "SUPER_STATE_KEY"
        const val itemsStateKey = "ITEMS_STATE_KEY"
    }

    init {
        // Inflates the layout into this view; both lookups below depend on it.
        inflate(context, R.layout.view_auto_complete_chip, this)

        chipGroup = findViewById(R.id.chipGroup)
        editText = findViewById(R.id.etAutoComplete)

        isFocusable = true
        isFocusableInTouchMode = true

        setupEditText()

        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.AutoCompleteChipView,
            0, 0
        )

        // Reads the attributes after setupEditText. backgroundColor, cornerRadius and minHeight
        // always get a value here (0, 0 and 32dp when absent), so every chip gets them. The close
        // icon and its tint stay null when absent, and chips then keep their own.
        try {
            val hint = attributes.getString(R.styleable.AutoCompleteChipView_chipHint)
            val threshold = attributes.getInt(R.styleable.AutoCompleteChipView_chipThreshold, 1)

            val imeOption = attributes.getInt(R.styleable.AutoCompleteChipView_chipImeOptions, EditorInfo.IME_ACTION_DONE)
            backgroundColor = attributes.getInt(R.styleable.AutoCompleteChipView_chipBackgroundColor, 0)
            closeIcon = attributes.getDrawable(R.styleable.AutoCompleteChipView_chipCloseIcon)
            closeIconTint = attributes.getColorStateList(R.styleable.AutoCompleteChipView_chipCloseIconTint)
            cornerRadius = attributes.getDimension(R.styleable.AutoCompleteChipView_chipCornerRadius, 0f)
            background = attributes.getDrawable(R.styleable.AutoCompleteChipView_chipBackground)
            // Like chipHint for the field, chipBackground is the background of the whole view
            background?.let { setBackground(it) }
            minHeight = attributes.getDimension(R.styleable.AutoCompleteChipView_chipMinHeight, dpToPx(32f))

            editText.setHint(hint)
            editText.threshold = threshold
            editText.imeOptions = imeOption

        } finally {
            attributes.recycle()
        }
    }

    fun setupEditText() {
        editText.post {
            // Posted so it runs on a later main-thread pass. Example: 1080px wide at density 2
            // gives 1080 - 32 - 32 = 1016px.
            editText.dropDownWidth = resources.displayMetrics.widthPixels - dpToPx(16f).toInt() - dpToPx(16f).toInt()
        }

        // Next and Done both commit the typed text and return true, which consumes the action.
        // Other actions return false and keep their default handling.
        editText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    commitInput(editText.text.toString())
                    true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    commitInput(editText.text.toString())
                    true
                }
                else -> false
            }
        }

        // Items that are not Strings are ignored.
        editText.setOnItemClickListener { _, _, position, _ ->
            val selectedItem = editText.adapter?.getItem(position) as? String
            selectedItem?.let { commitInput(it) }
        }


        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                editText.showDropDown()
            }
        }
    }


    /**
     * Index 1 puts each new chip right after the fixed first child, so the newest chip comes
     * first.
     */
    fun addChip(text: String) {
        val chip = Chip(context).apply {
            this.text = text

            this@AutoCompleteChipView.minHeight?.let { chipMinHeight = it }
            this@AutoCompleteChipView.cornerRadius?.let { chipCornerRadius = it }
            this@AutoCompleteChipView.backgroundColor?.let { chipBackgroundColor = ColorStateList.valueOf(it) }
            this@AutoCompleteChipView.closeIcon?.let { closeIcon = it }
            this@AutoCompleteChipView.closeIconTint?.let { closeIconTint = it }

            // Close icons show only in edit mode, while the text field is shown.
            isCloseIconVisible = editText.isVisible

            layoutDirection = View.LAYOUT_DIRECTION_LOCALE

            // Removes both the chip view and its text from items, so the two stay in step.
            setOnCloseIconClickListener {
                chipGroup.removeView(this)
                items.remove(text)
            }
        }

        chipGroup.addView(chip, 1)
        items.add(text)
    }

    /**
     * Null gives an empty set. Because addChip inserts at index 1, items [a, b, c] end up as first
     * child, c, b, a.
     */
    fun setItems(items: Set<String>?) {
        this.items.clear()
        this.items.addAll(items ?: emptySet())
        removeChips()
        this.items.forEach { addChip(it) }
    }

    fun removeChips() {
        // Keeps the group's first child
        if (chipGroup.childCount > 1) {
            chipGroup.removeViews(1, chipGroup.childCount - 1)
        }
    }

    /**
     * Trimmed text that is blank or already a chip (ignoring case) is not added, but the field is
     * cleared in every case. Example: with "Kotlin" present, " kotlin " is dropped.
     */
    fun commitInput(input: String) {
        val text = input.trim()
        if (text.isNotEmpty() && !containsChip(text)) {
            addChip(text)
        }
        editText.text?.clear()
    }

    fun containsChip(text: String): Boolean {
        return (0 until chipGroup.childCount).any { index ->
            chipGroup.getChildAt(index) is Chip &&
                    (chipGroup.getChildAt(index) as Chip).text.toString().equals(text, ignoreCase = true)
        }
    }

    /**
     * Clears the touch listener and the adapter, then removes the chips, keeping the group's first
     * child.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setOnTouchListener(null)
        editText.setAdapter(null)
        removeChips()
    }

    /**
     * Wraps the super state and a copy of items in one Bundle under the two companion keys.
     */
    override fun onSaveInstanceState(): Parcelable? {
        return Bundle().apply {
            putParcelable(superStateKey, super.onSaveInstanceState())
            putStringArrayList(itemsStateKey, ArrayList(items))
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            super.onRestoreInstanceState(state.getParcelable(superStateKey))

            // Chips are rebuilt on a later main-thread pass instead of inside the restore call.
            post { setItems(state.getStringArrayList(itemsStateKey)?.toSet() ?: emptySet()) }
        } else {
            super.onRestoreInstanceState(state)
        }
    }


    fun setEditMode(isEdit: Boolean) {
        chipGroup.children.forEach { (it as? Chip)?.isCloseIconVisible = isEdit }
        editText.isVisible = isEdit

        // While editing, a touch down anywhere focuses the field, opens the keyboard and dropdown
        // and calls performClick. Returning false lets normal touch handling go on.
        if (isEdit)
            setOnTouchListener { _, event ->
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    editText.requestFocus()
                    context.inputMethodManager.showSoftInput(editText, 0)
                    editText.showDropDown()
                    performClick()
                }
                false
            }
        else
            setOnTouchListener(null)
    }

    fun setSuggestions(items: List<String>?) {
        suggestions = items ?: emptyList()
        // A new adapter is built on every call and replaces the previous one.
        val adapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, suggestions)
        editText.setAdapter(adapter)
    }
}
