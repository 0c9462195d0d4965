/*
 * Gives the app's dialog helpers one builder interface. AppCompatAlertBuilder implements it by
 * passing each call to an AndroidX AlertDialog.Builder, which keeps every setting until show()
 * builds and displays the dialog. The createAlert extensions make a builder, apply the optional
 * title, message and view, then run the caller's init block. showDialog and showSafely display the
 * result, so every setter must be called before show().
 */
package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/**
 * What the dialog helpers set on a dialog before showing it.
 */
interface AlertBuilder<out D : DialogInterface> {
    fun setTitle(title: CharSequence)
    fun setTitleRes(@StringRes title: Int)
    fun setMessage(message: CharSequence)
    fun setMessageRes(@StringRes message: Int)
    fun setCustomView(view: View)
    fun setItems(items: List<CharSequence>, onItemSelected: (DialogInterface, CharSequence, Int) -> Unit)
    fun setOnCancelListener(handler: (DialogInterface) -> Unit)
    fun positiveButton(@StringRes text: Int, handler: (DialogInterface) -> Unit)
    fun negativeButton(@StringRes text: Int, handler: (DialogInterface) -> Unit)
    fun neutralButton(@StringRes text: Int, handler: (DialogInterface) -> Unit)
    fun negativeButton(text: CharSequence, handler: (DialogInterface) -> Unit)
    fun neutralButton(text: CharSequence, handler: (DialogInterface) -> Unit)
    /**
     * These overloads fill in the platform's OK and Cancel labels and call the resource overloads,
     * so an implementation only has to supply the explicit versions.
     */
    fun positiveButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)
    fun negativeButton(handler: (DialogInterface) -> Unit) = negativeButton(android.R.string.cancel, handler)
    fun show(): D
}

class AppCompatAlertBuilder(context: Context) : AlertBuilder<AlertDialog> {
    /**
     * Every setting is stored here until show(). The builder lives as long as this wrapper, so one
     * wrapper can show several dialogs.
     */
    private val builder = AlertDialog.Builder(context)

    override fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    override fun setTitleRes(@StringRes title: Int) {
        builder.setTitle(title)
    }

    override fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun setMessageRes(@StringRes message: Int) {
        builder.setMessage(message)
    }

    override fun setItems(items: List<CharSequence>, onItemSelected: (DialogInterface, CharSequence, Int) -> Unit) {
        // AlertDialog reports only the index of the tapped row, so the label is looked up in the
        // same list. For items ["Edit", "Delete"], tapping the second row calls
        // onItemSelected(dialog, "Delete", 1).
        builder.setItems(items.toTypedArray()) { dialog, which -> onItemSelected(dialog, items[which], which) }
    }

    override fun setOnCancelListener(handler: (DialogInterface) -> Unit) {
        builder.setOnCancelListener(handler)
    }

    override fun setCustomView(view: View) {
        builder.setView(view)
    }

    override fun positiveButton(@StringRes text: Int, handler: (DialogInterface) -> Unit) {
        // The button's which argument is dropped, so the handler receives only the dialog.
        builder.setPositiveButton(text) { dialog, _ -> handler(dialog) }
    }

    override fun negativeButton(@StringRes text: Int, handler: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> handler(dialog) }
    }

    override fun negativeButton(text: CharSequence, handler: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> handler(dialog) }
    }

    override fun neutralButton(text: CharSequence, handler: (DialogInterface) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> handler(dialog) }
    }

    override fun neutralButton(@StringRes text: Int, handler: (DialogInterface) -> Unit) {
        builder.setNeutralButton(text) { dialog, _ -> handler(dialog) }
    }

    /**
     * Creates and shows a dialog from the settings made so far. Later setter calls change only the
     * builder, not the dialog already on screen.
     */
    override fun show(): AlertDialog = builder.show()
}

/**
 * Makes the builder of one kind of dialog.
 */
typealias AlertBuilderFactory<D> = (Context) -> AlertBuilder<D>

/**
 * A constructor reference, so each call to the factory makes a fresh builder for the context it is
 * given.
 */
fun appCompatAlertBuilderFactory(): AlertBuilderFactory<AlertDialog> = ::AppCompatAlertBuilder

fun Context.createAlert(
    title: CharSequence? = null,
    views: View? = null,
    message: CharSequence? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog> = AppCompatAlertBuilder(this).apply {
    // Title, message and view are set before init runs. A setTitle or setMessage inside init
    // therefore replaces them, because the later builder call wins.
    if (title != null) setTitle(title)
    if (message != null) setMessage(message)
    if (views != null) setCustomView(views)
    init?.invoke(this)
}

/**
 * Null once the fragment has left its activity.
 */
fun Fragment.createAlert(
    title: CharSequence? = null,
    views: View? = null,
    message: CharSequence? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = activity?.createAlert(title, views, message, init)

/**
 * Shows the dialog, with the test key as the content description of its window; null without a builder.
 */
fun AlertBuilder<AlertDialog>?.showDialog(testKey: String? = null): AlertDialog? =
    this?.show()?.apply { if (testKey != null) window?.decorView?.contentDescription = testKey }

fun Dialog.dismissDialog() {
    // Only a dialog that is showing is dismissed, so calling this twice, or on a dialog never
    // shown, does nothing.
    if (isShowing) dismiss()
}

/**
 * The builder may be null, for example from Fragment.createAlert after the fragment has left its
 * activity; the result is then null.
 */
fun showDialog(builder: AlertBuilder<AlertDialog>?): AlertDialog? = builder.showDialog()

/**
 * Shows the dialog unless its window is gone (the activity finished meanwhile); the failure is logged.
 */
fun Dialog.showSafely() {
    try {
        show()
    } catch (e: WindowManager.BadTokenException) {
        // The failure is logged at warning level and the caller is not told, so the dialog simply
        // never appears.
        logException(Log.WARN, e)
    }
}

/**
 * Shows the message in a dialog with an OK button; nothing without a context.
 */
fun Context?.showSimpleMessage(message: String): AlertDialog? = this?.alertCompat(message) { positiveButton { } }.showDialog()
