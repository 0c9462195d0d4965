/*
 * Shows a sheet dialog of option rows and picks grid layouts when spanCount is above 1, otherwise
 * list layouts. Subclasses supply the items and the binding. Each BaseViewHolder tints its icon
 * from a theme attribute, can recolor the title, and sets the icon from a resource or a drawable.
 * With fillAdaptiveIcon on API 26+, an adaptive drawable is split: its background goes on the view
 * and its foreground becomes the image. Refreshing calls reload, and no initial network refresh is
 * made.
 */
package com.dorderio.core.fragment

import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.R
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.colorIconInactive
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.color
import com.dorderio.core.base.themeColor
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setTextResource
import com.google.android.material.imageview.ShapeableImageView

/**
 * A base sheet dialog listing [OptionItem]s, each shown with an icon and a title.
 */
abstract class OptionsDialogFragment<T : OptionItem> : RecyclerDialogFragment<T>() {

    /**
     * getItemLayoutId makes the same spanCount check, so the dialog layout and the row layout
     * always match.
     */
    override val layoutId: Int get() = if (spanCount > 1) R.layout.dialog_options_grid else R.layout.dialog_options

    override fun getItemLayoutId(viewType: Int) =
        if (spanCount > 1)
            R.layout.item_option_grid
        else
            R.layout.item_option

    override val dialogType: DialogScreenFragment.Type
        get() = DialogScreenFragment.Type.SHEET

    override val doInitialRefreshFromNetwork = false

    override fun createViewHolder(v: View, viewType: Int): ItemViewHolder = BaseViewHolder(v)

    /**
     * Title view, showing [titleText] or [titleTextRes] and hidden when neither is set.
     */
    protected val tvTitle: TextView? by ViewProperty<TextView>(this, R.id.tvTitle, true)

    abstract override fun loadItems(): List<T>

    /**
     * A color resource for row titles, where 0 leaves the title color alone. Even when it is set,
     * rows with an iconActive or iconInactive icon take that icon color instead.
     */
    protected open val itemTitleColorId = 0

    /**
     * Lets adaptive icons fill the icon view on API 26+, other icons getting [nonAdaptiveIconPaddingDp] padding.
     */
    protected open val fillAdaptiveIcon = false

    /**
     * Padding in dp given to non-adaptive icons when [fillAdaptiveIcon] is set.
     */
    protected open val nonAdaptiveIconPaddingDp = 0

    /**
     * Returns a theme attribute used for the tint. iconActive and iconInactive map to fixed
     * context colors, 0 passes a tint of 0, and any other attribute is resolved through
     * themeColor.
     */
    protected open fun getItemIcon(position: Int, item: T): Int = R.attr.iconActive

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)
        titleText?.let { tvTitle?.text = it } ?: run {
            if (titleTextRes != 0)
                tvTitle?.setTextResource(titleTextRes)
            else
                tvTitle?.visibility = View.GONE
        }
    }

    override fun onRefresh() = reload()

    abstract override fun bindView(v: View, position: Int)

    protected open inner class BaseViewHolder(v: View) : ItemViewHolder(v) {
        protected val ivIcon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivIcon) }
        protected val tvTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }
        // Keeps the background the view had before an adaptive icon replaced it, so a recycled row
        // can get it back.
        private var originalIconBackground: Drawable? = null
        private val ivIconShapeable: ShapeableImageView? get() = ivIcon as? ShapeableImageView

        override fun bind(position: Int, item: T) {
            val icon = getItemIcon(position, item)
            ivIcon.setImageTint(
                when (icon) {
                    0 -> 0
                    R.attr.iconActive -> itemView.context.colorIconActive
                    R.attr.iconInactive -> itemView.context.colorIconInactive
                    else -> this@OptionsDialogFragment.themeColor(icon)
                }
            )

            if (itemTitleColorId != 0) {
                if (icon == R.attr.iconActive)
                    tvTitle.setTextColor(itemView.context.colorIconActive)
                else if (icon == R.attr.iconInactive)
                    tvTitle.setTextColor(itemView.context.colorIconInactive)
                else
                    tvTitle.setTextColor(tvTitle.context.color(itemTitleColorId))
            }

            // Runs on every bind before the new icon is chosen, so a row that showed an adaptive
            // icon earlier gets its saved background back.
            originalIconBackground?.let { ivIcon.background = it }

            // Padding stays null unless adaptive filling is on, the API is 26+, the icon view is a
            // ShapeableImageView and the item is the one held in currentItems at this position. A
            // null padding leaves the content padding untouched.
            var iconPaddingPx = if (fillAdaptiveIcon && SDK_INT >= Build.VERSION_CODES.O && ivIconShapeable != null && item == currentItems?.getOrNull(position))
                // For example, a nonAdaptiveIconPaddingDp of 8 becomes 8 dp in pixels through
                // dpToPx. An adaptive icon below overrides this with -18 dp.
                nonAdaptiveIconPaddingDp.dpToPx()
            else
                null

            // iconRes is tried first, and the drawable only through the elvis. With neither set,
            // iconSet is null and the padding step is skipped.
            val iconSet = item.iconRes?.let {
                ivIcon.setImage(it)
            } ?: item.icon?.let { icon ->
                ivIcon.setImageDrawable(
                    if (fillAdaptiveIcon && SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
                        // A negative padding lets the adaptive icon fill the view
                        if (ivIconShapeable != null) iconPaddingPx = -18.dpToPx()
                        // The background is saved only here and is restored at the start of the
                        // next bind.
                        originalIconBackground = ivIcon.background
                        ivIcon.background = icon.background
                        icon.foreground
                    } else
                        icon
                )
            }

            // post sets the padding later through the view's message queue. It is skipped when the
            // top content padding already equals the target, and all four sides get the same
            // value.
            if (iconSet != null) iconPaddingPx?.let { padding ->
                ivIconShapeable?.run {
                    if (padding != contentPaddingTop) post { setContentPadding(padding, padding, padding, padding) }
                }
            }

            // titleRes takes precedence over title. With neither set, tvTitle is not changed.
            item.titleRes?.let { tvTitle.setTextResource(it) } ?:
            item.title?.let { tvTitle.text = it }
        }
    }
}
