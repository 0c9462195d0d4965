/*
 * Tests the brand kit through the app's own screens under Robolectric. Colours, palettes and fonts
 * are first posted to the test backend with the same API client and token the app uses. A picker
 * or placeholder screen is then opened, and the test waits for its items or views to match. The
 * pickers are separate activities: each is built from the intent the host activity started, and
 * any result is handed back by hand. Afterwards the kit is read back from the backend or a
 * refreshed repository, to check what was saved and which placeholder points at which asset.
 */
package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.activity.main.FontPickerActivity
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.editor.FontSources
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.app.network.fetchBrandKitFonts
import com.dorderio.app.network.fetchGoogleFonts
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.logos.R
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BrandKitTest : AppTest() {
    /**
     * Adds the item to the signed-in user's kit, as the app posts it.
     */
    private fun post(endpoint: String, item: JSONObject) = runBlocking {
        // runBlocking makes the item stored before the test goes on, and Credentials.token() puts
        // it in the kit of whoever signed in last; callers ignore the reply.
        Dorderio.repository.api.request<JSONObject>(endpoint, item.toJsonRequestBody(), Credentials.token())
    }

    /**
     * Palette colours are objects holding only a value, not bare hex strings.
     */
    private fun color(hex: String) = JSONObject().put("value", hex)

    /**
     * The caches are read straight from Cache, outside any activity. Clearing them before each
     * test stops lists fetched under an earlier test's user from showing in place of what this
     * test posts.
     */
    @Before
    fun clearBrandKitCache() {
        Cache.palettes.clear()
        Cache.colors.clear()
        Cache.contents.clear()
    }

    @Test
    fun colorPickerShowsTheKitsColoursAndPalettesAfterARefresh() {
        signIn(user("bk1", "pro_monthly"))
        // The palette's two colours are expected first in the picker, in the order posted.
        post("brand-kit/palettes", JSONObject().put("type", "PALETTE").put("data", JSONObject().put("name", "Brand").put("colors", JSONArray().put(color("#FF0000")).put(color("#00FF00")))))
        // A palette without its data cannot be parsed and is left out
        post("brand-kit/palettes", JSONObject().put("type", "PALETTE"))
        post("brand-kit/colors", JSONObject().put("type", "COLOR").put("data", JSONObject().put("name", "Sky").put("value", "#0000FF")))
        // The host activity builds the fragment named by its class name, and the kit context
        // travels as its enum ordinal.
        val intent = Intent(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, PullOutColorPicker::class.java.name)
            .putExtra("argBrandKitContext", BrandKitContext.EDITOR_USER_ASSETS.ordinal)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val picker = activity.supportFragmentManager.fragments.first() as PullOutColorPicker
        // Loading is asynchronous. Three items means the palette's two colours plus the single
        // colour, and nothing from the palette posted without data.
        waitFor { picker.items.size == 3 }
        assertEquals(listOf("#FF0000", "#00FF00", "#0000FF"), picker.items)

        post("brand-kit/colors", JSONObject().put("type", "COLOR").put("data", JSONObject().put("name", "Night").put("value", "#000000")))
        // This fetches again instead of reusing the list the picker already holds, so the colour
        // posted after opening can appear.
        picker.refreshFromNetwork()
        waitFor { picker.items.size == 4 }
        // The newest colour comes first among the colours
        assertEquals(listOf("#FF0000", "#00FF00", "#000000", "#0000FF"), picker.items)
    }

    @Test
    fun brandColourPlaceholderSavesAColourThenChangesIt() {
        signIn(user("bk2", "pro_monthly"))
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        activity.show(DialogScreen.SETUP_PLACEHOLDERS_COLORS)
        waitFor { activity.supportFragmentManager.findFragmentByTag("SETUP_PLACEHOLDERS_COLORS")?.view != null }
        val fragment = activity.supportFragmentManager.findFragmentByTag("SETUP_PLACEHOLDERS_COLORS")!!
        val setup = fragment.requireView()
        // A row's second child is the TextView showing its hex code.
        fun hex(row: Int) = (setup.findViewById<ViewGroup>(row).getChildAt(1) as TextView).text.toString()
        // The primary placeholder starts empty because nothing has been saved yet, while black and
        // white come preset.
        assertEquals(listOf("", "#000000", "#FFFFFF"), listOf(hex(R.id.bPrimary), hex(R.id.bBlack), hex(R.id.bWhite)))

        // Each typed code is entered and confirmed in turn, and the picker must have finished
        // after the last one.
        fun pick(vararg typed: String) {
            setup.findViewById<View>(R.id.bPrimary).performClick()
            // The started intent is kept, because receiveResult matches the delivered result to
            // it.
            val started = shadowOf(activity).nextStartedActivityForResult
            val picker = Robolectric.buildActivity(ColorPickerActivity::class.java, started.intent).setup().get()
            typed.forEach {
                picker.findViewById<EditText>(R.id.etHex).setText(it)
                picker.findViewById<View>(R.id.bDone).performClick()
            }
            assertTrue(picker.isFinishing)
            // The picker's result, delivered to the activity as Android delivers it
            shadowOf(activity).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        // A code that is no colour is refused, and the picker stays open
        pick("red!", "#ff0000")
        // The code was typed in lower case and is shown as #FF0000.
        waitFor { hex(R.id.bPrimary) == "#FF0000" }
        pick("#00FF00")
        waitFor { hex(R.id.bPrimary) == "#00FF00" }

        // The kit holds one colour, changed, and the primary placeholder links to it
        runBlocking {
            // refresh = true reads the kit from the backend, filling Cache.colors and the content
            // list that findContent looks up.
            Dorderio.repository.fetchBrandKitAssets(BrandKitContext.USER_PLACEHOLDERS, BrandKitAssetType.COLOR, null, refresh = true)
            Dorderio.repository.fetchBrandKitAssets(BrandKitContext.USER_PLACEHOLDERS, BrandKitAssetType.CONTENT, null, refresh = true)
        }
        // One colour, not two, means the second pick changed the saved colour instead of adding
        // another.
        assertEquals(listOf("#00FF00"), Cache.colors[false]!!.map { it.hexCode })
        assertEquals(Cache.colors[false]!![0].id, BrandKitContext.USER_PLACEHOLDERS.findContent("colour_primary")!!.assetId)
    }

    @Test
    fun brandFontPlaceholderTakesAKitFontInItsFaceAndAddsAStockFontOnce() {
        signIn(user("bk3", "pro_monthly"))
        // The regular variant's URL below points at this upload, so the kit font has a file to
        // fetch.
        backend.uploads["f/Brand.ttf"] = ByteArray(8)
        post("brand-kit/fonts", JSONObject().put("type", "FONT").put("data", JSONObject().put("name", "Brand Sans").put("font_family", "Brand Sans")
            .put("variants", JSONArray().put(JSONObject().put("style", "regular").put("url", "${backend.url}uploads/f/Brand.ttf")))))
        // Stock fonts loaded up front: with the kit's fonts cached, the picker does not rebuild once they load
        runBlocking { Dorderio.repository.fetchBrandKitFonts(BrandKitContext.USER_PLACEHOLDERS, refresh = true); Dorderio.repository.fetchGoogleFonts() }
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        activity.show(DialogScreen.SETUP_PLACEHOLDERS_FONTS)
        waitFor { activity.supportFragmentManager.findFragmentByTag("SETUP_PLACEHOLDERS_FONTS")?.view != null }
        val setup = activity.supportFragmentManager.findFragmentByTag("SETUP_PLACEHOLDERS_FONTS")!!.requireView()
        // A font row's third child is the TextView with the chosen family name.
        fun font(row: Int) = setup.findViewById<ViewGroup>(row).getChildAt(2) as TextView

        // The picker lists the kit's fonts, then the stock ones; the last row of the family is tapped
        fun pick(row: Int, family: String) {
            setup.findViewById<View>(row).performClick()
            val picker = Robolectric.buildActivity(FontPickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            val fontPicker = picker.get().supportFragmentManager.fragments.single() as FontPicker
            // Items arrive asynchronously, so the test waits for more than four before looking for
            // a family.
            waitFor { fontPicker.items.size > 4 }
            // Item indexes are turned into adapter positions first. indexOfLast picks the stock
            // row when a family also appears among the kit's fonts, which come first.
            val position = fontPicker.toAdapterPosition(fontPicker.items.indexOfLast { it.name == family })
            // A RecyclerView binds only rows in view, so the row is scrolled to and awaited before
            // its view holder is used.
            val list = picker.get().findViewById<RecyclerView>(R.id.recyclerView).apply { scrollToPosition(position) }
            waitFor { list.findViewHolderForAdapterPosition(position) != null }
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            assertTrue(picker.get().isFinishing)
            // The finished picker is taken through to destroyed, as the system would after it
            // finishes, before the next pick builds another.
            picker.pause().stop().destroy()
        }
        pick(R.id.bPrimary, "Brand Sans")
        // A typeface other than the default shows that the kit font was loaded and applied, not
        // just named.
        waitFor { font(R.id.bPrimary).text == "Brand Sans" && font(R.id.bPrimary).typeface.let { it != null && it != Typeface.DEFAULT } }
        pick(R.id.bSecondary, "Roboto")
        waitFor { font(R.id.bSecondary).text == "Roboto" }
        // The same stock font again takes the kit's copy rather than adding it twice
        pick(R.id.bTertiary, "Roboto")
        waitFor { font(R.id.bTertiary).text == "Roboto" }

        val fonts = runBlocking { Dorderio.repository.api.request<JSONArray>("brand-kit/fonts", null, Credentials.token()) }.result!!
        // The kit lists newest first. Only one copy of the stock family was added, even though two
        // placeholders picked it.
        assertEquals(listOf("Roboto", "Brand Sans"), (0 until fonts.length()).map { fonts.getJSONObject(it).getJSONObject("data").getString("font_family") })
        val content = listOf("font_primary", "font_secondary", "font_tertiary").map { BrandKitContext.USER_PLACEHOLDERS.findContent(it)!!.assetId }
        // The primary placeholder points at the kit font, at index 1. The secondary and tertiary
        // placeholders both point at the stock font's kit copy, at index 0.
        assertEquals(listOf(fonts.getJSONObject(1), fonts.getJSONObject(0), fonts.getJSONObject(0)).map { it.getLong("id") }, content)
        assertEquals(View.VISIBLE, setup.findViewById<ViewGroup>(R.id.bQuaternary).getChildAt(1).visibility)

        // A font file uploaded from the picker joins the kit once, though the picker and the placeholders both take the upload
        setup.findViewById<View>(R.id.bQuaternary).performClick()
        val picker = Robolectric.buildActivity(FontPickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor { (picker.supportFragmentManager.fragments.single() as FontPicker).items.size > 4 }
        // Tapping the list's first row opens the FontSources screen, waited for below.
        picker.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { picker.supportFragmentManager.fragments.any { it is FontSources } }
        picker.supportFragmentManager.fragments.single { it is FontSources }.requireView().findViewById<View>(R.id.bUploadFile).performClick()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "Upload Sans-Regular.ttf").apply { writeBytes(ByteArray(8)) }
        // The file-picker request is answered with RESULT_OK and the file's URI, as a document
        // picker would.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The family shown comes from the file name without its "-Regular.ttf" ending: "Upload
        // Sans-Regular.ttf" becomes "Upload Sans".
        waitFor { font(R.id.bQuaternary).text == "Upload Sans" }
        val uploaded = runBlocking { Dorderio.repository.api.request<JSONArray>("brand-kit/fonts", null, Credentials.token()) }.result!!
        // The uploaded family appears once, as the newest entry, although both the picker and the
        // placeholders took the upload.
        assertEquals(listOf("Upload Sans", "Roboto", "Brand Sans"), (0 until uploaded.length()).map { uploaded.getJSONObject(it).getJSONObject("data").getString("font_family") })
    }
}
