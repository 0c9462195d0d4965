/*
 * Hosts the AI writer's screen and passes all its logic to PullOutAiTextViewModel. The screen only
 * sends actions and draws state. Two collectors run for the life of the view: one-off effects go
 * to PullOutAiTextEventHandler, and each new PullOutAiTextState goes to show. Typing and every
 * button become PullOutAiTextAction values handled by the view model. show redraws the panel's
 * parts from the state each time and restarts the hint animation only while a request is loading.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.core.util.toolbarActivity
import com.dorderio.logos.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The AI writer: a prompt is sent (for the source, argSource, and the text to rewrite,
 * argContext), the text written for it shows, and it is inserted into the design as a body text
 * (for the item argument, "ADD_AI" for a brand kit) or saved. The hint animates while it writes.
 */
class PullOutAiText : ScreenFragment() {
    override val screen = Screen.PULL_OUT_AI_TEXT

    override val layoutId = R.layout.fragment_pull_out_ai_text

    /**
     * The factory gives the view model a SavedStateHandle and both repositories, so its state can
     * be restored after the screen is recreated.
     */
    val viewModel: PullOutAiTextViewModel by viewModels {
        viewModelFactory { initializer { PullOutAiTextViewModel(createSavedStateHandle(), Dorderio.repository, Dorderio.configRepository) } }
    }

    val editText: EditText by ViewProperty<EditText>(this, R.id.etPrompt)

    /**
     * The result's view, whose hint says the AI is writing.
     */
    val hintView: TextView by ViewProperty<TextView>(this, R.id.tvResult)

    /**
     * The event that shows this writer's pull-out.
     */
    val pickerEvent: Event get() = Event("cmdShowPullOutPicker", screen.name)

    /**
     * Cancelled at the start of each show, so at most one animation runs at a time.
     */
    private var hintAnimation: Job? = null

    fun closePullOut() = close()

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The argument is an ordinal of BrandKitContext. When it is missing, it reads as -1;
        // getOrNull(-1) gives null, and defaultForEditor is used, as it is for any out-of-range
        // number.
        val brandKitContext = BrandKitContext.entries.getOrNull(arguments?.getInt("argBrandKitContext", -1) ?: -1) ?: BrandKitContext.defaultForEditor()
        val handler = PullOutAiTextEventHandler(arguments?.getString("item").orEmpty(), brandKitContext, this)
        viewLifecycleOwner.lifecycleScope.launch { viewModel.effectFlow.collect { handler(it) } }
        viewLifecycleOwner.lifecycleScope.launch { viewModel.uiState.collect(::show) }

        // Typing sends a suggestion only when the text differs from the state's prompt. Because
        // show sets the field from the state, this check stops that redraw from being sent back as
        // a new suggestion.
        editText.setTextChangedListener { s, _, _, _ ->
            if (s.toString() != viewModel.uiState.value.prompt) viewModel.handle(PullOutAiTextAction.SuggestionAction(s.toString()))
        }
        view?.findViewById<View>(R.id.bSend)?.setOnClickListener { viewModel.handle(PullOutAiTextAction.SendRequestAction(toolbarActivity)) }
        view?.findViewById<View>(R.id.bRetry)?.setOnClickListener { viewModel.handle(PullOutAiTextAction.RetryAction(toolbarActivity)) }
        view?.findViewById<View>(R.id.bCancel)?.setOnClickListener { viewModel.handle(PullOutAiTextAction.CancelAction) }
        view?.findViewById<View>(R.id.bTryAgain)?.setOnClickListener { viewModel.handle(PullOutAiTextAction.OpenPickerAction) }
        view?.findViewById<View>(R.id.bReport)?.setOnClickListener { viewModel.handle(PullOutAiTextAction.ActivityAction(toolbarActivity)) }
        view?.findViewById<View>(R.id.bSave)?.setOnClickListener { viewModel.handle(PullOutAiTextAction.SaveAction) }
        // The state is read at the moment of the tap. For "replace", AiResponseHandler runs in a
        // coroutine, and InsertAction is handled right away without waiting for it.
        view?.findViewById<View>(R.id.bInsert)?.setOnClickListener {
            val state = viewModel.uiState.value
            // Replacing puts the text into the editor's selected texts as well.
            if (viewModel.source == "replace")
                viewLifecycleOwner.lifecycleScope.launch {
                    AiResponseHandler(PullOutAiTextAction.ActivityAction(toolbarActivity), state.inputText, state.resultText, viewModel)()
                }
            viewModel.handle(PullOutAiTextAction.InsertAction)
        }

        // The start action is sent only on first creation. After recreation, the view model keeps
        // its state and the start is not repeated. When no source is given, "text tab" is used.
        if (savedInstanceState == null)
            viewModel.handle(PullOutAiTextAction.StartAction(arguments?.getString("argSource") ?: "text tab", arguments?.getString("argContext")))
    }

    /**
     * Returns without drawing when the view is gone, for a state that comes after the view is
     * destroyed.
     */
    private fun show(state: PullOutAiTextState) {
        val root = view ?: return
        // The text is set only when it differs. This keeps the cursor in place while the user
        // types, and it also keeps the text listener quiet.
        if (editText.text.toString() != state.prompt) editText.setText(state.prompt)
        hintView.text = state.resultText
        fun View.showIf(shown: Boolean) { visibility = if (shown) View.VISIBLE else View.GONE }
        root.findViewById<View>(R.id.llPrompt).showIf(!state.panel.showLoading)
        root.findViewById<View>(R.id.bCancel).showIf(state.panel.showLoading)
        root.findViewById<View>(R.id.bInsert).showIf(state.panel.showResult)
        root.findViewById<View>(R.id.bSave).showIf(state.panel.showSave)
        root.findViewById<View>(R.id.bRetry).showIf(state.panel.showRetry)
        root.findViewById<View>(R.id.bTryAgain).showIf(state.panel.showTryAgain)
        // The report button shows only beside a result that may be reported and has not been
        // reported yet.
        root.findViewById<View>(R.id.bReport).showIf(state.canReport && !state.reported && state.panel.showResult)
        // The old animation is stopped and the hint cleared on every redraw, so a state that is no
        // longer loading leaves no hint behind.
        hintAnimation?.cancel()
        hintView.hint = null
        if (state.panel.showLoading) hintAnimation = viewLifecycleOwner.lifecycleScope.launch { AiHintAnimation(this@PullOutAiText)() }
    }
}
