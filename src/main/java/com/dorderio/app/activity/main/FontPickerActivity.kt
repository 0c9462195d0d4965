package com.dorderio.app.activity.main

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.CommandEvent
import com.dorderio.core.activity.ContainerActivity

/**
 * Shows the font picker (Screen.FONT_PICKER) with the intent's extras as its arguments, and closes
 * once a font is chosen: the choice reaches the screen that opened it as cmdFontSelected.
 */
class FontPickerActivity : ContainerActivity() {
    override fun setupViews(savedInstanceState: Bundle?) {
        intent.putExtra(EXTRA_SCREEN_FRAGMENT, Screen.FONT_PICKER.create().javaClass.name)
        super.setupViews(savedInstanceState)
    }

    override fun onEventMainThread(event: CommandEvent) {
        if (event.command == "cmdFontSelected") finish()
    }
}
