package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.viewmodel.TranslateViewModel
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.setOnDoneAction
import com.dorderio.core.util.textOf
import com.dorderio.logos.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The editor: the web editor's page (at AppConfig.editorUrl) in a WebView, whose messages reach
 * editorEvents through the page's "Android" bridge. The page tells the design's text elements
 * ("elements": [{id, text}]) and the AI actions it offers ("available_actions": [name]); the
 * texts are listed below it, a tap selects or deselects one, and the text typed in the translate
 * field is translated into the elements where AI translate is offered. Selections and new texts go
 * to the page through AppBridge.
 */
open class EditorActivity : ToolbarActivity() {
    /**
     * A text of the design as the list shows it; the view's id is the element's.
     */
    class TextItem(val view: TextView)

    lateinit var webView: WebView
        private set

    val editorEvents = EditorEventListener()
    val textItems = mutableListOf<TextItem>()
    val editorElements = mutableListOf<EditorElement>()
    val selectedElementIds = mutableSetOf<Int>()
    private val availableActions = mutableSetOf<String>()

    /**
     * The translate field's last input.
     */
    var inputText: String? = null
        private set

    val translateViewModel: TranslateViewModel by viewModels()

    /**
     * The AI-write events of the list (selections), with the translate view model's joined to them.
     */
    val aiWriteEvents = MutableSharedFlow<AiWriteState.Event>(extraBufferCapacity = 64)

    /**
     * The texts given in the translate field.
     */
    val translateInput = MutableSharedFlow<String>(extraBufferCapacity = 64)

    override fun layoutId(): Int = R.layout.activity_editor

    @SuppressLint("SetJavaScriptEnabled")
    override fun setupViews(savedInstanceState: Bundle?) {
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "Android")

        editorEvents.addListener("elements") { _, elements, _ -> showElements(elements ?: JSONArray()) }
        editorEvents.addListener("available_actions") { _, actions, _ ->
            availableActions.clear()
            (0 until (actions?.length() ?: 0)).mapTo(availableActions) { actions!!.getString(it) }
        }

        val etTranslate = findViewById<EditText>(R.id.etTranslate)
        etTranslate.setOnDoneAction { translateInput.tryEmit(etTranslate.text.toString()) }

        lifecycleScope.launch { merge(aiWriteEvents, translateViewModel.events).collect(AiWriteStateCollector(this@EditorActivity)) }
        lifecycleScope.launch { translateInput.collect(TranslateInputCollector(this@EditorActivity)) }

        webView.loadUrl(AppConfig.editorUrl)
    }

    /**
     * A message of the web editor's page, {cmd, params} as JSON.
     */
    @JavascriptInterface
    fun postMessage(message: String) = editorEvents.onMessage(message)

    private fun showElements(elements: JSONArray) {
        val llTexts = findViewById<LinearLayout>(R.id.llTexts)
        llTexts.removeAllViews()
        textItems.clear()
        editorElements.clear()
        for (i in 0 until elements.length()) {
            val json = elements.getJSONObject(i)
            val element = EditorElement(json.getString("id"), ElementType.text).apply { text = json.optString("text") }
            val view = TextView(this).apply {
                id = element.id.toInt()
                text = element.text
                setOnClickListener { aiWriteEvents.tryEmit(AiWriteState.Event.ElementSelectionChanged(id, id !in selectedElementIds)) }
            }
            llTexts.addView(view)
            editorElements.add(element)
            textItems.add(TextItem(view))
        }
    }

    fun updateInputText(input: String) {
        inputText = input
    }

    /**
     * Whether the web editor offers this action.
     */
    fun isActionAvailable(action: ElementActionType): Boolean = action.name in availableActions

    /**
     * Keeps the element's new text and gives it to the web editor.
     */
    fun onElementTextChanged(text: String, elementId: Int) {
        editorElements.find { it.id == elementId.toString() }?.text = text
        webView.editorCallWithJsonNamed("set_text", JSONObject().put("id", elementId).put("text", text).toString())
    }

    fun onElementSelected() = selectInEditor()

    fun onElementDeselected() = selectInEditor()

    private fun selectInEditor() {
        webView.editorCallWithJsonNamed("select", JSONArray(selectedElementIds.sorted()).toString())
    }
}
