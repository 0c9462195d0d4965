/*
 * The teleprompter's settings and the scripts, as SharedSettingsViewModel holds them. The settings
 * start from the values the view model stored in the preferences.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.dorderio.core.base.sharedPrefs
import com.tormetor.videocreator.component.domain.model.LogoOption
import com.tormetor.videocreator.component.domain.model.Position
import com.tormetor.videocreator.component.domain.model.Script

/**
 * Each default reads the preferences when the constructor runs without that argument, so a plain
 * MainUiState() picks up the latest stored values, while copy() passes the current values on and
 * reads nothing. Stored values are cleaned on the way in: an empty logo url becomes null, an
 * unknown position value falls back to TOP_LEFT, and a logo option is matched by enum name, so
 * "CUSTOM" gives CUSTOM while a missing or unknown name gives FLUER_BRANDING. The script lists
 * start empty and chosenScript null.
 */
data class MainUiState(
    val cameraLensFacing: Int = sharedPrefs().getInt("prefsKeyCameraLensFacing", 0),
    val logoPosition: Position = Position.fromValue(sharedPrefs().getInt("prefsKeyTeleprompterLogoPosition", 0)),
    val backgroundOpacity: Float = sharedPrefs().getFloat("prefsKeyTeleprompterBgOpacity", 0.5f),
    val textSize: Int = sharedPrefs().getInt("prefsKeyTeleprompterTextSize", 20),
    val scrollSpeed: Long = sharedPrefs().getLong("prefsKeyTeleprompterTextSpeed", 50),
    val logoUrl: String? = sharedPrefs().getString("prefsKeyTeleprompterLogoUrl", null)?.ifEmpty { null },
    val logoOption: LogoOption = sharedPrefs().getString("prefsKeyTeleprompterLogoOption", null)
        ?.let { name -> LogoOption.entries.firstOrNull { it.name == name } } ?: LogoOption.FLUER_BRANDING,
    val backgroundColor: Int = sharedPrefs().getInt("prefsKeyTeleprompterBg", android.graphics.Color.BLACK),
    val companyScripts: List<Script> = emptyList(),
    val myScripts: List<Script> = emptyList(),
    val inspirationScripts: List<Script> = emptyList(),
    val categories: List<String> = emptyList(),
    val videoGoals: List<String> = emptyList(),
    val communicationStyles: List<String> = emptyList(),
    val chosenScript: Script? = null,
    /**
     * The overlay tiles' offset from their position, in dp.
     */
    val overlayOffsetX: Int = 16,
    val overlayOffsetY: Int = 16,
)
