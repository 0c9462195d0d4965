/*
 * Composes the shared kit's toolbar, aspect-ratio picker, style picker, titled input field, an add
 * button and an async image inside the kit theme, then checks their texts and callbacks. The
 * pickers write into Compose state variables, so each click is verified by reading that state
 * back. The input field is driven through its SetText semantics action and the host is idled
 * before its counter is read. The kit's string resources need the app context, so the content
 * provider is set up before show composes anything.
 */
package com.dorderio.app.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.dorderio.app.ui.compose.utils.colorScheme
import com.dorderio.multiplatform.feature.core.comp.Toolbar
import com.dorderio.multiplatform.feature.core.component.AspectRatioPicker
import com.dorderio.multiplatform.feature.core.component.InputFieldWithTitle
import com.dorderio.multiplatform.feature.core.component.StylePicker
import com.dorderio.multiplatform.feature.core.model.ArtStyle
import com.dorderio.multiplatform.feature.core.theme.DorderioTheme
import com.dorderio.multiplatform.feature.logoAi.view.LogoAiMainScreenContent
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.add
import dorderio.multiplatform.generated.resources.optional
import dorderio.multiplatform.generated.resources.style_picker_title
import model.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Test
import org.robolectric.Robolectric

class KitTest : ComposeHost() {
    /**
     * Reads the color a text node is drawn with. GetTextLayoutResult fills the list with the
     * node's layout, and the first result's input style carries the color. The !! fails the test
     * if the node offers no such action.
     */
    private fun SemanticsNode.textColor(): Color =
        mutableListOf<TextLayoutResult>().also { config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0].layoutInput.style.color

    @Test
    fun kitShowsItsResourcesAndCallsBack() {
        var closes = 0
        var errors = 0
        // Three ratios give the picker three tiles labelled width:height, for example 16:9.
        val ratios = listOf(AspectRatio(1, 1), AspectRatio(16, 9), AspectRatio(9, 16))
        val styles = listOf(
            ArtStyle("1", Res.string.add, "http://127.0.0.1:9/", "a.png"),
            ArtStyle("2", Res.string.optional, "http://127.0.0.1:9/", "b.png")
        )
        // Kept in mutableStateOf so a picker's callback recomposes the picker with the new
        // selection.
        var ratio by mutableStateOf(ratios[0])
        var style by mutableStateOf<ArtStyle?>(styles[0])
        // The input starts at exactly the 100-symbol limit set below, so the counter reads
        // 100/100.
        var input by mutableStateOf("a".repeat(100))
        // Robolectric starts no providers: start the manifest's one that hands the kit's resources the app context
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.dorderio.logos.resources.AndroidContextProvider")
        show {
            // The scheme comes from the composition's context, so the kit draws with the app
            // theme's colors; the counter color checks rely on this.
            DorderioTheme(LocalContext.current.colorScheme) {
                // Scrollable so the stacked content can be taller than the screen and still be
                // composed.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Toolbar(Res.string.style_picker_title) { closes++ }
                    AspectRatioPicker(aspectRatios = ratios, selectedRatio = ratio, onRatioSelected = { ratio = it })
                    StylePicker(artStyles = styles, selectedStyle = style, onStyleSelected = { style = it })
                    InputFieldWithTitle(
                        input = input, height = 56.dp, titleRes = Res.string.add, symbolLimit = 100, showLimit = true,
                        onInputChange = { input = it }, imeAction = ImeAction.Done, singleLine = true, isOptional = true
                    )
                    Row(content = LogoAiMainScreenContent.addButtonContent)
                    SubcomposeAsyncImage(
                        model = "http://127.0.0.1:9/logo.png",
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                        loading = LogoAiMainScreenContent.loadingContent,
                        error = { errors++; LogoAiMainScreenContent.errorContent(this, it) }
                    )
                }
            }
        }
        // The text of every semantics node that has non-empty text, in composition order.
        val texts = nodes().map { it.text }.filter { it.isNotEmpty() }
        // Toolbar and style picker titles, the ratios, the "None" tile, the input's title and the LogoAi "Add"
        assertEquals(2, texts.count { it == "Style" })
        // Filtered to the expected set and made distinct, so the order shows that the picker's
        // title precedes its ratios and the None tile comes before the optional marker.
        assertEquals(listOf("Aspect ratio", "1:1", "16:9", "9:16", "None", "(optional)"), texts.filter { it in setOf("Aspect ratio", "1:1", "16:9", "9:16", "None", "(optional)") }.distinct())
        // Three: the first style's name and the input title both use Res.string.add, and the third
        // comes from the add button content.
        assertEquals(3, texts.count { it == "Add" })

        // The first clickable node is the toolbar's close action, which sits at the top of the
        // column.
        clickables().first().click()
        assertEquals(1, closes)

        node("16:9").click()
        assertEquals(ratios[1], ratio)
        node("9:16").click()
        assertEquals(ratios[2], ratio)

        // The style tiles are the 100 dp squares; the last one runs past the screen's edge
        val tile = Math.round(100 * activity.resources.displayMetrics.density)
        // An exact 100 dp square picks out the style tiles from the other clickables. Sorting by x
        // puts the None tile first, followed by the two styles.
        val tiles = clickables().filter { it.size.width == tile && it.size.height == tile }.sortedBy { it.positionInRoot.x }
        assertEquals(3, tiles.size)
        tiles[2].click()
        assertEquals(styles[1], style)
        tiles[0].click()
        // The first tile is None, so clicking it sets the selection to null.
        assertNull(style)

        val scheme = activity.colorScheme
        // At the limit, the counter uses the secondary on-surface color.
        assertEquals(Color(scheme.colorOnSurfaceSecondary), node("100/100").textColor())
        // Setting 101 symbols through SetText exceeds the limit by one. Idling then lets the state
        // change recompose the field before the counter is read.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("a".repeat(101)))
        idle()
        // Over the limit, the counter switches to the error container color.
        assertEquals(Color(scheme.errorContainer), node("101/100").textColor())

        // The wait ends only once loading has failed and the error slot has been composed.
        waitFor { errors > 0 }
    }
}
