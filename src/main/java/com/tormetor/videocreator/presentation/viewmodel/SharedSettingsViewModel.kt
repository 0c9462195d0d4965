/*
 * Holds the teleprompter screen's settings and script selection as a `MainUiState` flow, plus a
 * separate `AiState` flow for AI script writing. Most setters copy the current state with one
 * changed field and also write that value to shared preferences, so a later launch can restore it.
 * `restoreSavedState` rebuilds the three script lists from JSON arguments and saved preferences.
 * `selectScript`, `markScriptChosen` and `updateSelection` keep the `isSelected` flags consistent
 * across those lists and persist the chosen script and the user's scripts. Progress, error and
 * unlock notices go out as one-shot events on shared flows rather than as state.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.AppLog
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.gson
import com.dorderio.core.base.put
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.logException
import com.dorderio.core.util.toJson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.LogoOption
import com.tormetor.videocreator.component.domain.model.Position
import com.tormetor.videocreator.component.domain.model.Script
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.markSelectedScript
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

/**
 * Parses the JSON into [T]. On a duplicate key error the JSON is parsed into a generic object
 * and serialized again to drop the duplicates before retrying; failures are logged and give null.
 */
private inline fun <reified T> String.toType(): T? {
    // The anonymous `TypeToken` subclass captures the full reified type, so a nested type such as
    // `List<Triple<Long, String, String>>` keeps its element types when parsed.
    val type = object : TypeToken<T>() {}.type
    val failure = try {
        return gson.fromJson<T>(this, type)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        t
    }
    // Only a syntax error whose message mentions a duplicate key gets the retry; every other
    // failure is logged once and gives null.
    if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
        AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", failure)
        val retryFailure = try {
            // The JSON is first read as an untyped value and written back with `toJson`, and only
            // that output is parsed into the target type.
            val raw: Any? = gson.fromJson(this, object : TypeToken<Any>() {})
            return if (raw != null) gson.fromJson<T>(raw.toJson(), type) else null
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            t
        }
        logException(Exception("$type cannot be deserialized from $this", retryFailure))
        return null
    }
    logException(Exception("$type cannot be deserialized from $this", failure))
    return null
}

class SharedSettingsViewModel : ViewModel() {

    // --- Core states ---
    private val mutableUiState = MutableStateFlow(MainUiState())
    /**
     * Exposed as read-only, so all writes go through this view model's methods.
     */
    val uiState: StateFlow<MainUiState> = mutableUiState
    private val mutableAiState = MutableStateFlow(AiState())
    val aiState: StateFlow<AiState> = mutableAiState

    // --- Core events ---
    private val mutableProgressEvents = MutableSharedFlow<SettingsEvent>()
    private val progressEvents: SharedFlow<SettingsEvent> = mutableProgressEvents.asSharedFlow()
    private val mutableErrorEvents = MutableSharedFlow<SettingsEvent.ErrorEvent>()
    private val errorEvents: SharedFlow<SettingsEvent.ErrorEvent> = mutableErrorEvents.asSharedFlow()
    /**
     * `replay = 1` makes the latest unlock event reach a collector that subscribes after
     * `unlocked` ran.
     */
    private val mutableUnlockEvents = MutableSharedFlow<SettingsEvent.UnlockEvent>(replay = 1)
    private val unlockEvents: SharedFlow<SettingsEvent.UnlockEvent> = mutableUnlockEvents.asSharedFlow()
    // Transient working buffer (not persisted)
    var progress: Int = 0
    var companyName: String = ""
    var userName: String = ""
    var productName: String = ""


    /**
     * Restores the persisted chosen and user scripts and parses the given JSON lists into the UI state.
     */
    fun restoreSavedState(
        companyScripts: String?,
        suggestedScripts: String?,
        categories: String?,
        videoGoals: String?,
        communicationStyles: String?
    ) {

        // The chosen script's id is used below to set `isSelected` in every list; with no saved
        // choice the id is null.
        val chosenScript = sharedPrefs().getString("argChosenScript", null)
             ?.toType<Script>()


        val chosenId: Long? = chosenScript?.id
        // The company scripts arrive as id, title and text triples and are turned into `Script`
        // objects; a null or unparseable argument gives an empty list.
        val companyScripts = companyScripts
            ?.toType<List<Triple<Long, String, String>>>()
            .orEmpty()
            .map { Script(id = it.first, name = it.second, script = it.third) }

        val usersScripts = sharedPrefs().getString("prefsKeyUserScripts", null)
            ?.toType<List<Script>>()
            .orEmpty()

        val suggestedScripts = suggestedScripts
            ?.toType<List<Script>>()
            .orEmpty()

        // A localized "all topics" entry always comes first, so the category list has one item
        // even when `categories` is null.
        val categoryList = listOf(getStringResource(R.string.all_topics)) + categories?.toType<List<String>>().orEmpty()

        // Apply to UI state
        val ui = mutableUiState.value
        val goalList = videoGoals?.toType<List<String>>().orEmpty()
        val styleList = communicationStyles?.toType<List<String>>().orEmpty()
        mutableUiState.value = ui.copy(
            companyScripts = companyScripts.markSelectedScript(chosenId),
            myScripts = usersScripts.markSelectedScript( chosenId),
            inspirationScripts = suggestedScripts.markSelectedScript(chosenId),
            categories = categoryList,
            videoGoals = goalList,
            communicationStyles = styleList,
            chosenScript = chosenScript
        )

    }

