package com.dorderio.app

import com.dorderio.app.model.Event

/**
 * Sends the command as an event that carries nothing else.
 */
fun String.sendEvent() = Event(this).send()

fun sendCommand(command: String) = command.sendEvent()
