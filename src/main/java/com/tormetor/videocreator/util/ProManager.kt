/*
 * Holds the app's settings for the video creator: the app puts them in settings before starting
 * VideoMainActivity, which puts its SettingsPresenter in front of them while it runs.
 */
package com.tormetor.videocreator.util

object ProManager {
    var settings: AppSettings? = null

    /**
     * The app's toasts, error reports and saving.
     */
    val appSettings: AppSettings? get() = settings

    /**
     * The running video creator's presenter, which opens the app's upgrade screens.
     */
    val instance: SettingsPresenter? get() = settings as? SettingsPresenter

    /**
     * The app's account and AI script writer.
     */
    val delegate: AppSettings? get() = settings
}
