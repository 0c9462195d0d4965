/*
 * Sends dialog events collected from a flow to the fragment. Message events go to onDisplayState
 * and dialog events to onHideState. The when covers both DialogEvent subtypes.
 */
package com.tormetor.videocreator.presentation.ui.main

import com.tormetor.videocreator.presentation.viewmodel.MainContract
import kotlinx.coroutines.flow.FlowCollector

class UiEventCollector(private val fragment: MainFragment) :
    FlowCollector<MainContract.Event.DialogEvent> {
    override suspend fun emit(value: MainContract.Event.DialogEvent) {
        handleUiEvent(value)
    }

    private suspend fun handleUiEvent(state: MainContract.Event.DialogEvent) = when (state) {
        is MainContract.Event.DialogEvent.ShowMessageEvent -> fragment.onDisplayState(state)
        is MainContract.Event.DialogEvent.ShowDialogEvent -> fragment.onHideState(state)
    }
}
