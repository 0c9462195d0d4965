/*
 * Holds a suspend invoke that takes a Long and returns without acting on it.
 */
package com.dorderio.app.utilities

internal class FileEventClickHandler {
    suspend operator fun invoke(value: Long) {
    }
}
