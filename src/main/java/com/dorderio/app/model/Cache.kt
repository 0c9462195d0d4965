package com.dorderio.app.model

import android.content.SharedPreferences
import com.dorderio.app.utilities.userPrefs
import org.json.JSONObject

/**
 * Data the app keeps between starts.
 */
object Cache {
    /**
     * The industries the API lists, once fetched (Dorderio.repository.fetchIndustries).
     */
    var industries: List<Industry>? = null

    /**
     * Keeps the user record that the API returned.
     */
    fun storeUserDetails(details: JSONObject, prefs: SharedPreferences = userPrefs) {
        prefs.edit().putString("details", details.toString()).apply()
    }

    fun userDetails(prefs: SharedPreferences): JSONObject = prefs.getString("details", null)?.let(::JSONObject) ?: JSONObject()
}
