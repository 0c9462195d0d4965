package com.dorderio.app.model

/**
 * The event under the name the editor's pages send it by.
 */
typealias PageEvent = Event
