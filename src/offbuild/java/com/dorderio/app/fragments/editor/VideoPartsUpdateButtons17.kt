/*
 * Shows the element actions for an item as an event, then runs an optional callback.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.isAlive

class VideoPartsUpdateButtons17(val userAction: Boolean, val fromOnResume: Boolean, private val parts: VideoParts, private val item: VideoPart?, private val actions: List<ElementAction>, private val callback: (suspend () -> Unit)?) {
    suspend operator fun invoke() {
        // A user action always shows the actions, but a call from onResume never does unless it is
        // a user action.
        if (userAction || (!fromOnResume && parts.isAlive && parts.isResumed)) {
            // The item's position is looked up from the current page index plus pageOffset, with
            // -1 when there is no item.
            val itemIndex = item?.let { item ->
                item.indexFor(parts.project(), VideoPart.TransitionLinking.NEAREST_PREFERRING_NEXT, parts.index + parts.pageOffset())
            } ?: -1

            Event(
                "cmdShowElementActions",
                index = itemIndex,
                items = actions,
                flag = userAction
            ).send()
        }

        // The callback runs whether or not the event was sent.
        callback?.invoke()
    }
}
