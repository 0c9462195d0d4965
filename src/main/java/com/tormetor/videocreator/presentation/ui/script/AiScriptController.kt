/*
 * An abstract dialog screen that binds script-editing views to a SharedSettingsViewModel scoped to
 * the activity. Text edits are trimmed and pushed into the view model. Two flows, collected while
 * the screen is started, drive the display: aiState updates the result field, its enabled look and
 * the generate button, and errorFlow writes the error text into the result field and disables
 * generation. Subclasses can override setAiMode and setButtonState, which run after every state
 * render. The view model's AI fields are reset only when the fragment is being removed.
 */
package com.tormetor.videocreator.presentation.ui.script

import android.os.Bundle
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.launchFlowOnStarted
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.clearError
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.core.util.showError
import com.dorderio.core.view.AutoCompleteChipView
import com.google.android.material.textfield.TextInputLayout
import com.tormetor.videocreator.R
import com.tormetor.videocreator.presentation.extension.setEnabledWithAlpha
import com.tormetor.videocreator.presentation.viewmodel.AiState
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.viewmodel.ext.android.activityViewModel

abstract class AiScriptController : DialogScreenFragment() {

    protected val viewModel: SharedSettingsViewModel by activityViewModel()
    /**
     * Reads the view model's current value on every access, so the default arguments of setAiMode
     * and setButtonState always see the latest state.
     */
    val state get() = viewModel.aiState.value

    val tilResult by ViewProperty<TextInputLayout>(this, R.id.tilResult)
    val tilPrompt by ViewProperty<TextInputLayout>(this, R.id.tilPrompt)
    val tilName by ViewProperty<TextInputLayout>(this, R.id.tilName)
    val tilScript by ViewProperty<TextInputLayout>(this, R.id.tilScript)
    protected val etResult by ViewProperty<EditText>(this, R.id.etResult)
    protected val etPrompt by ViewProperty<EditText>(this, R.id.etPrompt)
    val cvGoals by ViewProperty<AutoCompleteChipView>(this, R.id.cvGoals)
    val cvStyles by ViewProperty<AutoCompleteChipView>(this, R.id.cvStyles)
    protected val etScript by ViewProperty<EditText>(this, R.id.etScript)
    protected val etName by ViewProperty<EditText>(this, R.id.etName)
    protected val useButton by ViewProperty<Button>(this, R.id.bUse)
    val generateButton by ViewProperty<Button>(this, R.id.bGenerate)
    private val aiModeSwitch by ViewProperty<CompoundButton>(this, R.id.sTryAi)

    /**
     * In AI mode the prompt is the input field, otherwise the name field; getOutputEditText pairs
     * the generated result with the manual script in the same way.
     */
    fun getInputEditText(aiMode: Boolean) = if (aiMode) etPrompt else etName
    fun getOutputEditText(aiMode: Boolean) = if (aiMode) etResult else etScript

    override fun onCreateView(savedInstanceState: Bundle?) {
        generateButton.setOnClickListener {
            when {
                // A prompt of only spaces counts as blank, so it shows an error and sends no
                // request; goals and styles are copied into lists at click time.
                etPrompt.text.isBlank() -> etPrompt.showError(R.string.please_add_a_brief_or_topic_to_generate_a_script)
                else -> {
                    viewModel.generateAiScript(
                        etPrompt.text.toString(),
                        cvGoals.items.toList(),
                        cvStyles.items.toList()
                    )
                }
            }
        }

        aiModeSwitch.setOnCheckedChangeListener { _, aiModeOn ->
            viewModel.setAiMode(aiModeOn)
        }


        // The listener is attached first, so if this assignment changes the checked state, the new
        // mode is also forwarded to the view model.
        aiModeSwitch.isChecked = state.isAiMode && viewModel.isLoggedIn()



        // Each edit clears the field's error, stores the trimmed text and re-evaluates the
        // generate button.
        etPrompt.setTextChangedListener { text, _, _, _ ->
            etPrompt.clearError()
            viewModel.setPrompt(text.toString().trim())
            setButtonState()
        }
        etResult.setTextChangedListener { text, _, _, _ ->
            etResult.clearError()
            viewModel.setGeneratedText(text.toString().trim())
            setButtonState()
        }

        etScript.setTextChangedListener { text, _, _, _ ->
            etScript.clearError()
            viewModel.setEditedText(text.toString().trim())
            setButtonState()
        }

        etName.setTextChangedListener { text, _, _, _ ->
            etName.clearError()
            viewModel.setTitle(text.toString().trim())
            setButtonState()
        }


        observeViewModel()
    }

    private fun observeViewModel() {
        launchFlowOnStarted {
            viewModel.aiState.collectLatest { aiState ->
                renderState(aiState)
            }
        }

        launchFlowOnStarted {
            viewModel.errorFlow.collectLatest {
                // The error replaces the result text, which is not kept as the generated script.
                // Generation stays disabled until a later aiState render calls setButtonState again.
                etResult.setText(it.message)
                viewModel.setGeneratedText("")
                generateButton.isEnabled = false
                tilResult.setEnabledWithAlpha(false)
            }
        }
    }

    open fun setAiMode(state: AiState = this.state) {
        // The label switches to regenerate once any generated text exists, for example after the
        // first successful generation.
        generateButton.text = if (state.generatedText.isNotEmpty()) getStringResource(R.string.regenerate)
        else getStringResource(R.string.generate)
    }

    open fun setButtonState(state: AiState = this.state) {
        // The button is enabled only when the prompt is not blank and no loading or generation is
        // in progress.
        val enabled = etPrompt.text.isNotBlank() && !state.isLoading
        generateButton.isEnabled = enabled
    }

    private fun renderState(state: AiState) {
        tilResult.setEnabledWithAlpha(!state.isLoading)

        // Only update if text actually changed
        if (state.generatedText.isNotEmpty() && state.generatedText != etResult.text.toString()) {
            // The cursor is restored but clamped: a cursor at 40 with new text of 25 characters
            // lands at 25.
            val cursorPosition = etResult.selectionStart

            // setText fires etResult's change listener, which writes back to the view model; the
            // inequality check above keeps that echo from re-rendering the same text.
            etResult.setText(state.generatedText)
            etResult.setSelection(minOf(cursorPosition, state.generatedText.length))
        }

        setAiMode(state)
        setButtonState(state)
    }

    /**
     * Shows the view model's current AI state again.
     */
    fun refreshAiState() = renderState(state)

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model belongs to the activity and outlives this fragment, so its fields are
        // cleared only on removal and kept when the view is merely recreated.
        if (isRemoving) {
            viewModel.resetAiFields()
        }
    }
}
