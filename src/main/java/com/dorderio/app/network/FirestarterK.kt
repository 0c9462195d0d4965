package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.AppConfig
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.core.util.Logs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Fires a request to the API as the signed-in user, and hands the response to onResult on the main
 * thread; a failure is logged unless the request is quiet.
 */
class FirestarterK(
    url: String,
    body: RequestBody? = null,
    host: String = AppConfig.apiUrl,
    method: MethodType = if (body == null) MethodType.GET else MethodType.POST,
    quiet: Boolean = false,
    onResult: (ApiResponse<JSONObject>) -> Unit
) {
    init {
        scope.launch {
            val response = Dorderio.repository.api.request<JSONObject>(url, body, Credentials.token(), method, host)
            if (!response.success && !quiet) Logs.log(5, Exception("$method $url failed with ${response.status}"))
            onResult(response)
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}

/**
 * When the user's session was last restarted (System.currentTimeMillis()), 0 before any restart.
 */
var firestarterTimestamp = 0L

/**
 * Restarts the user's session after the API refused a call (path) that it should have taken, as a
 * stale token makes it: the token is refreshed. Gives the path and whether the session was
 * restarted, so that the caller retries.
 */
suspend fun Activity.showFirestarter(path: String): Pair<String, Boolean> {
    firestarterTimestamp = System.currentTimeMillis()
    val refreshed = Dorderio.userRepository().refreshToken().success
    Logs.i("Session restarted for $path: $refreshed")
    return path to refreshed
}
