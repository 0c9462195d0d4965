/*
 * One step of a tap-target guide: the area it points at (in window pixels), its title and
 * description, and how it is drawn.
 */
package showcase

import android.graphics.Rect
import android.graphics.Typeface

class ShowcaseTarget(val bounds: Rect, val title: String, val description: String) {
    var outerCircleColor: Boolean = false
    var textColor: Int = 0
    var typeface: Typeface = Typeface.DEFAULT
        private set

    fun typeface(typeface: Typeface) {
        this.typeface = typeface
    }
}
