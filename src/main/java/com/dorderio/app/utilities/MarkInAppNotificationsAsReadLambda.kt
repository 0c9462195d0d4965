/*
 * Tells the server how many notifications were viewed and when, while holding the notifications
 * mutex. On success it marks action notifications as read, zeroes the unread count and broadcasts
 * a refresh command on the main dispatcher. On failure it only logs the response status. The lock
 * stays held across the request and the local updates, so overlapping calls run one after another.
 */
package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.model.InAppNotification
import com.dorderio.app.network.MethodType
import com.dorderio.core.util.Logs
import com.dorderio.core.util.mainDispatcher

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.FormBody

import org.json.JSONObject

suspend fun markInAppNotificationsAsReadLambda(viewedCount: Int, notifications: List<InAppNotification>?) {
    notificationsMutex().withLock(null) {
        val formBody = FormBody.Builder()
            .add("notification_time", "${System.currentTimeMillis()}")
            .add("notification_howmany", "$viewedCount")
            .build()

        val repository = Dorderio.repository
        val baseUrl = AppConfig.apiUrl

        val response = repository.api.request<JSONObject>(
            "inkive/notifedviewed",
            formBody,
            Credentials.token(),
            MethodType.POST,
            baseUrl
        )

        // Success requires a non-null result whose success field is true; a null result or a
        // missing key goes to the failure branch.
        if (response.result?.optBoolean("success") == true) {
            // Only notifications for which isAction holds are marked read; a null list skips this
            // step, but the count is still reset.
            notifications?.asSequence()?.filter(InAppNotification::isAction)?.forEach { it.setRead(true) }
            Dorderio.unreadNotificationCount = 0

            // Only the event send runs on the main dispatcher; logging resumes on the caller's
            // context.
            withContext(mainDispatcher()) {
                CommandEvent("cmdNewNotifications").send()
            }

            Logs.i("notifs updated on server successfully")
        } else {
            Logs.e("NOTIFS VIEWED UPDATE ON SERVER FAILED ${response.status}")
        }
    }
}
