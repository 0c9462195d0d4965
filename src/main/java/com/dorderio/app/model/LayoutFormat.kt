package com.dorderio.app.model

/**
 * A design format: its size in the given unit; sizeOnly for a size that belongs to no format.
 */
class LayoutFormat : BaseFormat() {
    var width: Double = 0.0
    var height: Double = 0.0
    var unit: String = "px"
    var sizeOnly = false
}
