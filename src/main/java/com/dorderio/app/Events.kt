package com.dorderio.app

import com.dorderio.app.model.Event
import com.dorderio.core.util.Logs

/**
 * Sends the command as an event that carries nothing else.
 */
fun String.sendEvent() = Event(this).send()

fun sendCommand(command: String) = command.sendEvent()

/**
 * Logs the command where it would be sent, without sending it.
 */
fun String.microTrace() = Logs.i("Trace: $this")
