package com.dorderio.app.activity.main

/**
 * The editor of a sticker's view, where the pickers leave out what only designs take.
 */
class StickerViewEditorActivity : EditorActivity()
