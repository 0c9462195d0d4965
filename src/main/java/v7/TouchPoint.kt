/*
 * A point on the screen, in pixels; ImageSize is the geometry package's size under the name the
 * settings screen uses.
 */
package v7

data class TouchPoint(val x: Float, val y: Float)

typealias ImageSize = geometry.Size
