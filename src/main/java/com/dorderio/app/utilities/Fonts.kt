package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.cacheBrandKitFonts
import com.dorderio.app.model.cachedBrandKitFonts
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.logException
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The fonts the pickers offer: the Google fonts (stock), filtered by the chosen script; the typefaces
 * of font files, loaded once and kept until released; and fonts added to a brand kit.
 */
object Fonts {
    /**
     * The Google fonts, as Repository.fetchGoogleFonts last loaded them.
     */
    var googleFonts: List<GoogleFont> = emptyList()

    private val typefaces = mutableMapOf<String, Typeface>()
    private val client by lazy { OkHttpClient() }

    fun stockFonts(): List<FontFamily> = googleFonts

    /**
     * The script the stock fonts are filtered by ("latin", "cyrillic", …), or "ALL".
     */
    fun selectedLanguage(): String = sharedPrefs().getString("prefsKeyFontLanguage", null) ?: "ALL"

    fun languageName(language: String): String =
        if (language == "ALL") "All" else language.split('-').joinToString(" ") { part -> if (part == "ext") "Extended" else part.replaceFirstChar { it.titlecase(Locale.ROOT) } }

    /**
     * Offers the scripts of the stock fonts that pass the filter; the chosen one is kept and told to the
     * fragment with cmdFontLanguageSelected (its hash code as number).
     */
    fun showLanguagePicker(fragment: Fragment, anchor: View, filter: (FontFamily) -> Boolean) {
        val languages = listOf("ALL") + googleFonts.filter(filter).flatMap { it.subsets }.distinct().sorted()
        PopupMenu(anchor.context, anchor).apply {
            languages.forEachIndexed { i, language -> menu.add(0, i, i, languageName(language)) }
            setOnMenuItemClickListener { item ->
                sharedPrefs().edit().putString("prefsKeyFontLanguage", languages[item.itemId]).apply()
                Event("cmdFontLanguageSelected", null, fragment.hashCode()).send()
                true
            }
        }.show()
    }

    /**
     * Loads the typeface of the family's file under key (the variant's file first), and hands it to
     * onLoaded on the main thread; null when the file cannot be had.
     */
    fun loadTypeface(activity: Activity, family: FontFamily, key: String? = null, variant: BrandKitFont.Variant? = null, onLoaded: (Typeface?) -> Unit) {
        val url = variant?.url ?: (key?.let { family.variants[it] } ?: family.variants.values.firstOrNull())
            ?: return onLoaded(null)
        typefaces[url]?.let { return onLoaded(it) }
        ((activity as? LifecycleOwner)?.lifecycleScope ?: MainScope()).launch {
            val typeface = withContext(backgroundDispatcher) {
                try {
                    val file = File(activity.cacheDir, "fonts/${url.hashCode()}.ttf")
                    if (!file.exists()) client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) return@withContext null
                        file.parentFile?.mkdirs()
                        file.writeBytes(response.body!!.bytes())
                    }
                    Typeface.createFromFile(file)
                } catch (e: Exception) {
                    logException(5, e)
                    null
                }
            }
            if (typeface != null) typefaces[url] = typeface
            onLoaded(typeface)
        }
    }

    /**
     * Lets go of the loaded typefaces.
     */
    fun release(activity: Activity) = typefaces.clear()

    /**
     * Adds the font file (its url) to the kit as the family's variant (regular when none is given,
     * or when the variant is to be ignored), and hands the kit's font to the callback, null on failure.
     */
    fun addToBrandKit(activity: Activity, context: BrandKitContext, url: String, family: String, variant: String?, ignoreVariant: Boolean = false, callback: (BrandKitFont?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            addFontToBrandKitAndNotify(activity, context, family, listOf((variant?.takeIf { !ignoreVariant } ?: "regular") to url), ignoreVariant, false, true, callback)
        }
    }

    /**
     * Adds the Google font's files (style to url) to the kit as one font.
     */
    fun addGoogleFontToBrandKit(activity: Activity, context: BrandKitContext, family: String, files: List<Pair<String, String>>, overwrite: Boolean = false, callback: (BrandKitFont?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            addFontToBrandKitAndNotify(activity, context, family, files, false, overwrite, false, callback)
        }
    }

    /**
     * Held while a font is posted, so that the next one (the same upload, handled by two screens)
     * finds it in the kit.
     */
    private val posting = Mutex()

    /**
     * Posts the font, with its variants (style to file url), to the kit; the kit's fonts then hold it
     * first and cmdBrandKitItemsUpdated tells the screens. A font of the family already in the kit is
     * given back instead unless a new one is asked for. Null, with the server's message shown, on failure.
     */
    suspend fun uploadFontToBrandKit(
        context: Context, brandKitContext: BrandKitContext, family: String, variants: List<Pair<String, String>>,
        ignoreVariant: Boolean, alwaysAddNew: Boolean, showSuccessMessage: Boolean
    ): BrandKitFont? = posting.withLock {
        val existing = cachedBrandKitFonts(brandKitContext)?.firstOrNull { it.fontFamily == family }
        if (existing != null && !alwaysAddNew && variants.all { (style, _) -> ignoreVariant || existing.findVariant(style, null) != null }) return@withLock existing
        val data = JSONObject().put("name", family).put("font_family", family)
            .put("variants", JSONArray(variants.map { (style, url) -> JSONObject().put("style", style).put("url", url) }))
        val response = Dorderio.repository.api.request<JSONObject>(
            BrandKitAssetType.FONT.endpoint(brandKitContext.isCompany),
            JSONObject().put("type", BrandKitAssetType.FONT.name).put("data", data).toJsonRequestBody(), Credentials.token()
        )
        val font = response.result?.let { BrandKitFont(it) }
        if (font == null) {
            context.toast(response.message ?: context.getString(R.string.error))
            return@withLock null
        }
        cacheBrandKitFonts(brandKitContext, listOf(font) + cachedBrandKitFonts(brandKitContext).orEmpty())
        if (showSuccessMessage) context.toast(getFormattedString(R.string.successfully_uploaded_s, family))
        Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).send()
        font
    }
}
