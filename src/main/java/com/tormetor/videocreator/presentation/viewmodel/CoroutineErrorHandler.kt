/*
 * Handles uncaught exceptions from MainViewModel coroutines by logging them, emitting a
 * show-message dialog event and returning the model to idle.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.dorderio.core.util.logException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class CoroutineErrorHandler(
    private val model: MainViewModel
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logException(6, exception)
        model.mutableEvents.tryEmit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.Failed)
        model.setIdleState()
    }
}
