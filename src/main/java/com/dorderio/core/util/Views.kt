package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.activity
import com.google.android.material.textfield.TextInputLayout
import java.text.DecimalFormat
import java.text.NumberFormat

val Context.layoutInflater: LayoutInflater get() = LayoutInflater.from(this)

val Context.inputMethodManager: InputMethodManager get() = getSystemService(InputMethodManager::class.java)

/**
 * The hosting ToolbarActivity, null when the view or fragment is not in one.
 */
val View.toolbarActivity: ToolbarActivity? get() = context.activity as? ToolbarActivity

val Fragment.toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity

fun TextView.setTextResource(@StringRes text: Int) = setText(text)

fun ImageView.setImage(@DrawableRes image: Int) = setImageResource(image)

/**
 * Tints the image with the colour; 0 clears the tint.
 */
fun ImageView.setImageTint(@ColorInt color: Int) {
    if (color == 0) clearColorFilter() else setColorFilter(color)
}

fun View.setPaddingTop(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

/**
 * The TextInputLayout that holds this field, null when there is none.
 */
fun View.textInputLayout(): TextInputLayout? =
    generateSequence(parent) { it.parent }.firstOrNull { it is TextInputLayout } as? TextInputLayout

/**
 * Hides the keyboard that the dialog's focused field opened.
 */
fun Dialog.hideKeyboard() {
    val view = currentFocus ?: window?.decorView ?: return
    context.inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * The percent sign of the format's locale.
 */
fun percentText(format: NumberFormat): String = ((format as? DecimalFormat)?.decimalFormatSymbols?.percent ?: '%').toString()
