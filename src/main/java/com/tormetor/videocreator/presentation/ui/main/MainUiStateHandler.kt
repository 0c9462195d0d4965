/*
 * Applies a MainUiState to the main screen by comparing it with the previously applied state
 * stored in lastUiState. The camera restarts only when the lens facing changes, and the teleprompter text is
 * rebuilt only when script changes. Text size, background, colours and logo are applied again on
 * every call. lastUiState is updated last, so the next call compares against this state.
 */
package com.tormetor.videocreator.presentation.ui.main

import android.graphics.Color
import android.view.View
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.setTextColorRes
import com.dorderio.core.util.setImageTint
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.LogoOption
import com.tormetor.videocreator.presentation.viewmodel.MainUiState

suspend fun MainFragment.handleMainUiState(state: MainUiState) {
    // Before the first state, lastUiState is null, so lastUiState?.cameraLensFacing is null and differs
    // from any lens facing. The camera then starts if cameraProviderFuture is set.
    if (lastUiState?.cameraLensFacing != state.cameraLensFacing) {
        if (cameraProviderRequested)
            startCamera()
    }

    if (lastUiState?.chosenScript != state.chosenScript) {
        bAdd.visibility = if (state.chosenScript != null) View.GONE else View.VISIBLE

        // The text comes from the shared settings script, not from state.script, formatted for the
        // shared width and height. A missing or blank result falls back to the pick-a-script
        // prompt.
        tvTeleprompt.text = (
                sharedSettingsViewModel.uiState.value.chosenScript?.getFormattedScript(sharedSettingsViewModel.userName, sharedSettingsViewModel.companyName)
            )?.takeIf { it.isNotBlank() } ?: getStringResource(R.string.pick_a_script_or_create_your_own_etc)
    }

    tvTeleprompt.textSize = sharedSettingsViewModel.uiState.value.textSize.toFloat()

    svTeleprompt.background = sharedSettingsViewModel.buildBackground()

    val backgroundColor = sharedSettingsViewModel.uiState.value.backgroundColor
    // Text colour and icon tint are the opposite of the setting: white gives black, anything else
    // gives white. bottomShadow takes the setting itself.
    tvTeleprompt.setTextColorRes(if (backgroundColor == Color.WHITE) android.R.color.black else android.R.color.white)
    ivScript.setImageTint(if (backgroundColor == Color.WHITE) Color.BLACK else Color.WHITE)
    shadowBottom.setImageTint(backgroundColor)

    // Company and custom logos come from the settings, NONE passes null, and any other option uses
    // a bundled asset image.
    mainViewModel.loadLogo(
        when (state.logoOption) {
            LogoOption.COMPANY_LOGO -> sharedSettingsViewModel.getLogoUrl()
            LogoOption.CUSTOM -> sharedSettingsViewModel.uiState.value.logoUrl
            LogoOption.NONE -> null
            else -> "file:///android_asset/fluer_logo.png"
        },
        null
    )

    lastUiState = state
}
