/*
 * Holds a replayed signal that asks screens to refresh. Callers invoke refresh(), and observers
 * collect refreshing, which only ever carries true.
 */
package com.dorderio.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import javax.inject.Inject

@HiltViewModel
class MainFunctionalityViewModel @Inject constructor(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Replay of one means a collector that subscribes after refresh() still receives the latest
     * request.
     */
    private val refreshTrigger = MutableSharedFlow<Boolean>(1)

    val refreshing = refreshTrigger.asSharedFlow()

    /**
     * emit is a suspend function, so it runs in viewModelScope and is cancelled with the
     * ViewModel.
     */
    fun refresh() = viewModelScope.launch {
        refreshTrigger.emit(true)
    }
}
