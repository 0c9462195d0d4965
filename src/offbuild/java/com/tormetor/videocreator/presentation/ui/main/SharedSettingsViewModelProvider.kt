/*
 * Resolves SharedSettingsViewModel through Koin, keeping it in the view model store of the owner
 * the producer returns. With an activity as owner, every fragment of that activity gets one
 * instance, whose uiState autoScroll reads.
 */
package com.tormetor.videocreator.presentation.ui.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SharedSettingsViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: ParametersDefinition?
) : () -> ViewModel {
    /**
     * Both producers are called only when this function runs; a null extras producer falls back to
     * the fragment's default creation extras.
     */
    override fun invoke(): ViewModel = resolveViewModel(
        SharedSettingsViewModel::class,
        ownerProducer().viewModelStore,
        extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
        qualifier = qualifier,
        scope = fragment.getKoinScope(),
        parameters = parameters
    )
}
