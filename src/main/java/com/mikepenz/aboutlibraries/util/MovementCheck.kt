package com.mikepenz.aboutlibraries.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

class MovementCheck : LinkMovementMethod() {

    // Any exception from the default link handling is swallowed and the touch is treated as consumed.
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent) =
        try {
            super.onTouchEvent(widget, buffer, event)
        } catch (e: Exception) {
            true
        }

    companion object {
        /**
         * Created once on first use and shared by every caller; this class adds no fields of its
         * own.
         */
        val instance: MovementCheck by lazy { MovementCheck() }
    }
}
