/*
 * The video creator's Koin module: its two view models.
 */
package com.tormetor.videocreator.util

import com.tormetor.videocreator.presentation.viewmodel.MainViewModel
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val videoCreatorModule = module {
    viewModel { MainViewModel() }
    viewModel { SharedSettingsViewModel() }
}
