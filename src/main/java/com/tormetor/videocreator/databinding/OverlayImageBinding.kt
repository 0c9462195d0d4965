/*
 * An overlay tile's layout (overlay_image): one image.
 */
package com.tormetor.videocreator.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.tormetor.videocreator.R

/**
 * The private constructor leaves inflate as the one way to build it.
 */
class OverlayImageBinding private constructor(val root: ImageView) {
    companion object {
        /**
         * Casts the inflated result to ImageView, so a different result type throws
         * ClassCastException.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            OverlayImageBinding(inflater.inflate(R.layout.overlay_image, parent, attachToParent) as ImageView)
    }
}
