/*
 * Builds a bottom-sheet dialog where the user writes a script by hand or, in prompt mode, takes a
 * generated one. The view model supplies the goal and style suggestion chips and creates the
 * script. Fields are refilled from `state` when the view is created. The `updateMode` and
 * `updateUseButton` overrides show or hide and enable the layouts and buttons whenever the
 * inherited AI state changes. On submit, the script is built, selected and shown, and navigation
 * returns to the main screen.
 */
package com.tormetor.videocreator.presentation.ui.script

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.FixedToolbar
import androidx.navigation.fragment.findNavController
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.showError
import com.tormetor.videocreator.R
import com.tormetor.videocreator.util.showFragmentToast

class CreateScript : AiScriptController(), DialogScreenContract {
    override val toolbar: FixedToolbar by ViewProperty<FixedToolbar>(this, R.id.toolbar)
    override val dialogType: DialogScreenFragment.Type get() = DialogScreenFragment.Type.SHEET

    val tryAiView: View by ViewProperty<View>(this, R.id.vTryAi)
    
    val isPromptMode: Boolean
        get() = state.prompt
    
    override val layoutId: Int get() = R.layout.dialog_create_script
    
    override val toolbarTitle: String get() = getStringResource(R.string.all_scripts)
    
    override val dialogContext: Context?
        get() = dialog?.context
    
    override val currentDialog: Dialog?
        get() = dialog
    
    val suggestedScripts: List<String>
        get() = viewModel.uiState.value.goalSuggestions
    
    val scriptTemplates: List<String>
        get() = viewModel.uiState.value.scriptTemplates
    
    override val name = "Create Script"
    override val isFullscreen: Boolean = false

    /**
     * Dialog-screen setup runs before the superclass view setup, so the sheet is configured before
     * the inherited controller wiring starts.
     */
    override fun onViewCreated(savedInstanceState: Bundle?) {
        onDialogScreenCreated(savedInstanceState)
        super.onViewCreated(savedInstanceState)
        
        // Only offer the "Try AI" option when the view model allows it
        tryAiView.visibility = if (viewModel.isLoggedIn()) View.VISIBLE else View.GONE
        
        // Suggestions are read once from the view model's current state value, so later changes to
        // it do not reach the chips while this view exists.
        goalsChips.suggestions = suggestedScripts
        stylesChips.suggestions = scriptTemplates
        goalsChips.editMode = true
        stylesChips.editMode = true
        
        useButton.setOnClickListener { onSubmitButtonClick() }
        
        // Restore state
        nameEditText.setText(state.scriptName)
        scriptEditText.setText(state.scriptContent)
        promptEditText.setText(state.scriptPrompt)
        resultEditText.setText(state.generatedScript)
    }

    override fun onStart() {
        super.onStart()
        onDialogScreenStarted()
    }
    
    fun onSubmitButtonClick() {
        // Both inputs are chosen by the current mode, so in prompt mode the fields read can differ
        // from the name and script fields.
        val name = titleInput(state.prompt).text.toString().trim()
        val content = contentInput(state.prompt).text.toString().trim()
        
        // The two checks are independent, so when both inputs are blank or only whitespace, both
        // fields show their error together.
        if (name.isBlank() || content.isBlank()) {
            if (name.isBlank()) {
                titleInput(state.prompt).showError(R.string.please_enter_a_script_name)
            }
            if (content.isBlank()) {
                contentInput(state.prompt).showError(R.string.please_enter_your_script_content)
            }
        } else {
            // The current time in milliseconds serves as the new script's id, so two scripts
            // created in the same millisecond would share one.
            val script = viewModel.createScript(
                id = System.currentTimeMillis(),
                name = name,
                content = content,
                goals = goalsChips.items.toList(),
                styles = stylesChips.items.toList()
            )
            viewModel.selectScript(script)
            showFragmentToast(getStringResource(R.string.your_script_is_now_displayed_on_the_screen), true)
            // Passing false keeps mainFragment on the stack and removes everything above it,
            // including the picker screens.
            findNavController().popBackStack(R.id.mainFragment, false)
        }
    }
    
    override fun updateMode(state: com.tormetor.videocreator.presentation.viewmodel.AiState) {
        super.updateMode(state)
        val isPrompt = state.prompt
        
        nameLayout.visibility = if (!isPrompt) View.VISIBLE else View.GONE
        scriptLayout.visibility = if (!isPrompt) View.VISIBLE else View.GONE
        
        promptLayout.visibility = if (isPrompt) View.VISIBLE else View.GONE
        // The result area appears only in prompt mode and only after some generated text exists.
        resultLayout.visibility = if (isPrompt && state.generatedScript.isNotEmpty()) View.VISIBLE else View.GONE
        
        generateButton.visibility = if (isPrompt) View.VISIBLE else View.GONE
        useButton.visibility = if (isPrompt) {
            // A generated text of exactly "..." counts as no result, so the use button stays
            // hidden until real text arrives and generation has stopped.
            val hasResult = state.generatedScript.isNotEmpty() && state.generatedScript != "..."
            if (hasResult && !this.state.isGenerating) View.VISIBLE else View.GONE
        } else {
            View.VISIBLE
        }
    }
    
    override fun updateUseButton(state: com.tormetor.videocreator.presentation.viewmodel.AiState) {
        super.updateUseButton(state)
        // Falls back to the name and script fields when the prompt fields are incomplete
        useButton.isEnabled = (this.state.prompt &&
            resultEditText.text.isNotBlank() &&
            promptEditText.text.isNotBlank()) ||
            (nameEditText.text.isNotBlank() &&
            scriptEditText.text.isNotBlank())
    }
}
