/*
 * The teleprompter's background colours: the label and the colour value.
 */
package com.tormetor.videocreator.component.domain.model

import androidx.annotation.StringRes
import com.tormetor.videocreator.R

enum class Color(@StringRes val resourceId: Int, val colorId: Int) {
    BLACK(R.string.color_black, android.graphics.Color.BLACK),
    WHITE(R.string.color_white, android.graphics.Color.WHITE),
    BLUE(R.string.color_blue, 0xFF1565C0.toInt());

    companion object {
        fun getActiveColors(): List<Color> = entries
    }
}
