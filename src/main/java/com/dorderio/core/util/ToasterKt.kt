package com.dorderio.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.Config
import com.dorderio.core.base.activity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.getStringResource
import me.drakeet.support.toast.ToastCompat
import java.util.concurrent.CancellationException
import kotlin.math.min

// region SIMPLE TOASTS

/**
 * Cancels all tracked toasts through the fragment's activity and then calls [andDo]. Without an
 * activity [andDo] is called right away.
 */
fun Fragment.eatAllToastsFromFragment(andDo: (() -> Unit)? = null): Unit? =
        if (activity != null) activity?.eatAllToasts(andDo) else andDo?.invoke()

/**
 * Cancels and forgets every tracked toast on the UI thread, then calls [andDo].
 */
fun Context.eatAllToasts(andDo: (() -> Unit)? = null) {
    runOnUiThread {
        synchronized(ToastRegistry) {
            for (toast in ToastRegistry.currentToasts) {
                try {
                    toast.cancel()
                } catch (e: Throwable) {
                    // Cancellation is rethrown so coroutine cancellation still propagates. Any
                    // other failure is only logged.
                    if (e is CancellationException) throw e
                    logException(Log.ERROR, e)
                }
            }

            // Delayed removals that run after this clear find nothing and do nothing.
            ToastRegistry.currentToasts.clear()
        }

        andDo?.invoke()
    }
}

fun Fragment.iToastFromFragment(sequence: CharSequence?) = activity?.iToast(sequence)

fun Fragment.iToastResFromFragment(@StringRes messageId: Int?) = iToastFromFragment(messageId?.let { getStringResource(it) })

/**
 * Shows a toast on the UI thread unless the activity is going away, and tracks it so that
 * [eatAllToasts] can cancel it.
 */
fun Context?.iToast(sequence: CharSequence?) {
    if (this == null || sequence == null) return

    try {
        runOnUiThread {
            // A context with no activity still shows the toast. Only a finishing or destroyed
            // activity suppresses it.
            if (activity.let { it == null || (!it.isDestroyed && !it.isFinishing) })
                try {
                    // Only short messages with few words get a short toast
                    val duration = if (sequence.length < 30 && sequence.split(' ').dropLastWhile { it.isEmpty() }.toTypedArray().size < 8) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
                    val toast = ToastCompat.makeText(applicationContext, sequence, duration)
                        .apply { if (Config.toastBackgroundRes != 0) baseToast.view?.setBackgroundResource(Config.toastBackgroundRes) }

                    toast.show()

                    // The base toast is tracked, as ToastCompat does not hand cancel on to it.
                    // Additions and the delayed removal both lock the registry, so they never
                    // change the set at the same time.
                    synchronized(ToastRegistry) {
                        ToastRegistry.currentToasts += toast.baseToast
                    }

                    // Stop tracking the toast once it is gone
                    runDelayed(5000L) {
                        synchronized(ToastRegistry) {
                            ToastRegistry.currentToasts -= toast.baseToast
                        }
                    }

                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logException(Log.ERROR, e)
                }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logException(Log.ERROR, e)
    }
}

/**
 * Same as [iToast] for a string resource.
 */
fun Context?.iToastRes(@StringRes messageId: Int?) {
    if (this != null && messageId != null)
        iToast(getStringResource(messageId))
}

fun View.toastRes(@StringRes messageId: Int) =
        toastText(getStringResource(messageId))

/**
 * Shows a toast next to this view, below it when the view is in the upper half of the screen and
 * above it otherwise.
 */
@SuppressLint("RtlHardcoded", "ShowToast")
fun View.toastText(message: CharSequence): Boolean {
    // Blank text returns false, so a long click on the view is not consumed.
    if (message.trim().isEmpty())
        return false

    val toast: Toast = try {
        ToastCompat.makeText(context.applicationContext, message, Toast.LENGTH_SHORT)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logException(Log.ERROR, e)
        null
    } ?: return false

    if (Config.toastBackgroundRes != 0) {
        toast.view?.setBackgroundResource(Config.toastBackgroundRes)
    }

    // Visible display frame of the activity window
    val displayFrame = Rect()
    context.activity?.window?.decorView?.getWindowVisibleDisplayFrame(displayFrame)

    // View location in the window, corrected with the display frame
    val location = IntArray(2)
    getLocationInWindow(location)
    val x: Int = location[0] - displayFrame.left
    val y: Int = location[1] - displayFrame.top

    val displayMetrics = resources.displayMetrics
    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.UNSPECIFIED)

    toast.view?.let { toastView ->
        toastView.measure(widthMeasureSpec, heightMeasureSpec)

        val width = min(toastView.measuredWidth, displayFrame.width())
        val height = min(toastView.measuredHeight, displayFrame.height())

        // Centred on the view
        val centeredX: Int = x + ((this.width - width) / 2)
        // Full width toasts are centred horizontally, any other toast is placed from the left
        val horizontalGravity = if (centeredX <= 0 && width >= displayFrame.width()) {
            Gravity.CENTER_HORIZONTAL
        } else {
            Gravity.LEFT
        }

        val centeredY: Int =
            if (y - height < (displayMetrics.heightPixels / 2)) // Show below in the upper half of the screen, otherwise above
                y + this.height
            else
                y - height * 2

        // Offset by half the toast height
        val correctedY = height / 2 + centeredY

        toast.setGravity(Gravity.TOP or horizontalGravity, centeredX, correctedY)
    }

    toast.show()
    return true
}

/**
 * A plain tracked toast, for callers that have no view to place it by.
 */
fun Fragment.toastText(message: CharSequence) = iToastFromFragment(message)

val isToasterEmpty: Boolean
    get() = ToastRegistry.currentToasts.isEmpty()

fun View.setLongClickToastRes(@StringRes messageId: Int) {
    setOnLongClickListener {
        // The result of toastText is the listener's return value, so a blank message leaves the
        // long click unconsumed.
        toastText(getStringResource(messageId))
    }
}

fun View.setLongClickToast(sequence: CharSequence?) =
        if (sequence != null)
            setOnLongClickListener { toastText(sequence) }
        else
            setOnLongClickListener(null)

// endregion
