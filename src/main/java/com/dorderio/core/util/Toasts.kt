package com.dorderio.core.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * A toast, long when the text is long.
 */
fun Context.toast(text: CharSequence) {
    Toast.makeText(this, text, if (text.length < 30) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
}

fun toast(context: Context?, @StringRes text: Int) = context?.toast(context.getString(text))

@JvmName("toastRes")
fun Context.toast(@StringRes text: Int) = toast(getString(text))

/**
 * Shows nothing once the fragment has left its activity.
 */
fun Fragment.toast(text: CharSequence) {
    context?.toast(text)
}

fun Fragment.toast(@StringRes text: Int) {
    context?.toast(text)
}

/**
 * The toasts shown and not yet gone, so that they can all be cancelled; lock on the object to change the set.
 */
object ToastRegistry {
    val currentToasts = mutableSetOf<Toast>()
}

/**
 * Runs the block on the main thread: at once when called there, else posted.
 */
fun Context.runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(mainLooper).post(block)
}

object ToastUtils {
    /**
     * Shows the view as a toast at the gravity and offsets; a null duration is a short toast.
     */
    @Suppress("DEPRECATION")
    fun showCustomToast(context: Context, text: CharSequence, view: View, gravity: Int, xOffset: Int, yOffset: Int, duration: Int?) {
        Toast(context).apply {
            this.view = view
            setText(text)
            setGravity(gravity, xOffset, yOffset)
            this.duration = duration ?: Toast.LENGTH_SHORT
        }.show()
    }
}