    fun toggleCameraLensFacing() {
        // Only the value 0 flips to 1; 1 or any other stored value becomes 0.
        val newFacing = if (mutableUiState.value.cameraLensFacing == 0) 1 else 0
        mutableUiState.value = mutableUiState.value.copy(cameraLensFacing = newFacing)
        sharedPrefs().put("prefsKeyCameraLensFacing", newFacing)
    }

    fun setLogoPosition(position: Position) {
        mutableUiState.value = mutableUiState.value.copy(logoPosition = position)
        // The position's numeric `value` is stored, not its name.
        sharedPrefs().put("prefsKeyTeleprompterLogoPosition", position.value)
    }
    fun setBgOpacity(opacity: Float) {
        mutableUiState.value = mutableUiState.value.copy(backgroundOpacity = opacity)
        sharedPrefs().put("prefsKeyTeleprompterBgOpacity", opacity)
    }
    fun setTextSize(size: Int) {
        mutableUiState.value = mutableUiState.value.copy(textSize = size)
        sharedPrefs().put("prefsKeyTeleprompterTextSize", size)
    }

    fun setScrollSpeed(speed: Long) {
        mutableUiState.value = mutableUiState.value.copy(scrollSpeed = speed)
        sharedPrefs().put("prefsKeyTeleprompterTextSpeed", speed)
    }

    fun unlocked(): Job {
        return viewModelScope.launch {
            // Goes into the one-slot replay buffer, so collectors still get it after the coroutine
            // ends.
            mutableUnlockEvents.emit(SettingsEvent.UnlockEvent)
        }
    }

    fun setLogoUrl(logo: String?){
        mutableUiState.value = mutableUiState.value.copy(logoUrl = logo)
    }

    fun setGeneratedText(text: String){
        // `isLoading` is true only for the exact "..." placeholder that `generateAiScript` writes;
        // any real text ends loading.
        mutableAiState.update { it.copy(generatedText = text, isLoading = text == "...") }
    }

    fun setLogoOption(logoOption: LogoOption) {
        mutableUiState.value = mutableUiState.value.copy(logoOption = logoOption)
        // Stored by enum name.
        sharedPrefs().put("prefsKeyTeleprompterLogoOption", logoOption.name)
    }

    fun applyLogo(logoUrl: String?, thumb: String? = null) {
        // The thumbnail is preferred over the full URL; with both null the state holds null, while
        // the preference gets an empty string.
        mutableUiState.value = mutableUiState.value.copy(logoUrl = thumb ?: logoUrl)
        sharedPrefs().put("prefsKeyTeleprompterLogoUrl", thumb ?: logoUrl.orEmpty())
    }
    fun setEditedText(text: String){
        mutableAiState.update { it.copy(editedText = text) }
    }

    fun updateProgress(progress: Int): Job {
        return viewModelScope.launch {
            // The shared flow has no replay or buffer, so an event emitted while nothing collects
            // is lost.
            mutableProgressEvents.emit(SettingsEvent.ProgressEvent(progress))
        }
    }

    fun setPrompt(prompt: String){
        mutableAiState.update { it.copy(prompt = prompt) }
    }

    fun setTitle(title: String){
        mutableAiState.update { it.copy(title = title) }
    }

