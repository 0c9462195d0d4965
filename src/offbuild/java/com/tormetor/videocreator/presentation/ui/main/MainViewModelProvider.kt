/*
 * Resolves MainViewModel through Koin at invocation time, keeping it in the store of whatever
 * owner the producer returns. Passing an ActivityOwnerProvider as owner makes fragments of one
 * activity reuse the same instance.
 */
package com.tormetor.videocreator.presentation.ui.main

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import com.tormetor.videocreator.presentation.viewmodel.MainViewModel
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MainViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: ParametersDefinition?
) : () -> ViewModel {
    /**
     * The owner and extras producers run here, not at construction; without an extras producer,
     * the fragment's default creation extras are used.
     */
    override fun invoke(): ViewModel = resolveViewModel(
        MainViewModel::class,
        ownerProducer().viewModelStore,
        extras = extrasProducer?.invoke() ?: fragment.defaultViewModelCreationExtras,
        qualifier = qualifier,
        scope = fragment.getKoinScope(),
        parameters = parameters
    )
}
