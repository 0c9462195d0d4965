/*
 * Wraps one logo URL and its fallback into a single top-left overlay with a default offset, then
 * emits it as an OverlaysLoaded event after a 100 ms pause.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.tormetor.videocreator.component.domain.model.Position
import kotlinx.coroutines.delay
import overlay.Offset
import overlay.Overlay

suspend fun MainViewModel.loadLogo(url: String?, fallback: String?) {
    delay(100)
    val overlays: List<Overlay> = listOf(
        Overlay(
            Position.TOP_LEFT,
            Offset(),
            url,
            fallback
        )
    )
    mutableEvents.emit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.ShowAlert(overlays))
}
