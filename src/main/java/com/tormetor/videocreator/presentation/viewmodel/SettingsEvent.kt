/*
 * One-off notices to the settings and script screens: progress, an error message, an unlock.
 */
package com.tormetor.videocreator.presentation.viewmodel

sealed class SettingsEvent {
    class ProgressEvent(val progress: Int) : SettingsEvent()
    class ErrorEvent(val message: String) : SettingsEvent()
    data object UnlockEvent : SettingsEvent()
}
