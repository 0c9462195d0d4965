/*
 * Posts the cmdNewNotifications command event so any listeners can react.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.CommandEvent

fun postNewNotificationsCommand() {
    CommandEvent("cmdNewNotifications").post()
}
