package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.base.activity
import com.dorderio.core.base.put
import com.dorderio.core.base.string
import com.dorderio.core.base.sharedPrefs
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Completes the profile of the user who just signed in: sends the details (such as "name",
 * "language", "country"), the username and the profile picture with joParams, and applies the
 * answer (UpdateUserDetailsResult), which runs andDo on success.
 */
suspend fun signInWithDetails(
    context: Context,
    vararg details: Pair<String, String?>,
    username: String?,
    profilePicture: String?,
    joParams: JSONObject?,
    callback: ((ApiResponse<*>) -> Boolean)?,
    andDo: (() -> Unit)?
) {
    val body = JSONObject(joParams?.toString() ?: "{}")
    details.forEach { (key, value) -> body.put(key, value) }
    if (username != null) body.put("username", username)
    if (profilePicture != null) body.put("profile_picture", profilePicture)
    val response = Dorderio.repository.api.request<JSONObject>("user", body.toJsonRequestBody(), Credentials.token(), MethodType.PATCH)
    val language = details.firstOrNull { it.first == "language" }?.second
    val country = details.firstOrNull { it.first == "country" }?.second
    UpdateUserDetailsResult.handle(userPrefs, language, false, null, null, andDo, context, country, callback, response)
}

/**
 * Mails the signed-in user a link to reset the password, showing progressMain meanwhile.
 */
fun Context.resetPassword(progressMain: View) {
    progressMain.isVisible = true
    (activity as? FragmentActivity)?.lifecycleScope?.launch {
        sendPasswordReset(sharedPrefs().string("user_email"), progressMain, this@resetPassword)
    }
}

/**
 * Keeps the password the user just set, so that the account can be signed in to again.
 */
fun storePassword(password: String) = userPrefs.put("password", password)

/**
 * Puts the app in the language (and country) of the user's profile; nothing without a language.
 */
fun applyLocale(languageCode: String?, countryCode: String?) {
    if (languageCode.isNullOrEmpty()) return
    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(if (countryCode.isNullOrEmpty()) languageCode else "$languageCode-$countryCode"))
}
