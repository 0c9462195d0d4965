package com.dorderio.app.model

/**
 * The event under the name the command senders and handlers use: one class, so a command sent
 * either way reaches handlers of both.
 */
typealias CommandEvent = Event
