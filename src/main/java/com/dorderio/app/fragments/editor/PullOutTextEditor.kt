/*
 * A full-screen text field for editing an element's text, closed by the back key, the done button
 * or loss of focus. onCreate reads optional restrictions and an element type from the arguments.
 * onCreateView uses them to decide whether the font button is shown. Each edit is posted as a
 * cmdTextChanged event, and the font button posts cmdShowFontPicker. The resumed flag, set in
 * onResume and cleared in onPause, lets focus loss close the editor only while the fragment is
 * resumed.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.emptyJsonObject
import com.dorderio.app.utilities.hasKey
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.textEditor
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.argText
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.Logs
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.core.util.setTooltip
import com.dorderio.logos.R
import java.util.concurrent.CancellationException
import org.json.JSONObject

class PullOutTextEditor : ScreenFragment() {

    override val screen = Screen.PULL_OUT_TEXT_EDITOR

    /**
     * Guards the focus listener so focus changes while the fragment is paused or not yet resumed
     * do not close it.
     */
    private var resumed = false

    private val editText by ViewProperty<EditTextWithOnBack>(this, R.id.editText)
    private val hideKeyboardButton by ViewProperty<View>(this, R.id.ivEditorHideKeyboard)
    private val fontButton by ViewProperty<View>(this, R.id.ivEditorShowFont)

    private var restrictions: JSONObject = emptyJsonObject()
    private var elementType = ElementType.text

    override val layoutId = R.layout.fragment_pull_out_text_editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restrictions stay an empty object unless the argument is given.
        if (arguments?.containsKey("argRestrictions") == true)
            restrictions = JSONObject(args.getString("argRestrictions")!!)

        if (arguments?.containsKey("argElementType") == true)
            // The argument is an ordinal, indexed straight into ElementType.values().
            elementType = ElementType.values()[args.getInt("argElementType")]
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Registers the three views with textEditor under the font, close and text-field slots.
        textEditor.button.font.set(fontButton)
        textEditor.button.close.set(hideKeyboardButton)
        textEditor.textField.text.set(editText)

        val displayText = argText

        editText.setText(displayText)

        // When the text is still the placeholder, all of it is selected so the first keystroke
        // replaces it; a selection failure is only logged.
        if (displayText == getStringResource(R.string.double_tap_on_text_to_edit)) {
            try {
                editText.setSelection(0, displayText.length)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Logs.log(6, e)
            }
        }

        // Clearing the field posts the placeholder string rather than an empty text.
        editText.setTextChangedListener { s, _, _, _ ->
            Event(
                "cmdTextChanged",
                if (s.isNotEmpty()) s.toString() else getStringResource(R.string.double_tap_on_text_to_edit)
            ).post()
        }

        // A first back press only drops focus, which fires the focus listener below and closes the
        // editor while resumed; a back press without focus closes it directly.
        editText.setOnEditTextImeBackListener(object : EditTextWithOnBack.OnImeBackListener {
            override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
                if (ctrl.hasFocus())
                    ctrl.clearFocus()
                else
                    close()
            }
        })

        editText.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus && resumed) close() }

        hideKeyboardButton.setTooltip(R.string.done)

        fontButton.setTooltip(R.string.action_font)

        // Behaves like the back key: drop focus if held, otherwise close.
        hideKeyboardButton.setOnClickListener {
            Logs.i("Editor: HideKeyboard tapped")

            val focused = editText
            if (focused.hasFocus()) {
                focused.clearFocus()
            } else {
                close()
            }
        }

        // The font button is kept if the element type supports fonts, or if the text restrictions
        // contain a text_font_family key; otherwise it is removed from the layout.
        if (elementType.supportsFonts() || restrictions.optJSONObject(ElementType.text.key)
                .hasKey("text_font_family")
        ) {
            fontButton.setOnClickListener {
                Logs.i("Editor: ivEditorShowFont tapped")
                Event("cmdShowFontPicker").post()
            }
        } else
            fontButton.visibility = View.GONE

        // The keyboard is requested last, after the text and listeners are set up.
        activity?.showKeyboard(editText)
    }

    override fun onResume() {
        super.onResume()

        resumed = true
    }

    override fun onPause() {
        // Cleared before super.onPause so focus loss during pausing no longer triggers close.
        resumed = false

        super.onPause()
    }
}
