/*
 * Broadcasts the formats-changed command event, taking no arguments.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.CommandEvent

suspend fun notifyFormatsChangedLambda() {
    CommandEvent("cmdNotifyFormatsChanged").send()
}
