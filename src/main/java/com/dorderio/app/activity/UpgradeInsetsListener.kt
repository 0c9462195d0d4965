/*
 * Packs the arguments of UpgradeActivity.applyWindowInsets into a function object shaped like a
 * (View, WindowInsetsCompat) listener. Each insets dispatch then forwards the root view and insets
 * along with the captured refs, view supplier, image view and paddings. The Ref.IntRef holders are
 * shared by reference, so inset values stored in them stay visible to other holders of the same
 * refs.
 */
package com.dorderio.app.activity

import android.view.View
import android.widget.ImageView
import androidx.core.view.WindowInsetsCompat
import kotlin.jvm.internal.Ref

class UpgradeInsetsListener(
    val leftInsetRef: Ref.IntRef,
    val viewSupplier: () -> Any?,
    val activity: UpgradeActivity,
    val viewId: Int,
    val topInsetRef: Ref.IntRef,
    val imageView: ImageView,
    val startPadding: Int,
    val endPadding: Int,
    val bottomPadding: Int,
    val cutoutPadding: Int,
) : (View, WindowInsetsCompat) -> Any {
    /**
     * The root view and insets go last, after the captured values, and the result of
     * applyWindowInsets is returned as it is.
     */
    override fun invoke(root: View, insets: WindowInsetsCompat): Any =
        UpgradeActivity.applyWindowInsets(
            leftInsetRef,
            viewSupplier,
            activity,
            viewId,
            topInsetRef,
            imageView,
            startPadding,
            endPadding,
            bottomPadding,
            cutoutPadding,
            root,
            insets
        )
}
