package com.dorderio.core.util

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.R
import com.dorderio.core.base.activity
import com.dorderio.core.base.formatIntWithSeparators
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.percentFormat
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Returns the builder that was instantiated, or null if the fragment isn't attached.
 */
fun Fragment.alertCompatSelector(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (index: Int) -> Unit
): AlertBuilder<AlertDialog>? =
    activity?.alertCompatSelector(title, items) { i ->
        if (isAlive)
            onClick(i) // The fragment may no longer be usable by the time an item is picked
    }

/**
 * Returns the builder that was instantiated.
 *
 * @param onClick The listener for the item selection with relative index
 */
fun Context.alertCompatSelector(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (index: Int) -> Unit
): AlertBuilder<AlertDialog> {
    // A new builder per call. Nothing is shown until the caller shows it.
    val builder = appCompatAlertBuilderFactory().invoke(this)

    if (title != null)
        builder.setTitle(title)

    // The dialog's own click arguments are dropped and only the picked index is passed on.
    builder.setItems(items) { _, _, i -> onClick(i) }

    return builder
}

/**
 * Returns a [ProgressDialog]. It's up to you to dismiss it when opportune.
 *
 * @param indeterminate Whether the dialog should use an indeterminate style (i.e. a round marquee) or a determinate style (i.e. a numrical progress bar)
 */
private fun Context.createProgressDialog(indeterminate: Boolean, message: CharSequence? = null, title: CharSequence? = null, init: (ProgressDialog.() -> Unit)? = null): ProgressDialog =
    ProgressDialog(this).apply {
        // A determinate dialog also needs the horizontal style, otherwise ProgressDialog keeps the
        // spinner.
        isIndeterminate = indeterminate

        if (!indeterminate)
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

        if (message != null)
            setMessage(message)

        if (title != null)
            setTitle(title)

        // The caller's init runs before show(), so its settings are in place when the dialog first
        // appears.
        init?.invoke(this)
    }.also { it.show() }

fun Dialog.setProgressHeadingRes(@StringRes heading: Int) {
    // The heading view exists only in the custom layouts. On the ProgressDialog fallback the
    // heading goes to the window title instead.
    with(findViewById<View>(R.id.tvProgressHeading) as? TextView) {
        if (this != null) {
            setTextResource(heading)

            visibility = View.VISIBLE
        } else {
            setTitle(heading)
        }
    }
}

fun Dialog.setProgressHeading(heading: String?) {
    with(findViewById<View>(R.id.tvProgressHeading) as? TextView) {
        if (this != null) {
            text = heading

            // A null heading hides the view so no empty row is left in the layout.
            visibility = if (heading != null) View.VISIBLE else View.GONE
        } else {
            setTitle(heading)
        }
    }
}

fun Dialog.setProgressMessageRes(@StringRes message: Int) {
    // Unlike the heading, a message has no fallback: without the view it is silently dropped.
    with(findViewById<View>(R.id.tvProgressMessage) as? TextView) {
        if (this != null) {
            setTextResource(message)

            visibility = View.VISIBLE
        }
    }
}

fun Dialog.setProgressMessage(message: String?) {
    with(findViewById<View>(R.id.tvProgressMessage) as? TextView) {
        if (this != null) {
            text = message

            visibility = if (message != null) View.VISIBLE else View.GONE
        }
    }
}

fun Dialog.setProgress(progress: Int) {
    with(findViewById<View>(android.R.id.progress) as? ProgressBar) {
        if (this != null) {
            this.progress = progress

            val progressAsDouble = progress.toDouble()
            // Percentage of max, e.g. progress 30 of max 200 gives 15.0, shown as 15 with the
            // percent sign. With max 0 the result is not finite, so max is expected to be above
            // zero.
            val pct = 100.0 * progressAsDouble / max
            val pctAsInt = pct.roundToInt()
            val pctText = "${pctAsInt.formatIntWithSeparators()}${percentText(percentFormat())}"

            (this@setProgress.findViewById<View>(R.id.progress_number) as? TextView)?.run {
                // The raw count is shown only when it differs from the percentage. With max 100
                // and progress 30 both are 30, so the number view is blanked to avoid repeating
                // it.
                text = if (progressAsDouble != pct) progress.formatIntWithSeparators() else null
            }

            (this@setProgress.findViewById<View>(R.id.progress_percent) as? TextView)?.text = pctText
        }
    }
}

