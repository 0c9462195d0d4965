package com.dorderio.app.viewmodel.businesscard

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.AppInfo
import com.dorderio.logos.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The user's digital card: made through the API from the user's profile, in the card's colour.
 */
class DigitalCardViewModel : ViewModel() {
    data class CardState(val card: DigitalCard? = null)

    private val _cardState = MutableStateFlow(CardState())
    val cardState: StateFlow<CardState> get() = _cardState

    /**
     * Makes the card; the new card comes in cardState, and a refusal goes to the login view model's
     * events: Activate when the API wants a paid plan (402), else an Error, whose message names
     * support's address when the server failed or could not be reached.
     */
    fun createCard(activity: Activity, hexColor: String, loginViewModel: CardLoginViewModel) {
        viewModelScope.launch {
            val response = Dorderio.repository.createCard(hexColor)
            val card = response.result
            when {
                card != null -> _cardState.value = CardState(DigitalCard(card))
                response.status == 402 -> loginViewModel.send(CardEvent.Activate)
                response.status.isNetworkError() || response.status >= 500 -> loginViewModel.send(
                    CardEvent.Error(activity.getString(R.string.card_could_not_be_created_write_to_s, AppInfo.supportAddress), "Digital card: ${response.status} ${response.message.orEmpty()}")
                )
                else -> loginViewModel.send(CardEvent.Error(response.message ?: activity.getString(R.string.error), "Digital card: ${response.status}"))
            }
        }
    }
}
