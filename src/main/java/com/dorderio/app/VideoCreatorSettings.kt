package com.dorderio.app

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isCompanyPremium
import com.dorderio.app.utilities.isGuestUser
import com.dorderio.app.utilities.isPaidPlan
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.utilities.userCompany
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.withActivityUpgrade
import com.dorderio.core.base.gson
import com.dorderio.core.util.logException
import com.dorderio.core.util.toast
import com.tormetor.videocreator.util.AppSettings
import java.io.IOException
import java.util.Locale

/**
 * The video creator's settings, from the app's state: the user and the company the user works in
 * (its logo, its name, its scripts), the remote config's "video_creator" block (scripts for
 * inspiration, their categories, video goals and communication styles), the default locale; its
 * upgrade screens, and the API's AI for scripts.
 */
object VideoCreatorSettings : AppSettings {
    private val config get() = Dorderio.config?.optJSONObject("video_creator")

    override fun companyLogo(): String? = userCompany()?.data?.optString("logo")?.ifEmpty { null }
    override fun company(): String? = userCompany()?.name?.ifEmpty { null }
    override fun userName(): String? = com.dorderio.app.utilities.userName().ifEmpty { null }
    override fun product(): String = "Fluer"

    override fun companyVideoScripts(): String? = userCompany()?.data?.optJSONArray("video_scripts")?.let { scripts ->
        gson.toJson(List(scripts.length()) { scripts.getJSONObject(it) }.map { Triple(it.optLong("id"), it.optString("name"), it.optString("script")) })
    }

    override fun suggestedVideoScripts(): String? = config?.optJSONArray("scripts")?.toString()
    override fun suggestedScriptCategories(): String? = config?.optJSONArray("categories")?.toString()
    override fun scriptGoals(): String? = config?.optJSONArray("goals")?.toString()
    override fun scriptCommunicationStyles(): String? = config?.optJSONArray("styles")?.toString()
    override fun language(): String = Locale.getDefault().language
    override fun country(): String = Locale.getDefault().country
    override fun variant(): String = Locale.getDefault().variant

    override fun showToast(message: String, fragment: Fragment) = fragment.toast(message)
    override fun reportError(error: Throwable, fragment: Fragment) = logException(error)
    override fun onSaveVideo(path: String, fragment: Fragment) = Analytics.track("video downloaded")
    override fun brandName(): String = company() ?: product()

    /**
     * The user's video project: the path of its video, kept with the user's state.
     */
    override fun setProjectPath(path: String) {
        userPrefs.edit().putString("video_project_path", path).apply()
    }

    override fun showPaymentActivity(activity: Activity, onUnlocked: () -> Unit) = activity.withActivityUpgrade(onUnlocked)
    override fun showProUpgrade(activity: Activity) = activity.startUpgradeFlow("video_logo")
    override fun isFree(): Boolean = !isPaidPlan() && !isCompanyPremium
    override fun companyName(): String? = company()

    override suspend fun generateScript(prompt: String): String {
        val response = Dorderio.repository.generateVideoScript(prompt)
        return response.result?.optString("text") ?: throw IOException(response.message ?: "No script")
    }

    override fun isLoggedIn(): Boolean = !isGuestUser()
}
