/*
 * A point on the screen, in pixels.
 */
package geometry

data class TouchPoint(val x: Float, val y: Float)