    fun markScriptChosen(updated: Script, from: String) {
        val ui = mutableUiState.value
        // Only the list named by `from` can hold the selection. There the entry with the same id
        // is replaced by `updated`, so edits to it are kept; a `from` other than the two names
        // clears both lists.
        val updatedMy = if (from == "MY_SCRIPTS") {
            ui.myScripts.map { if (it.id == updated.id) updated.copy(isSelected = true) else it.copy(isSelected = false) }
        } else {
            ui.myScripts.map { it.copy(isSelected = false) }
        }
        val updatedInsp = if (from == "FOR_INSPIRATION") {
            ui.inspirationScripts.map { if (it.id == updated.id) updated.copy(isSelected = true) else it.copy(isSelected = false) }
        } else {
            ui.inspirationScripts.map { it.copy(isSelected = false) }
        }
        // The company list is always cleared, even when the chosen script came from it.
        val updatedCompany = ui.companyScripts.map { it.copy(isSelected = false)}
        mutableUiState.value = ui.copy(
            companyScripts = updatedCompany,
            myScripts = updatedMy,
            inspirationScripts = updatedInsp,
            chosenScript = updated.copy(isSelected = true)
        )
        sharedPrefs().put("argChosenScript", updated.toJson())
        // The user's scripts are saved with the new selection flags, so `restoreSavedState` can
        // read them back from the same key.
        sharedPrefs().put(
          "prefsKeyUserScripts",
           updatedMy.toJson()
        )
    }

    fun selectScript(script: Script) {

        val ui = mutableUiState.value

        // The script is added to the end of the user's list, and every entry whose id matches it
        // is marked. For example, with ids [1, 2] and a new script with id 3, the list becomes [1,
        // 2, 3] and only id 3 is selected.
        val updatedMy = (ui.myScripts + script).map { s-> s.copy(isSelected = s.id == script.id) }
        val updatedCompany = ui.companyScripts.map { it.copy(isSelected = false) }
        val updatedInspiration = ui.inspirationScripts.map { it.copy(isSelected = false) }
        val selected = script.copy(isSelected = true)

        mutableUiState.value = ui.copy(
            companyScripts = updatedCompany,
            myScripts = updatedMy,
            inspirationScripts = updatedInspiration,
            chosenScript = selected
        )

        sharedPrefs().put(
            "argChosenScript",
            script.toJson()
        )
        sharedPrefs().put("prefsKeyUserScripts", updatedMy.toJson())

    }

    fun createScript(id: Long, name: String, script: String, goals: List<String>?, styles: List<String>?): Script {
        // Builds the `Script` only; it is not added to any list or saved.
        return Script(id, name, script, communicationStyles = styles, videoGoals = goals)
    }


    fun creditsChanged(): Job {
        // Clears the placeholder and error flags together, so the AI screen leaves both its
        // loading and error display.
        return viewModelScope.launch { mutableAiState.update { it.copy(generatedText = "", isLoading = false, hasError = false) } }
    }

    fun generateAiScript(prompt: String, goals: List<String>, styles: List<String>): Job {

        return viewModelScope.launch {
            // The "..." placeholder is what marks loading for `setGeneratedText`. This method
            // never writes a result back, so loading lasts until `setGeneratedText`,
            // `creditsChanged`, `resetAiFields` or `setGeneratedTextFailed` changes the state.
            mutableAiState.update { it.copy(generatedText = "...", isLoading = true, hasError = false) }

            // Build personalization snippets
            val name = ProManager.delegate?.userName() ?: ""
            // Company names of the app brands themselves are left out
            val company = (ProManager.delegate?.companyName()
                ?.takeUnless { it.startsWith("dorderio",true) || it.startsWith("fluer",true) })
                ?: ""
            // Falls back to "en" when there is no delegate or it returns null; an empty string
            // from the delegate drops the language sentence.
            val language = ProManager.delegate?.language() ?: "en"

            // Each sentence begins with a space, so they join into one line, such as " The user's
            // name is Ann. The language of the script should be in en."
            val sb = StringBuilder()
            if (name.isNotEmpty())
                sb.append(" The user's name is $name.")
            if (company.isNotEmpty())
                sb.append(" The company name is $company.")
            if (language.isNotEmpty())
                sb.append(" The language of the script should be in $language.")
            val personalized = sb.toString()

            val scriptPrompt = buildString {
                append(
                    "You are a video script writer helping the user create teleprompter scripts for recorded videos.\n"
                )
                append(
                    "The user has selected the following video goal(s): ${goals.joinToString(", ")}, " +
                            "and communication style(s): ${styles.joinToString(", ")}, " +
                            "and has provided a brief or topic: \"${prompt}\".\n"
                )
                // The personalization line and its line break are left out when no name, company
                // or language is known.
                if (personalized.isNotEmpty()) {
                    append(personalized)
                    append('\n')
                }
                append(
                    "Based on this input, generate an engaging script for the user to read in a video.\n"
                )
                append(
                    "Write only the words the speaker will say.\n" +
                            "Do not include stage directions, camera or scene cues, action notes.\n"
                )
                append(
                    "Use first-person voice from the speaker's perspective. " +
                            "Keep it conversational, clear, and natural; avoid jargon.\n"
                )
                append(
                    "Ensure the tone aligns with the selected communication style(s), " +
                            "and that the content supports the intended video goal(s).\n"
                )
                // 400 to 450 words at 130 to 150 words per minute comes to about three minutes.
                append(
                    "Length target: 400–450 words (≈3 minutes at 130–150 words per minute). " +
                            "Do not be shorter than 380 words.\n"
                )
            }
           // With no delegate set, nothing is sent and the placeholder stays in place.
           ProManager.delegate?.generateScript(scriptPrompt)
        }
    }




