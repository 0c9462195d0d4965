package com.dorderio.app

import android.app.Application
import android.content.Intent
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.network.AccountRepository
import com.dorderio.app.network.Api
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.NetworkChecker
import com.dorderio.app.network.PaymentRepository
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.core.base.appContext
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.videoCreatorModule
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The application: it fetches the config at start, and holds the repositories that the screens
 * reach the API through.
 */
@HiltAndroidApp(Application::class)
class Dorderio : Hilt_Dorderio() {
    override fun onCreate() {
        appContext = this
        super.onCreate()
        application = this
        ProManager.settings = VideoCreatorSettings
        // Koin holds the video creator's view models for the process: each start of the app sets it up anew
        stopKoin()
        startKoin { modules(videoCreatorModule) }
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch { configRepository.fetchRemoteConfig() }
    }

    /**
     * Starts the app afresh at its launcher screen, as after a change of account or company.
     */
    fun restart() {
        val launcher = packageManager.getLaunchIntentForPackage(packageName) ?: return
        startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    companion object {
        private lateinit var application: Dorderio
        private val api by lazy { Api() }
        private val users by lazy { UserRepository(api) }

        val repository by lazy { Repository(api) }
        val accountRepository by lazy { AccountRepository(api) }
        val configRepository by lazy { ConfigRepository(api) }
        val sizeRepository by lazy { SizeRepository(api) }
        val designRepository by lazy { DesignRepository(api) }
        val formatsRepository by lazy { FormatsRepository(api) }
        val paymentRepository by lazy { PaymentRepository(api) }

        /**
         * The settings the server gives the app (sunset, pricing, editor, sharing); null until fetched.
         */
        var config: JSONObject? = null

        /**
         * The notifications the user has not seen, as the server last counted them.
         */
        var unreadNotificationCount = 0

        fun userRepository(): UserRepository = users

        fun networkChecker() = NetworkChecker(application)

        fun instance(): Dorderio = application
    }
}
