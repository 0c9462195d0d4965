/*
 * What the video creator needs of the app that starts it: the company, user and product it records
 * for, the scripts (JSON), the locale, and the app's toasts, error reports, saving, upgrade screens,
 * account and AI script writer.
 */
package com.tormetor.videocreator.util

import android.app.Activity
import androidx.fragment.app.Fragment

interface AppSettings {
    fun companyLogo(): String?
    fun company(): String?
    fun userName(): String?
    fun product(): String?

    /**
     * The company's scripts: a JSON list of id, title and text triples.
     */
    fun companyVideoScripts(): String?

    /**
     * Scripts for inspiration (a JSON list of scripts), their categories, and the suggested video
     * goals and communication styles (JSON lists of strings).
     */
    fun suggestedVideoScripts(): String?
    fun suggestedScriptCategories(): String?
    fun scriptGoals(): String?
    fun scriptCommunicationStyles(): String?
    fun language(): String?
    fun country(): String?
    fun variant(): String?

    fun showToast(message: String, fragment: Fragment)
    fun reportError(error: Throwable, fragment: Fragment)

    /**
     * Told when the user downloads the video at this path to the gallery.
     */
    fun onSaveVideo(path: String, fragment: Fragment)

    /**
     * The name of the folder the exported videos go in (before "_Videos").
     */
    fun brandName(): String?

    /**
     * Saves the video at this path to the user's project.
     */
    fun setProjectPath(path: String)

    /**
     * Opens the payment screen; onUnlocked runs once the user has bought Pro there.
     */
    fun showPaymentActivity(activity: Activity, onUnlocked: () -> Unit)
    fun showProUpgrade(activity: Activity)
    fun isFree(): Boolean

    fun companyName(): String?

    /**
     * A script written by the app's AI for the prompt.
     */
    suspend fun generateScript(prompt: String): String
    fun isLoggedIn(): Boolean
}
