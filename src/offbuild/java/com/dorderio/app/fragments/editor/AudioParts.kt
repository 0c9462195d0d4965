/*
 * Narrows the video-parts list to audio parts with a one-item limit and no empty state. Choosing
 * an audio part records its position and moves the parent pager to the device audio picker.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.VideoPart

class AudioParts : VideoParts() {
    override val screen = Screen.AUDIO_PARTS

    override val pickingFlows = listOf(MediaPickingFlow.EDITOR_AUDIO)

    override val selectionLimit: Int
        get() = 1

    override fun isEmptyStateVisible() = false

    override fun filterParts(): List<VideoPart> = super.filterParts().filter { it.isAudio() }

    /**
     * Parts of any other type are ignored, leaving selectedPosition unchanged.
     */
    override fun onPartSelected(type: VideoPart.Type, position: Int) {
        if (type == VideoPart.Type.AUDIO) {
            selectedPosition = position

            parentPager()?.goToPage(Screen.DEVICE_AUDIO_PICKER)
        }
    }
}