    fun isLoggedIn(): Boolean {
        return ProManager.delegate?.isLoggedIn() ?: false
    }

    fun getLogoUrl(): String? {
        return mutableUiState.value.logoUrl
    }


    val errorFlow get() = errorEvents

    fun hasScripts(): Boolean{
       // True when any of the three lists has at least one script, selected or not.
       return mutableUiState.value.companyScripts.isNotEmpty() || mutableUiState.value.myScripts.isNotEmpty() || mutableUiState.value.inspirationScripts.isNotEmpty()
    }

    val progressFlow get() = progressEvents
    val unlockFlow get() = unlockEvents

    fun buildBackground(): GradientDrawable {
        val opacityPercent = mutableUiState.value.backgroundOpacity
        // The opacity is a fraction from 0 to 1 scaled to an alpha byte, for example 0.5 × 255 =
        // 127.5, truncated to 127.
        val alpha = (opacityPercent * 255).toInt()

        val baseColor = mutableUiState.value.backgroundColor
        val red = Color.red(baseColor)
        val green = Color.green(baseColor)
        val blue = Color.blue(baseColor)

        // The base color's own alpha is dropped, and only its red, green and blue are kept.
        val colorWithAlpha = Color.argb(alpha, red, green, blue)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(colorWithAlpha)
            // The 8 dp radius is turned into pixels for the current screen density.
            cornerRadius = 8.dpToPx().toFloat()
        }
    }

    fun resetAiFields() {
        // `isAiMode` is kept, so the screen stays in AI mode with empty fields.
        mutableAiState.update { it.copy(generatedText = "", editedText = "", title = "", prompt = "", isLoading = false, hasError = false) }
    }

    fun setAiMode(isAiMode: Boolean){
        mutableAiState.update { it.copy(isAiMode = isAiMode) }
    }

    fun setBgColor(color: Int) {
        mutableUiState.value = mutableUiState.value.copy(backgroundColor = color)
        sharedPrefs().put("prefsKeyTeleprompterBg", color)
    }

    fun updateSelection(script: Script?){
        val ui = mutableUiState.value

        val myScripts: List<Script>
        val updatedCompanyScripts: List<Script>
        val updatedInspiration: List<Script>
        val selectedScript: Script?
        if (script == null) {
            myScripts = ui.myScripts.map { it.copy(isSelected = false) }
            updatedCompanyScripts = ui.companyScripts.map { it.copy(isSelected = false) }
            updatedInspiration = ui.inspirationScripts.map { it.copy(isSelected = false) }
            selectedScript = null
            sharedPrefs().removeKey("argChosenScript")
        } else {
            // Matching by id marks the script in whichever lists contain it, even more than one.
            updatedCompanyScripts = ui.companyScripts.map { it.copy(isSelected = it.id == script.id) }
            updatedInspiration = ui.inspirationScripts.map { it.copy(isSelected = it.id == script.id) }
            myScripts = ui.myScripts.map { it.copy(isSelected = it.id == script.id) }
            selectedScript = script.copy(isSelected = true)

            sharedPrefs().put("argChosenScript", script.toJson())
        }

        mutableUiState.value = ui.copy(
            companyScripts = updatedCompanyScripts,
            myScripts = myScripts,
            inspirationScripts = updatedInspiration,
            chosenScript = selectedScript
        )
        // The user's list is written in both branches, keeping its saved flags in line with the
        // state.
        sharedPrefs().put(
            "prefsKeyUserScripts",
            myScripts.toJson()
        )
    }


    fun setGeneratedTextFailed(message: String) {
        // The state changes at once, while the message goes out as a one-shot event from a
        // coroutine and is dropped if nothing is collecting.
        mutableAiState.update { it.copy(generatedText = "", isLoading = false, hasError = true) }
        viewModelScope.launch {
            mutableErrorEvents.emit(SettingsEvent.ErrorEvent(message))
        }
    }

}
