package com.dorderio.app

import android.app.Application
import com.dorderio.app.network.Api
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.UserRepository
import com.dorderio.core.base.appContext
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The application: it fetches the remote config at start, and holds the repositories that the
 * screens reach the API through.
 */
@HiltAndroidApp(Application::class)
class Dorderio : Hilt_Dorderio() {
    override fun onCreate() {
        appContext = this
        super.onCreate()
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { configRepository.fetchRemoteConfig() }
    }

    companion object {
        private val api by lazy { Api() }
        private val users by lazy { UserRepository(api) }

        val configRepository by lazy { ConfigRepository(api) }

        /**
         * The settings the server gives the app (sunset, pricing); null until fetched.
         */
        var remoteConfig: JSONObject? = null

        fun userRepository(): UserRepository = users
    }
}