/**
 * Returns the dialog that was instantiated.
 */
fun Context.showCheckBoxDialogRes(
    @StringRes checkBoxText: Int,
    @StringRes title: Int,
    @StringRes message: Int? = null,
    currentValue: Boolean = false,
    init: (AlertBuilder<AlertDialog>.(View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? = showCheckBoxDialog(getStringResource(checkBoxText), getStringResource(title),
    message?.let { getStringResource(it) }, currentValue, init, onCheckedChange)

/**
 * Returns the dialog that was instantiated.
 */
fun Context.showCheckBoxDialog(
    checkBoxText: String,
    title: String,
    message: String? = null,
    currentValue: Boolean = false,
    init: (AlertBuilder<AlertDialog>.(View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? {
    val dialogView = layoutInflater.inflate(R.layout.dialog_check_box, activity?.window?.decorView as? ViewGroup, false)

    val controlCheckBox = dialogView.findViewById<CompoundButton>(android.R.id.checkbox)

    with(controlCheckBox) {
        // The value is set before the listener is attached, so the initial state does not fire
        // onCheckedChange.
        isChecked = currentValue
        text = checkBoxText
        setOnCheckedChangeListener { _, checked -> onCheckedChange(checked) }
    }

    return alertCompatCustom(title, dialogView, message) {
        // Without a custom configuration the builder gets the default one
        if (init != null) init(this, dialogView) else setOnCancelListener(CheckBoxDialogListener)
    }.showDialogWithButtonDescriptions()
}

/**
 * Returns the dialog that was instantiated, or null if the fragment isn't attached.
 */
fun Fragment.showCheckBoxDialogForFragmentRes(
    @StringRes checkBoxText: Int,
    @StringRes title: Int,
    @StringRes message: Int ? = null,
    currentValue: Boolean = false,
    init: (AlertBuilder<AlertDialog>.(View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? =
    activity?.showCheckBoxDialogRes(checkBoxText, title, message, currentValue, init, onCheckedChange)

/**
 * Returns the dialog that was instantiated, or null if the fragment isn't attached.
 */
fun Fragment.showCheckBoxDialogForFragment(
    checkBoxText: String,
    title: String,
    message: String? = null,
    currentValue: Boolean = false,
    init: (AlertBuilder<AlertDialog>.(View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? =
    activity?.showCheckBoxDialog(checkBoxText, title, message, currentValue, init, onCheckedChange)

/**
 * @return The dialog as instantiated
 */
fun Context.showEditTextDialogRes(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: (EditText.() -> Unit)? = null,
    onSubmit: (text: String) -> Int? /* err message */
): AlertDialog? =
    showEditTextDialog(getStringResource(title), getStringResource(hint), message?.let { getStringResource(it) }, currentValue,
        inputTypeFlags, init, onSubmit)

/**
 * @return The dialog as instantiated
 */
fun Context.showEditTextDialog(
    title: String,
    hint: String,
    message: String? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: (EditText.() -> Unit)? = null,
    onSubmit: (text: String) -> Int? /* err message */
): AlertDialog? {
    // The decor view is passed only for layout params, since attachToRoot is false. It may be null
    // when no activity window exists.
    val dialogView = layoutInflater.inflate(R.layout.dialog_edit_text, activity?.window?.decorView as? ViewGroup, false)
    val ti = dialogView.findViewById<TextInputLayout>(android.R.id.inputArea)
    val et = dialogView.findViewById<EditText>(android.R.id.input)

    // A password variation gets the show/hide toggle.
    if ((inputTypeFlags and InputType.TYPE_MASK_VARIATION) in listOf(InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
        ti.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

    ti.hint = hint

    // Variation flags only take effect within a class, so the text class is added when none is given.
    et.inputType = if (inputTypeFlags and InputType.TYPE_MASK_CLASS == 0) inputTypeFlags or InputType.TYPE_CLASS_TEXT else inputTypeFlags
    et.imeOptions = EditorInfo.IME_ACTION_DONE

    et.setText(currentValue)

    // EditTextDialogConfigurer gives the dialog its OK and Cancel buttons.
    val d = alertCompatCustom(title, dialogView, message, EditTextDialogConfigurer).showDialogWithButtonDescriptions()

    et.setOnDoneAction { et.submitEditText(onSubmit, d) }

    // Runs after the listeners are attached, so the caller can still override IME or editor
    // settings.
    init?.invoke(et)

    // Buttons exist only after show(). Replacing the click listener also replaces AlertDialog's
    // own dismiss on click, so the dialog stays open until onSubmit returns null.
    d?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
        et.submitEditText(onSubmit, d)
    }

    return d
}

/**
 * @return The dialog as instantiated
 */
fun Fragment.showEditTextDialogForFragmentRes(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    initialText: String? = null,
    inputType: Int = 0,
    init: (EditText.() -> Unit)? = null,
    onSubmit: (text: String) -> Int? /* err message */
): AlertDialog? =
    activity?.showEditTextDialogRes(title, hint, message, initialText, inputType, init, onSubmit)

/**
 * @return The dialog as instantiated
 */
fun Fragment.showEditTextDialogForFragment(
    title: String,
    hint: String,
    message: String? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: (EditText.() -> Unit)? = null,
    onSubmit: (text: String) -> Int? /* err message */
): AlertDialog? =
    activity?.showEditTextDialog(title, hint, message, currentValue, inputTypeFlags, init, onSubmit)

private fun EditText.submitEditText(onSubmit: (text: String) -> Int?, dialog: AlertDialog?) {
    // A previous error is cleared first, so it does not stick after a valid retry.
    clearError()

    val errorResId = onSubmit(textOf())

    // A non-null result is a string resource shown as the field error, and the dialog stays open.
    if (errorResId != null)
        showError(errorResId)
    else
        dialog?.dismissDialog()
}

fun <D : DialogInterface> Context.buildMessageDialog(
    factory: AlertBuilderFactory<D>,
    message: String,
    title: String? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> {
    val builder = factory(this)

    if (title != null)
        builder.setTitle(title)

    builder.setMessage(message)

    // Runs last, so the caller can override the title and message set above.
    init?.invoke(builder)

    return builder
}

fun <D : DialogInterface> Fragment.buildMessageDialogForFragment(
    factory: AlertBuilderFactory<D>,
    message: String,
    title: String? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D>? =
    activity?.buildMessageDialog(factory, message, title, init)

fun <D : DialogInterface> Context.buildAlertDialog(
    factory: AlertBuilderFactory<D>,
    @StringRes messageResource: Int,
    @StringRes titleResource: Int? = null,
    init: (AlertBuilder<D>.() -> Unit)? = null
): AlertBuilder<D> {
    val builder = factory(this)

    if (titleResource != null)
        builder.setTitleRes(titleResource)

    builder.setMessageRes(messageResource)

    // Runs last, so the caller can override the title and message set above.
    init?.invoke(builder)

    return builder
}

fun <D : DialogInterface> Context.buildDialog(
    factory: AlertBuilderFactory<D>,
    init: AlertBuilder<D>.() -> Unit,
): AlertBuilder<D> =
    factory(this).also { it.init() }

/**
 * Returns the dialog that was instantiated without the ability to cancel. The buttons' descriptions are automatically
 * defaulted if not provided.
 */
fun AlertBuilder<AlertDialog>?.showNonCancelableDialog(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? =
    showDialogWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)?.apply {
        // Applied after show, and only if showing succeeded.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

/**
 * Returns the dialog that was instantiated, or null if the fragment isn't attached.
 *
 * @param indeterminate Whether the dialog should use an indeterminate style (i.e. a round marquee) or a determinate
 * style (i.e. a numrical progress bar)
 */
fun Fragment.createProgressDialogResForFragment(
    @StringRes message: Int? = null,
    @StringRes heading: Int? = null,
    indeterminate: Boolean = true
): Dialog? =
    activity?.createProgressDialogRes(message, heading, indeterminate)

/**
 * Returns the dialog that was instantiated.
 *
 * @param indeterminate Whether the dialog should use an indeterminate style (i.e. a round marquee) or a determinate
 * style (i.e. a numrical progress bar)
 */
fun Context.createProgressDialogRes(
    @StringRes message: Int? = null,
    @StringRes heading: Int? = null,
    indeterminate: Boolean = true,
): Dialog? =
    showProgressDialog(message?.let { getString(it) }, heading?.let { getString(it) }, indeterminate)

fun Fragment.createCustomProgressDialogForFragment(
    message: String? = null,
    heading: String? = null,
    indeterminate: Boolean = true
): Dialog? =
    activity?.showProgressDialog(message, heading, indeterminate)

/**
 * Returns a dialog instance that uses the default progress bar drawable but has the given layout, falling back to a
 * [ProgressDialog] if that fails.
 *
 * @param indeterminate Whether the progress bar should use an indeterminate style (i.e. a round marquee) or a determinate
 * style (i.e. a numrical progress bar)
 */
fun Context.showProgressDialog(
    message: String? = null,
    heading: String? = null,
    indeterminate: Boolean = true
): Dialog? {
    // The flag, not a null result, decides on the fallback. showDialogWithButtonDescriptions
    // catches its own failures and returns null, so a failed show ends with null here instead of a
    // ProgressDialog.
    var caughtException = false
    var result: Dialog? = null

    try {
        val inflater = layoutInflater
        // Determinate and indeterminate use separate layouts, so setProgress works only with the
        // determinate one.
        val res = if (indeterminate) R.layout.dialog_progress_custom_indeterminate else R.layout.dialog_progress_custom_determinate
        val decorView = (activity?.window?.decorView as? ViewGroup)
        val dialogView = inflater.inflate(res, decorView, false)

        // True when the layout has a heading view. The heading then goes into that view only, and
        // the dialog title stays unset, so it never shows twice.
        val hasTitleView = if (heading != null) {
            (dialogView.findViewById<View>(R.id.tvProgressHeading) as? TextView)?.apply {
                this.text = heading
                visibility = View.VISIBLE
            } != null
        } else /* heading == null */ { // The layout may not contain a heading view at all
            (dialogView.findViewById<View>(R.id.tvProgressHeading) as? TextView) != null
        }

        if (message != null) {
            // Typed as non-null: if the layout lacks this view the assignment throws, and the
            // catch below swaps in a plain ProgressDialog.
            val messageView: TextView = dialogView.findViewById(R.id.tvProgressMessage)
            messageView.text = message
            messageView.visibility = View.VISIBLE
        }

        result = alertCompat {
            if (heading != null && !hasTitleView)
                setTitle(heading)

            setCustomView(dialogView)
        }.showDialogWithButtonDescriptions()
    } catch (e: Throwable) {
        // Cancellation must reach the coroutine machinery, so it is rethrown rather than logged
        // and swallowed.
        if (e is CancellationException)
            throw e

        logException(Log.ERROR, e)
        caughtException = true
    }

    return if (!caughtException)
       result
    else try {
        // Used only after the custom layout failed. Its failure is logged too, and the caller then
        // gets null.
        createProgressDialog(indeterminate, message, heading)
    } catch (e: Throwable) {
        if (e is CancellationException)
            throw e

        logException(Log.ERROR, e)
        null
    }
}

fun Context.createMessageDialog(message: String, title: String? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    buildMessageDialog(appCompatAlertBuilderFactory(), message, title, init)

fun Context.createAlertDialog(@StringRes message: Int, @StringRes title: Int? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    buildAlertDialog(appCompatAlertBuilderFactory(), message, title, init)

fun Context.alertCompat(init: AlertBuilder<AlertDialog>.() -> Unit): AlertBuilder<AlertDialog> =
    buildDialog(appCompatAlertBuilderFactory(), init)

fun Context.alertCompat(message: String, title: String? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    createMessageDialog(message, title, init)

fun Context.alertCompat(@StringRes message: Int, @StringRes title: Int? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog> =
    createAlertDialog(message, title, init)

fun Fragment.alertCompat(message: String, title: String? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    createMessageDialogForFragment(message, title, init)

fun Fragment.alertCompat(@StringRes message: Int, @StringRes title: Int? = null, init: (AlertBuilder<AlertDialog>.() -> Unit)? = null): AlertBuilder<AlertDialog>? =
    createAlertDialogForFragmentRes(message, title, init)

fun Fragment.createMessageDialogForFragment(
    message: String,
    title: String? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? =
    activity?.createMessageDialog(message, title, init)

fun Fragment.createAlertDialogForFragmentRes(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? =
    activity?.createAlertDialog(message, title, init)

fun Fragment.createInitDialogForFragment(init: AlertBuilder<AlertDialog>.() -> Unit): AlertBuilder<AlertDialog>? =
    activity?.alertCompat(init)

/**
 * Returns the dialog that was instantiated, or null if there was no builder or showing it failed. The buttons'
 * descriptions are automatically defaulted if not provided.
 */
fun AlertBuilder<AlertDialog>?.showDialogWithButtonDescriptions(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? {
    // A null builder (e.g. no activity available) yields null instead of throwing.
    if (this == null) return null

    return try {
        show().apply {
            hideKeyboard()

            // Each button is optional. Only the buttons the builder defined get a description.
            getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
                contentDescription = positiveContentDescription
            }

            getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
                contentDescription = negativeContentDescription
            }

            getButton(DialogInterface.BUTTON_NEUTRAL)?.apply {
                contentDescription = neutralContentDescription
            }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e

        // A show() failure is logged and turned into null. Callers must handle a missing dialog.
        logException(Log.DEBUG, e)
        null
    }
}

fun Context.alertCompatCustom(
    @StringRes title: Int,
    view: View? = null,
    @StringRes message: Int? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? =
    activity?.alertCompat {
        setTitleRes(title)

        if (message != null)
            setMessageRes(message)

        if (view != null)
            setCustomView(view)

        init?.invoke(this)
    }

fun Context.alertCompatCustom(
    title: String,
    view: View? = null,
    message: String? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? =
    activity?.alertCompat {
        // An empty title is skipped rather than set, so no blank title area is added.
        if (title.isNotEmpty())
            setTitle(title)

        if (message != null)
            setMessage(message)

        if (view != null)
            setCustomView(view)

        init?.invoke(this)
    }

/**
 * Returns the builder that was instantiated, or null if the fragment isn't attached.
 */
fun Fragment.createCustomAlertDialogForFragmentRes(
    @StringRes title: Int,
    view: View? = null,
    @StringRes message: Int? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? =
    activity?.alertCompatCustom(title, view, message, init)

/**
 * Returns the builder that was instantiated, or null if the fragment isn't attached.
 */
fun Fragment.createCustomAlertDialogForFragment(
    title: String,
    view: View? = null,
    message: String? = null,
    init: (AlertBuilder<AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? =
    activity?.alertCompatCustom(title, view, message, init)
