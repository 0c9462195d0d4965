package com.dorderio.app.utilities

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.CommandEvent
import kotlinx.coroutines.launch

/**
 * Sends the ticket that asks for the projects of the source app's user to be transferred. A new
 * ticket is announced with cmdNotifyProjectTransferSuccessful and ends in onCreated; a ticket asked
 * for before ends in onRequestedBefore with the id of whoever asked; a failure ends in onFailed.
 */
fun Activity.fetchCheckSourceUserExists(
    app: String,
    userId: String,
    onCreated: () -> Unit,
    onRequestedBefore: (originalRequesterId: String) -> Unit,
    onFailed: () -> Unit
) {
    (this as? LifecycleOwner)?.lifecycleScope?.launch {
        val response = Dorderio.userRepository().sendTransferTicket(app, userId)
        val originalRequesterId = response.result?.optString("original_requester_id").orEmpty()
        when {
            !response.success -> onFailed()
            originalRequesterId.isNotEmpty() -> onRequestedBefore(originalRequesterId)
            else -> {
                CommandEvent("cmdNotifyProjectTransferSuccessful").send()
                onCreated()
            }
        }
    }
}
