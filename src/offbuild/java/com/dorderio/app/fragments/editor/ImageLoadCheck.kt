package com.dorderio.app.fragments.editor

import com.dorderio.core.util.canUpdateUi

/**
 * False once the holder shows another position or the UI is gone.
 */
private fun ElementPicker.ElementViewHolder.isCurrentImageLoad(position: Int) = recycler?.fragment?.let { f ->
    f.canUpdateUi() && position == this.position()
} == true
