/*
 * Renders two images and two texts through the Compose wrappers on a ComposeHost. It checks that
 * each underlying Android view received its parameters, that taps and long presses reach their
 * handlers, and that the color scheme comes from the theme. The host calls run in a fixed order:
 * show composes the content, views reads the Android views it created, and clickables returns the
 * semantics nodes that click and longClick act on.
 */
package com.dorderio.app.ui.compose

import android.graphics.Color
import android.util.TypedValue
import android.widget.ImageView.ScaleType
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.dorderio.app.ui.compose.components.CoreImage
import com.dorderio.app.ui.compose.components.CoreText
import com.dorderio.app.ui.compose.components.TextParams
import com.dorderio.app.ui.compose.utils.borderlessClickable
import com.dorderio.app.ui.compose.utils.colorScheme
import com.dorderio.core.base.appContext
import com.dorderio.core.base.primary
import com.dorderio.core.base.surface
import com.dorderio.core.base.themeColor
import com.dorderio.core.view.ImageView
import com.dorderio.logos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class CoreViewsTest : ComposeHost() {
    @Test
    fun coreViewsTakeTheirParamsAndTheSchemeComesFromTheTheme() {
        // Every handler appends its own label here, so the order of this list shows the order in
        // which the gestures were delivered.
        val taps = mutableListOf<String>()
        show {
            Column {
                CoreImage(
                    Modifier.size(40.dp).borderlessClickable(onLongClick = { taps += "long image" }) { taps += "image" },
                    R.drawable.ic_undo_24dp,
                    TextParams(Color.RED, ScaleType.FIT_END)
                )
                // Given no params, this image gets no tint and the FIT_CENTER scale type. The
                // first image takes FIT_END, so the map below has exactly these two keys.
                CoreImage(iconId = R.drawable.ic_redo_24dp)
                CoreText(
                    Modifier.size(100.dp, 30.dp).borderlessClickable { taps += "text" },
                    textId = R.string.undo,
                    text = "ignored",
                    params = TextParams(textColor = Color.BLUE, maxLines = 1, autoSizeMinTextSize = 8, autoSizeMaxTextSize = 12)
                )
                CoreText(text = "Plain", params = TextParams(textSize = 20))
            }
        }
        // Keyed by scale type because the two images differ only in that and their tint. If two
        // images shared a scale type, associateBy would keep only the last one.
        val images = views(ImageView::class.java).associateBy { it.scaleType }
        assertNotNull(images.getValue(ScaleType.FIT_END).colorFilter)
        assertNull(images.getValue(ScaleType.FIT_CENTER).colorFilter)
        val texts = views(TextView::class.java).associateBy { it.text.toString() }
        // The resource wins over the plain text
        assertEquals(setOf("Undo", "Plain"), texts.keys)
        // Converts sp to pixels with the activity's display metrics, which is the unit TextView
        // reports sizes in. For example, 12 sp at a scale of 2 gives 24 px.
        val sp = { v: Float -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, activity.resources.displayMetrics) }
        with(texts.getValue("Undo")) {
            assertEquals(Color.BLUE, currentTextColor)
            assertEquals(1, maxLines)
            assertEquals(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM, TextViewCompat.getAutoSizeTextType(this))
            // Only the upper bound is checked. It is truncated to Int because TextViewCompat
            // reports auto-size bounds in whole pixels.
            assertEquals(sp(12f).toInt(), TextViewCompat.getAutoSizeMaxTextSize(this))
        }
        with(texts.getValue("Plain")) {
            assertEquals(sp(20f), textSize)
            assertEquals(TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE, TextViewCompat.getAutoSizeTextType(this))
        }

        // Only the first image and the first text carry click modifiers. Sorting by top therefore
        // puts the image node first and the text node second, since the Column stacks them.
        val (image, text) = clickables().sortedBy { it.boundsInRoot.top }
        image.click()
        image.longClick()
        text.click()
        assertEquals(listOf("image", "long image", "text"), taps)

        // The scheme is the theme's colours, also for a fragment with no activity
        val scheme = activity.colorScheme
        assertEquals(activity.primary, scheme.colorPrimary)
        assertEquals(activity.surface, scheme.colorSurface)
        assertEquals(activity.themeColor(com.google.android.material.R.attr.colorError), scheme.errorContainer)
        // A view of the activity must yield the same scheme. A Fragment that was never attached
        // must fall back to the application context's scheme.
        assertEquals(scheme, view.colorScheme)
        assertEquals(appContext.colorScheme, Fragment().colorScheme)
    }
}
