package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.Constants
import com.dorderio.core.base.preferences
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.logException
import com.dorderio.core.util.readAsString
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

/**
 * Language code, official name, and native name
 */
class Language(
	@SerializedName("code") val code: String,
	@SerializedName("name") val name: String,
	@SerializedName("nativeName") val nativeName: String,
	@SerializedName("extraNames") val extraNames: List<String>?
) {
	companion object {
		private var languages: List<Language>? = null

		// Orders languages by the position of their two-letter prefix in the configured order list
		private class SupportedLanguageOrder : Comparator<Language> {
			/**
			 * Codes absent from the order list get index -1, so they sort before every listed
			 * language. A code shorter than two characters throws here, and getAll catches that.
			 */
			override fun compare(o1: Language, o2: Language) = compareValues(
				Constants.languageSortOrder.indexOf(o1.code.substring(0, 2)),
				Constants.languageSortOrder.indexOf(o2.code.substring(0, 2))
			)
		}

		fun getAll(context: Context?, sorted: Boolean = false, supportedOnWeb: Boolean = false, onError: (() -> Unit)? = null): List<Language>? = languages ?: try {
			// A null context returns null without calling onError.
			context?.assets?.open("languages.json")?.readAsString()?.let { json ->
				json.fromJson(object : TypeToken<MutableList<Language>>() {})!!.also { list ->
					if (supportedOnWeb) {
						val supported = preferences().getStringSet("prefsKeySupportedLanguages", Constants.defaultSupportedLanguages)!!
						list.removeAll { it.code !in supported }
					}

					if (sorted && list.size > 1)
						// The sort is stable, so languages with equal rank keep their order from
						// the file.
						list.sortWith(SupportedLanguageOrder())
				}
			}
		} catch (e: Throwable) {
			// Rethrown so that cancellation is never swallowed as an ordinary load failure.
			if (e is CancellationException) throw e

			logException(6, e)
			onError?.invoke()
			null
		}
	}
}
