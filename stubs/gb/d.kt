/*
 * Stands in for gb.d, an obfuscated toast class of a toast-compat library that the first commit calls
 * (ToasterKt): d.b(context, text, duration) makes a toast that shows a view of its own, held in the
 * field `a`, and hands show, cancel, gravity and view on to it.
 */
package gb

import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast

@Suppress("ClassName", "DEPRECATION")
class d private constructor(context: Context, @JvmField val a: Toast) : Toast(context) {
    companion object {
        @JvmStatic
        fun b(context: Context, text: CharSequence, duration: Int): d {
            val padding = (12 * context.resources.displayMetrics.density).toInt()
            val toast = Toast(context).apply {
                view = TextView(context).apply {
                    this.text = text
                    setPadding(padding, padding, padding, padding)
                }
                this.duration = duration
            }
            return d(context, toast)
        }
    }

    override fun show() = a.show()

    override fun cancel() = a.cancel()

    override fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) = a.setGravity(gravity, xOffset, yOffset)

    override fun getView(): View? = a.view

    override fun setView(view: View?) {
        a.view = view
    }
}
