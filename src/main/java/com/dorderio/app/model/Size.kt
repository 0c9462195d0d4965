package com.dorderio.app.model

/**
 * A width and height in pixels.
 */
data class Size(var width: Float, var height: Float) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}
