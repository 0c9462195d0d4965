package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.App
import kotlinx.coroutines.CoroutineScope

internal class MediaSourcePickerIsAvailable1(private val app: App, private val picker: MediaSourcePicker) {
    /**
     * Passes through app.isAvailable for the picker given at construction, nullable result
     * included.
     */
    suspend fun CoroutineScope.get(): Boolean? = app.isAvailable(picker)
}
