/*
 * Loads country data from bundled JSON assets and builds localized country names. getAll parses
 * countries.json into Country objects, returning cachedCountries instead whenever that field is
 * set. Each name comes from the default locale's display name for the code, falls back to the name
 * stored in the JSON, and is joined with a second country's name when the entry has a suffix code.
 * getCenterLocations and getStates deserialize two other assets directly. All three loaders
 * rethrow cancellation, report other failures to onError and return null, and return null without
 * calling onError when the context is null.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.logException
import com.dorderio.core.util.normalizedCountryCode
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.readAsString
import com.dorderio.core.util.typeToken
import com.dorderio.logos.R
import com.google.gson.annotations.SerializedName
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONArray

class Country(
    @SerializedName(value = "code") val code: String,
    @SerializedName(value = "name") val name: String = "",
    @SerializedName(value = "lat") val latitude: Double = 0.0,
    @SerializedName(value = "lon") val longitude: Double = 0.0
) {
    companion object {
        private var cachedCountries: List<Country>? = null

        fun getAll(context: Context?, removeOtherCountryOption: Boolean = false, onError: ((Throwable?) -> Unit)? = null): List<Country>? = cachedCountries
            ?: try {
                context?.assets?.open("countries.json")?.let { inputStream ->
                    // Filled while parsing, so later entries can look up earlier ones
                    val countries = ArrayList<Country>()
                    JSONArray(inputStream.readAsString()).mapObjectsTo(countries) { json ->
                        val code            = json.names()!!.getString(0)
                        // Returns null so that no Country is built for the O1 entry when
                        // removeOtherCountryOption is set.
                        if (removeOtherCountryOption && code == "O1")
                            null
                        else {
                            val tempName        = if (code == "O1")
                                getStringResource(R.string.other)
                            else
                                getCountryName(code)
                            // getCountryName returns the code unchanged when the locale has no
                            // display name for it, so equality with the code means no translation
                            // was found.
                            val countryName     = if (tempName == code /* No translation found */)
                                json.getString(code)
                            else
                                tempName

                            val countryNameEn   = json.optStringOrNull("suffix_code")

                            Country(
                                code,
                                if (countryNameEn == null)
                                    countryName
                                else {
                                    // When the suffix code has no locale name, the name of an
                                    // entry parsed earlier is used. If that entry comes later in
                                    // the file, the raw code stays as the name.
                                    var name        = getCountryName(countryNameEn)
                                    if (name == countryNameEn) {
                                        name = countries.find { it.code == countryNameEn }?.name ?: name
                                    }
                                    val locale          = appLocale()
                                    val localeSystem    = Locale.getDefault()
                                    // The check passes if either the app locale or the system
                                    // default locale is Chinese.
                                    val isLanguageChinese = locale.language == Locale.CHINESE.language || localeSystem.language == Locale.CHINESE.language
                                    // With the entry's own name C and the suffix country's name N:
                                    // Traditional Chinese, or Chinese outside China, gives "C
                                    // (N)". Chinese in China gives "N (C)". Any other language
                                    // appends N through the enumeration string resource.
                                    when {
                                        // Traditional Chinese, or Chinese outside China
                                        countryNameEn == "CN" && (locale == Locale.TRADITIONAL_CHINESE || localeSystem == Locale.TRADITIONAL_CHINESE  ||
                                                (isLanguageChinese && (locale.country != Locale.CHINA.country && localeSystem.country != Locale.CHINA.country))) ->
                                            "$countryName ($name)"
                                        // Chinese in China
                                        countryNameEn == "CN" && isLanguageChinese          -> "$name ($countryName)"
                                        // Any other language
                                        else                                                -> countryName + getFormattedString(R.string.syntax_enumeration, name)
                                    }
                                }
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being logged and
                // reported as a parse failure.
                throw e
            } catch (t: Throwable) {
                logException(6, t)
                onError?.invoke(t)
                null
            }

        fun getCenterLocations(context: Context?, onError: ((Throwable?) -> Unit)? = null): List<Country>? = try {
            context?.assets?.open("country_center_locations.json")?.let { inputStream ->
                inputStream.readAsString().fromJson(typeToken<List<Country>>()) ?: run {
                    // A null parse result is reported as onError(null), unlike exceptions, which
                    // pass the Throwable.
                    onError?.invoke(null)
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            onError?.invoke(t)
            null
        }

        /**
         * Parses country_states.json as a map from string keys to maps of string pairs. A null
         * parse result is reported through onError(null).
         */
        fun getStates(context: Context?, onError: ((Throwable?) -> Unit)? = null): Map<String, Map<String, String>>? = try {
            context?.assets?.open("country_states.json")?.let { inputStream ->
                inputStream.readAsString().fromJson(typeToken<Map<String, Map<String, String>>>()) ?: run {
                    onError?.invoke(null)
                    null
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            onError?.invoke(t)
            null
        }

		fun getCountryName(countryName: String): String {
			// AP gets a fixed English name that does not depend on the locale.
			return if (countryName == "AP") {
				"Asia/Pacific Region"
			} else {
				// A Locale with an empty language and only a region yields the region name in the
				// default locale, or the code itself when no name is known.
				Locale("", countryName.normalizedCountryCode()).displayCountry
			}
		}

		/**
		 * Delegates directly, so it also handles the AP special case.
		 */
		fun getCountryNameForCode(countryCode: String): String {
			return getCountryName(countryCode)
		}
    }
}
