/*
 * The app's settings as the running video creator sees them: it answers as the settings do, opens
 * the app's upgrade screens from the activity, and brings the app's replies to the view models (a
 * purchase unlocks Pro options; a generated script, or why there is none, goes to the script sheet).
 */
package com.tormetor.videocreator.util

import android.app.Activity
import com.dorderio.core.util.logException
import com.tormetor.videocreator.presentation.viewmodel.MainViewModel
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import kotlin.coroutines.cancellation.CancellationException

class SettingsPresenter(
    private val activity: Activity,
    val settings: AppSettings,
    private val sharedSettingsViewModel: SharedSettingsViewModel,
    private val mainViewModel: MainViewModel,
) : AppSettings by settings {

    fun showPaymentActivity() = settings.showPaymentActivity(activity) { sharedSettingsViewModel.unlocked() }

    fun showProUpgrade() = settings.showProUpgrade(activity)

    override suspend fun generateScript(prompt: String): String = try {
        settings.generateScript(prompt).also { sharedSettingsViewModel.setGeneratedText(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logException(e)
        sharedSettingsViewModel.setGeneratedTextFailed(e.message.orEmpty())
        ""
    }
}
