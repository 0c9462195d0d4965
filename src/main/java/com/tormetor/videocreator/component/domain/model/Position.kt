/*
 * Where the logo sits over the video: its stored value, its label and its gravity.
 */
package com.tormetor.videocreator.component.domain.model

import android.view.Gravity
import androidx.annotation.StringRes
import com.tormetor.videocreator.R

/**
 * value is what the settings store and fromValue turns it back, so the numbers must stay stable
 * and distinct.
 */
enum class Position(val value: Int, @StringRes val stringResourceId: Int, private val gravity: Int) {
    TOP_LEFT(0, R.string.top_left, Gravity.TOP or Gravity.START),
    TOP_RIGHT(1, R.string.top_right, Gravity.TOP or Gravity.END),
    BOTTOM_LEFT(2, R.string.bottom_left, Gravity.BOTTOM or Gravity.START),
    BOTTOM_RIGHT(3, R.string.bottom_right, Gravity.BOTTOM or Gravity.END);

    fun toGravity() = gravity

    companion object {
        fun getPositions(): List<Position> = entries

        /**
         * Takes the first entry with a matching value and falls back to TOP_LEFT for any other, so
         * a stored 7 yields TOP_LEFT.
         */
        fun fromValue(value: Int): Position = entries.firstOrNull { it.value == value } ?: TOP_LEFT
    }
}
