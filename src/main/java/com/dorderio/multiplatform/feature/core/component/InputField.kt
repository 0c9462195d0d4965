/*
 * A Compose text input whose text is owned by the caller, who receives every edit through
 * onInputChange, drawn as a rounded bordered box whose border colour follows focus. While the text
 * is empty, a hint overlay covers the field; tapping it requests focus through a shared
 * FocusRequester and hides the overlay. Focus changes are reported through onGainFocus and
 * onLoseFocus. With ImeAction.Done, the keyboard's done key hides the keyboard and then calls
 * onSubmit.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorderio.multiplatform.feature.core.defaultClickable
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun InputField(
    input: String,
    height: Dp,
    hintRes: StringResource? = null,
    onInputChange: (String) -> Unit = {},
    onSubmit: () -> Unit,
    imeAction: ImeAction,
    keyboardController: SoftwareKeyboardController? = null,
    singleLine: Boolean,
    onGainFocus: () -> Unit,
    onLoseFocus: () -> Unit,
) {
    // Keyed on input, so any change to the text recomputes the flag: typing hides the hint, and
    // clearing back to "" shows it again. After a tap hides it, the hint stays hidden until input
    // changes.
    var isInputHintShown by remember(input) { mutableStateOf(input.isEmpty()) }
    // This one instance is attached to the text field and also used by the hint's click handler,
    // so tapping the hint focuses the field.
    val focusRequester = remember { FocusRequester() }
    // The secondary colour is used for both the focused border and the cursor.
    val primary = MaterialTheme.colorScheme.secondary
    val unSelectColor = MaterialTheme.colorScheme.outline
    // Remembered without a key, so this starts as the outline colour and afterwards changes only
    // in onFocusChanged.
    var boxBorderColor by remember { mutableStateOf(unSelectColor) }

    // Padding before background keeps an 18dp top margin and 16dp side margins outside the box,
    // while padding after border insets the content by 16dp and 12dp.
    Box(
        modifier = Modifier
            .padding(top = 18.dp)
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .height(height)
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = 1.dp,
                color = boxBorderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .padding(
                horizontal = 16.dp,
                vertical = 12.dp
            ),
        contentAlignment = Alignment.Center
    ) {

        BasicTextField(
            value = input,
            onValueChange = {
                onInputChange(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(height).let {
                    // In single-line mode, wrapContentHeight lets the text take its own height,
                    // centred inside the fixed height. In multi-line mode the field fills the full
                    // height.
                    if (singleLine) {
                        it.wrapContentHeight()
                    } else {
                        it
                    }
                }
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // hasFocus also counts focused children, while isFocused checks only this
                    // node; either way the border switches between the two colours.
                    boxBorderColor = if (it.hasFocus) primary else unSelectColor

                    // onFocusChanged also runs when the modifier is first attached, so onLoseFocus
                    // can fire once before any user interaction.
                    if (it.isFocused) {
                        onGainFocus()
                    } else {
                        onLoseFocus()
                    }
                },
            textStyle = MaterialTheme.typography.titleMedium,
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = imeAction),
            keyboardActions = if (imeAction == ImeAction.Done) KeyboardActions(
                onDone = {
                    keyboardController?.hide()
                    onSubmit()
                }
            ) else KeyboardActions.Default,
            singleLine = singleLine,
            cursorBrush = SolidColor(primary)
        )

        // Hint overlay; tapping it focuses the field and hides the hint
        if (isInputHintShown) {
            // Drawn after the text field, so this box sits on top and takes the taps while the
            // hint is shown.
            Box(
                modifier = Modifier.fillMaxSize().let {
                    if (singleLine) {
                        it.wrapContentHeight()
                    } else {
                        it
                    }
                }.defaultClickable {
                    // Focus is requested before hiding the hint, so the field receives focus even
                    // though the overlay disappears on the next recomposition.
                    focusRequester.requestFocus()
                    isInputHintShown = false
                },
                contentAlignment = Alignment.TopStart
            ) {
                // With a null hintRes, the overlay is still present and clickable but shows no
                // text.
                hintRes?.let {
                    Text(
                        text = stringResource(hintRes),
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = MaterialTheme.colorScheme.onBackground
                        ),
                        textAlign = TextAlign.Start
                    )
                }
            }
        }
    }
}
