/*
 * Animates the pull-out hint view's hint every 500 ms. The loop never exits by itself, so it ends
 * only when its coroutine is cancelled at a delay.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.getStringResource
import com.dorderio.logos.R
import kotlinx.coroutines.delay

internal class AiHintAnimation(private val text: PullOutAiText) {
    suspend operator fun invoke() {
        var s = getStringResource(R.string.ai_is_writing).dropLast(1) + "."
        text.hintView.setHint(s)

        delay(500L)

        // Cycles the hint between one, two and three trailing dots
        while (true) {
            // From three dots it drops two and starts over, so "x..." becomes "x." and "x."
            // becomes "x..".
            s = if (s.endsWith("...")) s.dropLast(2) else s + "."
            text.hintView.setHint(s)

            delay(500L)
        }
    }
}
