/*
 * A size in pixels.
 */
package geometry

data class Size(val width: Int, val height: Int)
