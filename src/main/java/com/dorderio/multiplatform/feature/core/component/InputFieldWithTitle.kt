/*
 * Renders a titled text input: a header row with the title, an optional marker and, when enabled,
 * a character counter, stacked above an InputField that receives the input, focus and submit
 * callbacks unchanged. The caller owns the text state; this composable only displays input and
 * forwards edits through onInputChange, so the counter shows whatever string the caller passes
 * back.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.optional
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The opt-in is needed because FlowRow is marked with ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InputFieldWithTitle(
    input: String,
    height: Dp,
    titleRes: StringResource,
    hintRes: StringResource? = null,
    symbolLimit: Int? = null,
    showLimit: Boolean,
    onInputChange: (String) -> Unit,
    onSubmit: () -> Unit = {},
    imeAction: ImeAction,
    singleLine: Boolean,
    isOptional: Boolean,
    onGainFocus: () -> Unit = {},
    onLoseFocus: () -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp, horizontal = 0.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // FlowRow lets the optional marker and counter wrap under the title when the width runs
        // out; maxItemsInEachRow of Int.MAX_VALUE means rows break only by width.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.Top,
            maxItemsInEachRow = Int.MAX_VALUE,
        ) {
            Text(
                stringResource(titleRes),
                style = MaterialTheme.typography.headlineSmall
            )

            if (isOptional) {
                Text(
                    text = stringResource(Res.string.optional),
                    modifier = Modifier.padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }

            // Both conditions must hold: showLimit true with a null symbolLimit shows no counter.
            // symbolLimit is used here only for display, and this function does not cut the input
            // to it.
            if (showLimit && symbolLimit != null) {
                // The weighted spacer takes all leftover row width, pushing the counter to the
                // row's end.
                Spacer(Modifier.weight(1f))
                // The count is input.length in UTF-16 units, so "hello" with a limit of 20 passes
                // 5 and 20.
                SymbolCounter(input.length, symbolLimit)
            }
        }

        // The keyboard controller is read from the composition local here and handed down, so
        // InputField can use it without reading the local itself.
        InputField(
            input = input,
            height = height,
            hintRes = hintRes,
            onInputChange = onInputChange,
            onSubmit = onSubmit,
            imeAction = imeAction,
            keyboardController = LocalSoftwareKeyboardController.current,
            singleLine = singleLine,
            onGainFocus = onGainFocus,
            onLoseFocus = onLoseFocus,
        )
    }
}
