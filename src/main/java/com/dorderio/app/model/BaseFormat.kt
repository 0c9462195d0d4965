package com.dorderio.app.model

/**
 * A group of design formats, as the format selection lists it.
 */
open class BaseFormat {
    var key: String = ""
    var title: String = ""
    var formats: List<LayoutFormat> = emptyList()
}
