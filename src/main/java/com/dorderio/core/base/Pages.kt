package com.dorderio.core.base

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment

/**
 * The screen a pager page shows, as the pagers name it.
 */
typealias PageId = Screen

typealias Page = Screen

/**
 * Sends the event that presents the screen's pull-out, while the screen is shown.
 */
fun present(screen: ScreenFragment, event: Event?) {
    if (screen.isAdded) event?.send()
}
