package com.dorderio.app.activity

/**
 * What picked media is for: the editor's image, background, QR logo, video or audio, the library's
 * logos or icons, or the AI logo maker.
 */
enum class MediaPickingFlow {
    EDITOR_IMAGE,
    EDITOR_BACKGROUND,
    EDITOR_QR_LOGO,
    EDITOR_VIDEO,
    EDITOR_AUDIO,
    LIBRARY_LOGO,
    LIBRARY_ICON,
    AI_LOGO_MAKER;

    val isVideo: Boolean get() = this == EDITOR_VIDEO

    val isAudio: Boolean get() = this == EDITOR_AUDIO
}
