package com.dorderio.app.fragments.editor

import com.dorderio.core.util.isViewAlive

/**
 * True only if the fragment's view is alive and the holder still shows this position; a null
 * recycler or fragment gives false.
 */
private fun ElementPicker.ElementViewHolder.isCurrentImageLoad(position: Int) = recycler?.fragment?.let { f ->
    f.isViewAlive() && position == this.position()
} == true
