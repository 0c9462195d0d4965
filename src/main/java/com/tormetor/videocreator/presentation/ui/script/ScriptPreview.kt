/*
 * Shows one script, taken from navigation arguments, in a bottom-sheet dialog that switches
 * between a read-only preview and an editor, and uses the shared view model to select or save it.
 * onCreate restores the editing flag, and onViewCreated fills the chip groups, wires the buttons,
 * then calls showPreview or showEditor to match that flag. updateGenerateText, inherited from the
 * AI controller, then decides which editor fields appear, depending on whether AI output exists.
 * The use button's handler always ends by popping back to the main screen unless validation fails.
 */
package com.tormetor.videocreator.presentation.ui.script

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dorderio.core.base.color
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.showError
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.tintBackground
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.Script
import com.tormetor.videocreator.presentation.viewmodel.AiState
import com.tormetor.videocreator.util.showFragmentToast

class ScriptPreview : AiScriptController(), DialogScreenContract {
    val args by navArgs<ScriptPreviewArgs>()
    override fun getName() = "Script Preview"

    /**
     * Both lists fall back to an empty set when the script has none, so chip setup and visibility
     * checks never see null.
     */
    val videoGoals get() = previewScript.videoGoals?.toSet() ?: mutableSetOf()
    val communicationStyles get() = previewScript.communicationStyles?.toSet() ?: mutableSetOf()
    val previewScript: Script get() = args.script
    private val from: String get() = args.from

    override val toolbar by ViewProperty<Toolbar>(this, R.id.toolbar)
    private val nameView by ViewProperty<TextView>(this, R.id.tvName)
    val scriptView by ViewProperty<TextView>(this, R.id.tvScript)
    val scrollView by ViewProperty<View?>(this, R.id.svScript, true)
    val editButton by ViewProperty<Button>(this, R.id.bEdit)
    private val tryAiView by ViewProperty<View>(this, R.id.vTryAi)

    override val type = DialogScreenFragment.Type.SHEET
    override fun getLayoutId() = R.layout.dialog_script_preview
    override val toolbarTitle: String get() = args.toolbarTitle
    override val dialogContext: Context? get() = dialog?.context
    override val currentDialog: Dialog? get() = dialog
    /**
     * Saved under "argIsEditing" and restored in onCreate; it decides which mode onViewCreated
     * shows and whether saveOrUseScript saves edits or selects the script.
     */
    private var isEditing = false

    private val videoGoalSuggestions get() = viewModel.uiState.value.videoGoals

    private val communicationStyleSuggestions
        get() = viewModel.uiState.value.communicationStyles

    /**
     * Read from the current loading snapshot at call time and passed to nameInput and scriptInput
     * when the fields are read on save.
     */
    private val isLoading get() = viewModel.aiState.value.isLoading

    /**
     * Compared by id rather than by reference, so a different Script object with the same id still
     * counts as in use.
     */
    val isUsingScript
        get() = viewModel.uiState.value.chosenScript?.id == previewScript.id

    /**
     * Dragging is turned off in edit mode and on again in preview; a dialog that is not a
     * BottomSheetDialog is left untouched.
     */
    fun setDialogDraggable(editMode: Boolean) {
        val dialog = dialog
        if (dialog is BottomSheetDialog) {
            dialog.behavior?.isDraggable = !editMode
        }
    }

    fun startEditing() {
        isEditing = true
        showEditor()
    }

    /**
     * Runs both from the edit button and when an editing state is restored, so the fields are
     * prefilled from unsaved state first.
     */
    fun showEditor() {
        cvGoals.isVisible = true
        cvStyles.isVisible = true

        nameView.isVisible = false
        scriptView.isVisible = false
        scrollView?.isVisible = false

        tryAiView.isVisible = viewModel.isLoggedIn()

        // Unsaved input wins; otherwise fall back to the script's localized values
        etPrompt.setText(state.prompt.takeIf { it.isNotEmpty() } ?: previewScript.getFormattedName(viewModel.userName, viewModel.companyName) ?: "")
        etName.setText(state.title.takeIf { it.isNotEmpty() } ?: previewScript.getFormattedName(viewModel.userName, viewModel.companyName) ?: "")
        etResult.setText(state.generatedText.takeIf { it.isNotEmpty() } ?: previewScript.getFormattedScript(viewModel.userName, viewModel.companyName) ?: "")
        etScript.setText(state.editedText.takeIf { it.isNotEmpty() } ?: previewScript.getFormattedScript(viewModel.userName, viewModel.companyName) ?: "")


        editButton.isVisible = false
        generateButton.isVisible = true
        useButton.setTextResource(R.string.use_script_and_save)
        useButton.tintBackground(useButton.context.themeColor())

        cvGoals.setEditMode(true)
        cvStyles.setEditMode(true)
        setDialogDraggable(true)
        refreshAiState()
    }

