package com.dorderio.app.viewmodel.businesscard

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Shared by the card screens of an activity: whether a card exists, whether the sign-in in front of
 * the card shows, and the events of card creation.
 */
class CardLoginViewModel : ViewModel() {
    private val _events = MutableSharedFlow<CardEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<CardEvent> get() = _events

    var cardReady = false
        private set

    private var showingLogin = false

    fun setCardReady(ready: Boolean) {
        cardReady = ready
    }

    fun isShowingLogin(): Boolean = showingLogin

    /**
     * Hides the sign-in; with cancelled, the user closed it without signing in.
     */
    fun hideLogin(cancelled: Boolean) {
        showingLogin = false
    }

    fun send(event: CardEvent) {
        _events.tryEmit(event)
    }
}
