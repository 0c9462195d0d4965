package com.dorderio.app.viewmodel.businesscard

/**
 * What card creation tells the card screens: the card needs activating (a paid plan), or it failed
 * with a message for the user and details for support.
 */
sealed class CardEvent {
    object Activate : CardEvent()

    data class Error(val message: String, val details: String) : CardEvent()
}
