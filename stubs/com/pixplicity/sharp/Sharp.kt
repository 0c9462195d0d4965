/*
 * Stand-in for Sharp (com.pixplicity.sharp), the SVG library the app was written against, which is
 * not served: only the members the app calls, handing on to AndroidSVG (com.caverock:androidsvg),
 * which parses and draws the SVG.
 */
package com.pixplicity.sharp

import android.graphics.Picture
import com.caverock.androidsvg.SVG
import java.io.File

/**
 * An SVG source, read when its picture is asked for.
 */
class Sharp private constructor(private val open: () -> java.io.InputStream) {
    companion object {
        @JvmStatic
        fun loadFile(file: File): Sharp = Sharp { file.inputStream() }
    }

    /**
     * The SVG parsed; throws (as Sharp's SvgParseException does) when it is no SVG.
     */
    val sharpPicture: SharpPicture
        get() = SharpPicture(open().use { SVG.getFromInputStream(it) })
}

/**
 * A parsed SVG, drawn into a picture on demand.
 */
class SharpPicture internal constructor(private val svg: SVG) {
    val picture: Picture get() = svg.renderToPicture()
}
