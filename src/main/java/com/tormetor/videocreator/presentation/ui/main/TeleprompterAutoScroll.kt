/*
 * Scrolls the teleprompter forever; only cancelling the coroutine at delay ends the loop.
 */
package com.tormetor.videocreator.presentation.ui.main

import kotlinx.coroutines.delay

// Scrolls one pixel per step; a higher speed shortens the pause between steps
suspend fun MainFragment.autoScroll() {
    while (true) {
        svTeleprompt.smoothScrollBy(0, 1)

        val speed = sharedSettingsViewModel.uiState.value.scrollSpeed

        // Speed is re-read every step; progress 40 gives a 60 ms pause.
        delay(100 - speed)
    }
}
