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
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.showError
import com.tormetor.videocreator.R
import com.tormetor.videocreator.presentation.viewmodel.AiState
import com.tormetor.videocreator.util.showFragmentToast

class CreateScript : AiScriptController(), DialogScreenContract {
    override val toolbar: Toolbar by ViewProperty<Toolbar>(this, R.id.toolbar)
    override val type: DialogScreenFragment.Type get() = DialogScreenFragment.Type.SHEET

    val tryAiView: View by ViewProperty<View>(this, R.id.vTryAi)
    
    val isPromptMode: Boolean
        get() = state.isAiMode
    
    override fun getLayoutId() = R.layout.dialog_create_script
    
    override val toolbarTitle: String get() = getStringResource(R.string.all_scripts)
    
    override val dialogContext: Context?
        get() = dialog?.context
    
    override val currentDialog: Dialog?
        get() = dialog
    
    val videoGoalSuggestions: List<String>
        get() = viewModel.uiState.value.videoGoals
    
    val communicationStyleSuggestions: List<String>
        get() = viewModel.uiState.value.communicationStyles
    
    override fun getName() = "Create Script"
    override val isFullscreen: Boolean = false

    /**
     * Dialog-screen setup runs before the superclass view setup, so the sheet is configured before
     * the inherited controller wiring starts.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        onDialogScreenCreated(savedInstanceState)
        super.onCreateView(savedInstanceState)
        
        // Only offer the "Try AI" option when the view model allows it
        tryAiView.visibility = if (viewModel.isLoggedIn()) View.VISIBLE else View.GONE
        
        // Suggestions are read once from the view model's current state value, so later changes to
        // it do not reach the chips while this view exists.
        cvGoals.setSuggestions(videoGoalSuggestions)
        cvStyles.setSuggestions(communicationStyleSuggestions)
        cvGoals.setEditMode(true)
        cvStyles.setEditMode(true)
        
        useButton.setOnClickListener { onSubmitButtonClick() }
        
        // Restore state
        etName.setText(state.title)
        etScript.setText(state.editedText)
        etPrompt.setText(state.prompt)
        etResult.setText(state.generatedText)
    }

    override fun onStart() {
        super.onStart()
        onDialogScreenStarted()
    }
    
    fun onSubmitButtonClick() {
        // Both inputs are chosen by the current mode, so in prompt mode the fields read can differ
        // from the name and script fields.
        val name = getInputEditText(state.isAiMode).text.toString().trim()
        val content = getOutputEditText(state.isAiMode).text.toString().trim()
        
        // The two checks are independent, so when both inputs are blank or only whitespace, both
        // fields show their error together.
        if (name.isBlank() || content.isBlank()) {
            if (name.isBlank()) {
                getInputEditText(state.isAiMode).showError(R.string.please_enter_a_script_name)
            }
            if (content.isBlank()) {
                getOutputEditText(state.isAiMode).showError(R.string.please_enter_your_script_content)
            }
        } else {
            // The current time in milliseconds serves as the new script's id, so two scripts
            // created in the same millisecond would share one.
            val script = viewModel.createScript(
                id = System.currentTimeMillis(),
                name = name,
                script = content,
                goals = cvGoals.items.toList(),
                styles = cvStyles.items.toList()
            )
            viewModel.selectScript(script)
            showFragmentToast(getStringResource(R.string.your_script_is_now_displayed_on_the_screen), true)
            // Passing false keeps mainFragment on the stack and removes everything above it,
            // including the picker screens.
            findNavController().popBackStack(R.id.mainFragment, false)
        }
    }
    
    override fun setAiMode(state: AiState) {
        super.setAiMode(state)
        val isPrompt = state.isAiMode
        
        tilName.visibility = if (!isPrompt) View.VISIBLE else View.GONE
        tilScript.visibility = if (!isPrompt) View.VISIBLE else View.GONE
        
        tilPrompt.visibility = if (isPrompt) View.VISIBLE else View.GONE
        // The result area appears only in prompt mode and only after some generated text exists.
        tilResult.visibility = if (isPrompt && state.generatedText.isNotEmpty()) View.VISIBLE else View.GONE
        
        generateButton.visibility = if (isPrompt) View.VISIBLE else View.GONE
        useButton.visibility = if (isPrompt) {
            // A generated text of exactly "..." counts as no result, so the use button stays
            // hidden until real text arrives and generation has stopped.
            val hasResult = state.generatedText.isNotEmpty() && state.generatedText != "..."
            if (hasResult && !this.state.isLoading) View.VISIBLE else View.GONE
        } else {
            View.VISIBLE
        }
    }
    
    override fun setButtonState(state: AiState) {
        super.setButtonState(state)
        // Falls back to the name and script fields when the prompt fields are incomplete
        useButton.isEnabled = (this.state.isAiMode &&
            etResult.text.isNotBlank() &&
            etPrompt.text.isNotBlank()) ||
            (etName.text.isNotBlank() &&
            etScript.text.isNotBlank())
    }
}