    fun showPreview() {
        // A script with an empty goals list, for example, shows no goals chip group in preview.
        cvGoals.isVisible = videoGoals.isNotEmpty()
        cvStyles.isVisible = communicationStyles.isNotEmpty()

        nameView.isVisible = true
        scriptView.isVisible = true
        scrollView?.isVisible = true

        // The editor-only layouts are hidden here explicitly because updateGenerateText may have
        // shown them.
        tilScript.isVisible = false
        tilResult.isVisible = false
        tilName.isVisible = false
        tilPrompt.isVisible = false
        tryAiView.isVisible = false

        nameView.text = previewScript.getFormattedName(viewModel.userName, viewModel.companyName) ?: getStringResource(R.string.script_name)
        scriptView.text = previewScript.getFormattedScript(viewModel.userName, viewModel.companyName) ?: ""

        // Scripts opened with from equal to "SUGGESTED_BY_COMPANY" cannot be edited; any other
        // source shows the edit button.
        editButton.isVisible = from != "SUGGESTED_BY_COMPANY"
        generateButton.isVisible = false
        updateUseButton()

        cvGoals.setEditMode(false)
        cvStyles.setEditMode(false)
        setDialogDraggable(false)
    }

    private fun saveOrUseScript() {
        // Outside edit mode this toggles selection: if the script is already current, null is
        // passed to clear it; otherwise it becomes current.
        if (!isEditing) {
            val script = if (!isUsingScript) previewScript else null
            viewModel.updateSelection(script)
            if (script != null)
                showFragmentToast(getStringResource(R.string.your_script_is_now_displayed_on_the_screen), true)
            else
                showFragmentToast(getStringResource(R.string.pick_a_script_or_create_your_own_etc))
            updateUseButton()
        } else {
            val name = getInputEditText(state.isAiMode).text.toString().trim()
            val script = getOutputEditText(state.isAiMode).text.toString().trim()

            // Both inputs are trimmed first, so whitespace-only text fails; each empty field gets
            // its own error, and the early return skips navigation.
            if (script.isBlank() || name.isBlank()) {
                if (name.isBlank())
                    getInputEditText(state.isAiMode).showError(R.string.please_enter_a_script_name)
                if (script.isBlank())
                    getOutputEditText(state.isAiMode).showError(R.string.please_enter_your_script_content)
                return
            }

            // edited is the same Script object held in the arguments, so its fields are changed in
            // place before saving.
            val edited = previewScript
            edited.name = name
            edited.script = script
            edited.videoGoals = cvGoals.items.toList()
            edited.communicationStyles = cvStyles.items.toList()

            viewModel.markScriptChosen(edited, from)
            showFragmentToast(getStringResource(R.string.your_script_is_now_displayed_on_the_screen), true)
        }

        // With inclusive set to false, the main fragment stays and everything above it, this
        // dialog included, is popped.
        findNavController().popBackStack(R.id.mainFragment, false)
    }

    fun updateUseButton() {
        val b = useButton
        // In use: red "stop using" label; otherwise: accent-coloured "use script".
        if (isUsingScript) {
            b.setTextResource(R.string.stop_using_script)
            b.tintBackground(b.context.color(R.color.error))
        } else {
            b.setTextResource(R.string.use_script)
            b.tintBackground(b.context.themeColor())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an explicitly saved true restores edit mode; a first creation always starts in
        // preview.
        isEditing = savedInstanceState?.getBoolean("argIsEditing") == true
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Both supertypes define onViewCreated, so each one is called explicitly.
        onDialogScreenCreated(savedInstanceState)
        super.onCreateView(savedInstanceState)
        cvGoals.setSuggestions(videoGoalSuggestions)
        cvStyles.setSuggestions(communicationStyleSuggestions)

        // The chips are filled before a mode is chosen, so setEditMode acts on populated groups.
        cvGoals.setItems(videoGoals)
        cvStyles.setItems(communicationStyles)

        editButton.setOnClickListener { startEditing() }
        useButton.setOnClickListener { saveOrUseScript() }

        if (!isEditing)
            showPreview()
        else
            showEditor()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("argIsEditing", isEditing)
    }

    override fun onStart() {
        super.onStart()
        onDialogScreenStarted()
    }

    // Generate button

    override fun setAiMode(aiState: AiState) {
        super.setAiMode(aiState)

        val result = aiState.generatedText
        val hasResult = aiState.isAiMode

        // With no AI result, editing shows the name and script fields; once a result exists, they
        // give way to the prompt, the result and the generate button. Outside edit mode all four
        // are hidden.
        tilName.isVisible = isEditing && !hasResult
        tilScript.isVisible = isEditing && !hasResult

        tilPrompt.isVisible = isEditing && hasResult
        // Example: editing with hasResult true, an empty result and a blank result box shows the
        // prompt but hides the result field.
        tilResult.isVisible = isEditing && hasResult && (result.isNotEmpty() || etResult.text.isNotBlank())

        generateButton.isVisible = isEditing && hasResult
        // The use button is hidden only when a result exists and the state is locked.
        useButton.isVisible = !(hasResult && state.isLoading)
    }
}
