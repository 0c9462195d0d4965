package com.dorderio.app.utilities

/**
 * The colour as "#RRGGBB", without its alpha.
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)
