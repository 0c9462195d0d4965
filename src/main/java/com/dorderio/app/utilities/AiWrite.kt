package com.dorderio.app.utilities

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toHtml
import com.dorderio.logos.R

/*
 * The gates of the AI writer: credits, the plan, and the company's say over the feature.
 */

/**
 * Whether the AI writer shows its maker's logo: to those it writes for, the users with AI credits
 * left (a paid plan's or free ones).
 */
fun shouldShowFluerLogo(): Boolean = canUseAi()

/**
 * The company the user works in manages AI writing for its members and has turned it off
 * (restrictions "function_ai_write").
 */
fun hasActiveCompanyFeature(): Boolean = isInCompanyFlow && !defaultRestrictions().allowsFunction("function_ai_write")

/**
 * Tells the user that the company manages the feature wanted for the reason.
 */
fun Activity.showCompanyFeatureDialog(reason: String) {
    Analytics.track("Company feature", mapOf("from" to reason))
    AlertDialog.Builder(this).setMessage(R.string.this_feature_is_managed_by_your_workspace).setPositiveButton(android.R.string.ok, null).show()
}

/**
 * Opens the upgrade screen, where AI credits come with the plan, for the reason.
 */
fun buyAiCredits(activity: Activity?, reason: String) = activity.startUpgradeFlow(reason)

/**
 * The text of HTML markup, without its tags.
 */
fun String.stripMarkup(): String = toHtml().toString().trim()

/**
 * Puts the AI's response, written for the request, into the activity's design: in the editor,
 * into its selected elements of the type ("text"). False where nothing took it.
 */
fun ToolbarActivity.applyTextResponse(request: String, response: String, type: String): Boolean {
    val editor = this as? EditorActivity ?: return false
    val ids = editor.editorElements.filter { it.type.key == type && it.id.toIntOrNull() in editor.selectedElementIds }.map { it.id.toInt() }
    ids.forEach { editor.onElementTextChanged(response, it) }
    return ids.isNotEmpty()
}
