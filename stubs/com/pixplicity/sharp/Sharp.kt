/*
 * Stand-in for Pixplicity's Sharp (com.pixplicity.sharp), an SVG library that is not served: it
 * hands the SVG on to AndroidSVG (com.caverock:androidsvg 1.4), which parses it and draws it into a
 * Picture. Only the members the app calls.
 */
package com.pixplicity.sharp

import android.graphics.Picture
import android.graphics.drawable.PictureDrawable
import android.view.View
import com.caverock.androidsvg.SVG
import java.io.File

/**
 * An SVG to be parsed, from a string or a file.
 */
class Sharp private constructor(private val parse: () -> SVG) {
    /**
     * The SVG drawn into a picture; throws when it is no SVG.
     */
    val sharpPicture: SharpPicture get() = SharpPicture(parse().renderToPicture())

    companion object {
        @JvmStatic
        fun loadString(svg: String?): Sharp = Sharp { SVG.getFromString(svg ?: "") }

        @JvmStatic
        fun loadFile(file: File): Sharp = Sharp { file.inputStream().use { SVG.getFromInputStream(it) } }
    }
}

/**
 * An SVG drawn into a picture.
 */
class SharpPicture(val picture: Picture) {
    val drawable: SharpDrawable get() = SharpDrawable(picture)
}

/**
 * A picture as a drawable; views showing one draw in software (prepareView), as pictures need.
 */
class SharpDrawable(picture: Picture) : PictureDrawable(picture) {
    companion object {
        @JvmStatic
        fun prepareView(view: View) = view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
