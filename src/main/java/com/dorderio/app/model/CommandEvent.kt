package com.dorderio.app.model

import de.greenrobot.event.EventBus

/**
 * A command sent to every screen that handles commands (onEventMainThread).
 */
class CommandEvent(val command: String) {
    fun send() = EventBus.getDefault().post(this)
}
