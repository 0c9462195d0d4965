package com.dorderio.core.util

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.TooltipCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.updateLayoutParams
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.activity
import com.google.android.material.bottomsheet.BottomSheetBehavior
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

fun View.setPaddingBottom(bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)

fun View.setPaddingStart(start: Int) = setPaddingRelative(start, paddingTop, paddingEnd, paddingBottom)

/**
 * The same padding on all four sides.
 */
fun View.applyPadding(padding: Int) = setPadding(padding, padding, padding, padding)

fun View.increaseLeftPadding(amount: Int) = setPadding(paddingLeft + amount, paddingTop, paddingRight, paddingBottom)

fun View.increaseRightPadding(amount: Int) = setPadding(paddingLeft, paddingTop, paddingRight + amount, paddingBottom)

fun View.setLeftMargin(margin: Int) = updateLayoutParams<ViewGroup.MarginLayoutParams> { leftMargin = margin }

fun View.setTopMargin(margin: Int) = updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = margin }

/**
 * Sets the visibility (View.VISIBLE, View.INVISIBLE, View.GONE) when it differs.
 */
fun View.updateVisibility(visibility: Int) {
    if (this.visibility != visibility) this.visibility = visibility
}

/**
 * Tints the view's background with the colour.
 */
fun View.tintBackground(@ColorInt color: Int) {
    backgroundTintList = ColorStateList.valueOf(color)
}

/**
 * The colour with its alpha replaced (0-255).
 */
@ColorInt
fun Int.withAlpha(alpha: Int): Int = ColorUtils.setAlphaComponent(this, alpha)

fun TextView.setTextColorRes(@ColorRes color: Int) = setTextColor(ContextCompat.getColor(context, color))

/**
 * The text shown on a long press (and on hover).
 */
fun View.setTooltip(@StringRes text: Int) = TooltipCompat.setTooltipText(this, context.getString(text))

/**
 * Lets the field be typed in, or shows its text only.
 */
fun EditText.setEditable(editable: Boolean) {
    isFocusable = editable
    isFocusableInTouchMode = editable
    isCursorVisible = editable
    if (!editable) clearFocus()
}

/**
 * The behaviour of the bottom sheet that holds the view (a dialog's content), or null when it is in none.
 */
fun View.bottomSheetBehaviorOf(): BottomSheetBehavior<View>? {
    var v: View? = parent as? View
    while (v != null) {
        val params = v.layoutParams
        if (params is CoordinatorLayout.LayoutParams && params.behavior is BottomSheetBehavior<*>) return BottomSheetBehavior.from(v)
        v = v.parent as? View
    }
    return null
}

/**
 * Copies the text to the clipboard and says so with a toast of the success message, or of the error message when
 * the clipboard refuses it.
 */
fun Context.copyToClipboard(text: CharSequence, @StringRes success: Int, @StringRes error: Int) {
    try {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(text, text))
        toast(success)
    } catch (e: Exception) {
        logException(Log.WARN, e)
        toast(error)
    }
}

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

/**
 * Clears the typed card details (number, expiry, CVC) and their errors.
 */
object CardFieldsHelper {
    fun resetFields(vararg fields: EditText) {
        for (field in fields) {
            field.text = null
            field.error = null
        }
    }
}

fun TextView.applyText(text: CharSequence?) = setText(text)
