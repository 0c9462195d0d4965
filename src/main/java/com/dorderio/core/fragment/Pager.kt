package com.dorderio.core.fragment

import com.dorderio.app.Screen

/**
 * A screen that shows other screens as its pages, and turns to one on request.
 */
interface Pager {
    fun selectPage(position: Int)

    fun selectPage(screen: Screen)
}
