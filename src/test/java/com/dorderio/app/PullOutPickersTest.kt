/*
 * Opens picker and pull-out screens inside ContainerActivity under Robolectric and checks their
 * rows, tabs, started activities and the Events they post. Each screen is launched from an Intent
 * that names its fragment class, with extras converted by type. setup() runs the activity up to
 * resumed before any view is read. A listener registered in start() and removed in stop() appends
 * every Event on the default EventBus to events, which command() searches from the end. Tests stub
 * backend data, config and user details before opening a screen, and they wait for asynchronous
 * loading with waitFor.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.License
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.logos.R
import com.squareup.picasso.PicassoProvider
import de.greenrobot.event.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PullOutPickersTest : AppTest() {
    /**
     * Filled by the listener in arrival order and never cleared within a test, so lookups by
     * command find the latest match and counts grow across every screen the test opens.
     */
    private val events = mutableListOf<Event>()
    private val listener = object {
        // EventBus finds this handler by its name and its single Event parameter and calls it on
        // the main thread, so both must stay as they are for events to be collected.
        fun onEventMainThread(event: Event) {
            events += event
        }
    }

    @Before
    fun start() {
        // Robolectric does not start content providers by itself, and PicassoProvider is what
        // gives Picasso its context, so it is set up under this authority before any screen opens.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dorderio.logos.com.squareup.picasso")
        EventBus.getDefault().register(listener)
    }

    /**
     * The font pull-out's page loads the user's kit fonts into a cache that outlives the test:
     * it is emptied, so that later tests load their own kit.
     */
    @After
    fun stop() {
        // The default bus outlives the test instance, and unregistering keeps this listener from
        // collecting the next test's events.
        EventBus.getDefault().unregister(listener)
        // Reads the static field behind the top-level brandKitFonts map by reflection; if the
        // class or field is missing or the cast fails, runCatching swallows the error and nothing
        // is cleared.
        runCatching {
            (Class.forName("com.dorderio.app.model.BrandKitFontsKt").getDeclaredField("brandKitFonts").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }

    /**
     * Int, Float and Boolean values become typed extras, and anything else, such as a JSONObject
     * of restrictions, is sent as its toString text. The fragment class name comes from a fresh
     * instance made by screen.create().
     */
    private fun open(screen: Screen, vararg args: Pair<String, Any>) = open(Intent().apply {
        args.forEach { (key, value) -> when (value) { is Int -> putExtra(key, value); is Float -> putExtra(key, value); is Boolean -> putExtra(key, value); else -> putExtra(key, value.toString()) } }
    }.putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, screen.create().javaClass.name))

    /**
     * setup() takes the activity through create, start and resume before returning it; this
     * overload is also used directly for Intents that the screens start themselves.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()

    private fun ContainerActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Only bound rows have a view holder, so a position that is off screen or not loaded yet makes
     * the !! throw.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The rows showing a text, as "label: text" where they have a label.
     */
    private fun RecyclerView.texts() = (0 until adapter!!.itemCount).mapNotNull { position ->
        findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.tvText)?.let { text ->
            listOfNotNull(row(position).findViewById<TextView>(R.id.tvLabel)?.text, text.text).joinToString(": ")
        }
    }

    /**
     * last() throws when no event has that command, so a bare call, as after the font button, also
     * serves as an assertion that the event was sent.
     */
    private fun command(name: String) = events.last { it.command == name }

    @Test
    fun textPageListsStandardTextsThenBannersAndItsAiHeaderLeadsToUpgradeOrTheWriter() {
        // put returns the same JSONObject, so the later put of 3 credits changes this very object
        // before it is stored again.
        val user = user("u1", "free").put("ai_credits", 0)
        signIn(user)
        fun banner(id: String, name: String, active: Int, isText: Int, url: String? = "$id.png") =
            JSONObject().put("id", id).put("name", name).put("url", url).put("width", 300).put("height", 80).put("active", active).put("isText", isText)
        // Of these four stickers only Sale ends up as a row; each of the others differs from it in
        // one field: active 0, isText 0 or a null url.
        backend.elements["stickers"] = mutableListOf(banner("7", "Sale", 1, 1), banner("8", "Old", 0, 1), banner("9", "Star", 1, 0), banner("10", "No url", 1, 1, null))
        val page = open(Screen.TEXT_BANNER_PICKER)
        // The five rows are the AI header at 0, the three standard texts at 1 to 3, and the Sale
        // banner at 4.
        waitFor { page.list().adapter?.itemCount == 5 }
        // texts() skips the header and banner rows, which have no tvText.
        assertEquals(listOf("Add a heading", "Add a subheading", "Add a little bit of body text"), page.list().texts())
        assertEquals("Sale", page.list().row(4).findViewById<View>(R.id.ivImage).contentDescription)
        // Row 1 is the heading, sent as element HEADING of type text, and picking it also finishes
        // the page.
        page.list().row(1).performClick()
        assertEquals(EditorElement("HEADING", ElementType.text), command("cmdElementSelected").editorElement)
        assertTrue(page.isFinishing)

        // No credits: the upgrade; with free credits the writer is asked for, and Pro unlock rebinds the header.
        val again = open(Screen.TEXT_BANNER_PICKER)
        waitFor { again.list().adapter?.itemCount == 5 }
        // With 0 ai_credits, the header's button opens UpgradeActivity instead of the writer.
        again.list().row(0).findViewById<View>(R.id.bTryNow).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        Cache.storeUserDetails(user.put("ai_credits", 3))
        // The header is checked again only after this Event, and the wait until its button reads
        // Try now shows it was rebound with the new credits.
        Event("cmdNotifyProUnlocked").send()
        waitFor { again.list().row(0).findViewById<TextView>(R.id.bTryNow).text == "Try now" }
        again.list().row(0).findViewById<View>(R.id.bTryNow).performClick()
        // The writer is asked for through cmdAiTextRequested carrying the text "text tab", and the
        // page then closes.
        assertEquals("text tab", command("cmdAiTextRequested").text)
        assertTrue(again.isFinishing)
    }

    @Test
    fun mlsPageOpensAListingsLabelledTextsWithPricesByCurrency() {
        fun field(key: String, label: String) = JSONObject().put("key", key).put("label", label)
        // The company's mls_ids name the four listings to load, and its feed sets which data keys
        // are shown, under which labels and in which order.
        signIn(user("u2", "pro").put("company", JSONObject().put("id", 5).put("name", "Realty").put("mls_ids", JSONArray(listOf("L1", "L2", "L3", "L4")))
            .put("mls_config", JSONObject().put("feed", JSONArray(listOf(field("price", "Price"), field("beds", "Beds"), field("baths", "Bathrooms"), field("list_price", "List price")))))))
        fun listing(title: String, data: JSONObject) = JSONObject().put("title", title).put("description", "In town").put("images", JSONArray()).put("data", data)
        // Villa also carries pool, which is not in the feed; L3 has no currency at all, and L4
        // gives a symbol rather than a code.
        backend.listings["L1"] = listing("Villa", JSONObject().put("price", 450000).put("currency", "USD").put("beds", 3).put("baths", 2.5).put("pool", true))
        backend.listings["L2"] = listing("Flat", JSONObject().put("price", 1200).put("currency", "EUR").put("list_price", "on request"))
        backend.listings["L3"] = listing("Loft", JSONObject().put("price", 99))
        backend.listings["L4"] = listing("Studio", JSONObject().put("price", 500).put("currency", "€"))
        // Passed as a Boolean extra; at the end of this test the clicked value comes back with
        // flag true.
        val page = open(Screen.MLS, "argEditorReplaceText" to true)
        waitFor { page.list().adapter?.itemCount == 4 }
        // Each listing row shows its description as the label and its title as the text.
        assertEquals(listOf("In town: Villa", "In town: Flat", "In town: Loft", "In town: Studio"), page.list().texts())
        val texts = (0..3).map { position ->
            page.list().row(position).performClick()
            // Each click starts a new activity; its Intent is launched through open(intent) and
            // waited on until the list holds more than one row.
            open(shadowOf(page).nextStartedActivity).also { waitFor { it.list().adapter?.itemCount ?: 0 > 1 } }
        }
        assertEquals("Villa", texts[0].findViewById<TextView>(R.id.tvTitle).text)
        // Rows follow feed order, not data order: Price, Beds, Bathrooms. Villa has no list_price,
        // so it gets no row for it. 450000 with USD is written as $450,000.00, and 2.5 keeps its
        // decimal.
        assertEquals(listOf("Price: $450,000.00", "Beds: 3", "Bathrooms: 2.5"), texts[0].list().texts())
        // Flat's EUR price is shown as €1,200.00, while its text list price keeps its words and
        // gets the currency code appended.
        assertEquals(listOf("Price: €1,200.00", "List price: on request EUR"), texts[1].list().texts())
        // Loft has no currency, and its 99 comes out in dollars.
        assertEquals(listOf("Price: $99.00"), texts[2].list().texts())
        // A symbol given as the currency is used as it is, giving €500.00.
        assertEquals(listOf("Price: €500.00"), texts[3].list().texts())
        // Row 2 of Villa's list is sent as its bare value 3, without the Beds label.
        texts[0].list().row(2).performClick()
        assertEquals("3" to true, command("cmdTextChanged").let { it.text to it.flag })
    }

    @Test
    fun textEditorSendsEachEditAndOffersFontsWhereAllowed() {
        val placeholder = "Double tap on text to edit"
        // A logo with text_font_family allowed; the restrictions arrive as JSON text through
        // open().
        val editor = open(Screen.PULL_OUT_TEXT_EDITOR, "text" to placeholder, "argElementType" to ElementType.logo.ordinal,
            "argRestrictions" to JSONObject().put("text", JSONObject().put("text_font_family", true)))
        val field = editor.findViewById<EditText>(R.id.editText)
        // The placeholder stays selected once focused, so the first key replaces it
        assertEquals(0 to placeholder.length, field.selectionStart to field.selectionEnd)
        // Each setText counts as an edit. Clearing the field sends the placeholder back rather
        // than an empty string, so two events arrive: Hi, then the placeholder.
        field.setText("Hi")
        field.setText("")
        assertEquals(listOf("Hi", placeholder), events.filter { it.command == "cmdTextChanged" }.map { it.text })
        // The font button asks for the font picker and leaves focus in the text field.
        editor.findViewById<View>(R.id.ivEditorShowFont).performClick()
        command("cmdShowFontPicker")
        assertTrue(field.hasFocus())
        // Hiding the keyboard closes the editor.
        editor.findViewById<View>(R.id.ivEditorHideKeyboard).performClick()
        assertTrue(editor.isFinishing)

        // The same logo type without restrictions leaves the font button gone.
        val logo = open(Screen.PULL_OUT_TEXT_EDITOR, "text" to "Logo", "argElementType" to ElementType.logo.ordinal)
        assertEquals(View.GONE, logo.findViewById<View>(R.id.ivEditorShowFont).visibility)
    }

    @Test
    fun fontPullOutShowsItsSizeRowWhereAllowedAndSendsSizes() {
        signIn(user("u4", "pro"))
        val textSize = JSONObject().put("text", JSONObject().put("text_font_size", true))
        // 24f goes in as a Float extra and is shown as 24, without a decimal part.
        val picker = open(Screen.PULL_OUT_FONT_PICKER, "argFontSize" to 24f, "argElementType" to ElementType.text.ordinal, "argRestrictions" to textSize)
        val tabs = picker.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout)
        // A second tab would lengthen the list, so this checks that there is exactly one tab, My
        // assets, and that the tab bar is hidden.
        assertEquals(listOf("My assets", View.GONE), listOf(tabs.getTabAt(0)!!.text, tabs.visibility) + listOfNotNull(tabs.getTabAt(1)))
        val size = picker.findViewById<EditText>(R.id.etSize)
        assertEquals("24", size.text.toString())
        // Typing a size sends cmdTextSizeChanged with 30f, while a size arriving by
        // cmdTextSizeScaleChanged is written back into the field.
        size.setText("30")
        assertEquals(30f, command("cmdTextSizeChanged").floatValue)
        Event("cmdTextSizeScaleChanged", floatValue = 48f).send()
        assertEquals("48", size.text.toString())

        // A logo takes no text size unless it is a text sticker.
        val logo = open(Screen.PULL_OUT_FONT_PICKER, "argElementType" to ElementType.logo.ordinal, "argRestrictions" to textSize)
        // Although text_font_size is allowed, a plain logo's size bar is INVISIBLE, which keeps
        // its layout space.
        assertEquals(View.INVISIBLE, logo.findViewById<View>(R.id.sbSize).visibility)
        // A text sticker shows its size 12 even with empty restrictions, which are sent here as
        // the string {}.
        val sticker = open(Screen.PULL_OUT_FONT_PICKER, "argFontSize" to 12f, "argElementType" to ElementType.textSticker.ordinal, "argRestrictions" to "{}")
        assertEquals("12", sticker.findViewById<EditText>(R.id.etSize).text.toString())
    }

    @Test
    fun aiWriterWritesFromThePromptRefusesFlaggedOrEmptyOnesThenInsertsOrSaves() {
        // casino is put on the text moderation list and fetched before the writer opens, so the
        // flagged prompt below can be refused.
        backend.config.put("moderation", JSONObject().put("text", JSONArray(listOf("casino"))))
        fetchConfig()
        val user = user("u3", "pro").put("ai_credits", 2)
        signIn(user)
        // The item extra ADD_AI comes back as the text of the insert event.
        val writer = open(Screen.PULL_OUT_AI_TEXT, "item" to "ADD_AI")
        val prompt = writer.findViewById<EditText>(R.id.etPrompt)
        val result = writer.findViewById<TextView>(R.id.tvResult)
        // Sets the prompt, taps send and idles the main looper, which runs every task posted to it
        // so far.
        fun send(text: String) {
            prompt.setText(text)
            writer.findViewById<View>(R.id.bSend).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A blank prompt writes nothing.
        send(" ")
        assertEquals("", result.text.toString())
        send("a casino night")
        // The prompt containing the moderated word produces the refusal text in the result.
        waitFor { result.text.startsWith("We could not process") }
        // The hint animates while the text is written: the looper is run a task at a time.
        prompt.setText("a slogan for a bakery")
        var hinted = false
        // The click happens inside whileHeld for the POST ai/text request, and the hint is read
        // there.
        whileHeld("POST ai/text") {
            writer.findViewById<View>(R.id.bSend).performClick()
            hinted = result.hint == "AI is writing."
        }
        // Runs up to 500 rounds. Each round executes queued main-thread tasks one at a time,
        // checking the hint between them, then sleeps 10 ms unless the written text has appeared.
        // The sleeps alone allow about 5 s.
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until 500) {
            while (!looper.isIdle) {
                looper.runOneTask()
                hinted = hinted || result.hint == "AI is writing."
            }
            if (result.text.startsWith("A slogan")) break
            Thread.sleep(10)
        }
        assertEquals("A slogan for a bakery: made for you.", result.text.toString())
        assertTrue(hinted)
        // One of the 2 credits is spent, so the same JSONObject given to signIn now reads 1.
        assertEquals(1, user.getInt("ai_credits"))
        // Save sends the written text as cmdSaveAiSearchResult.
        writer.findViewById<View>(R.id.bSave).performClick()
        waitFor { events.any { it.command == "cmdSaveAiSearchResult" } }
        assertEquals("A slogan for a bakery: made for you.", command("cmdSaveAiSearchResult").text)
        // Insert sends the text as a BODY element with the ADD_AI item as the event text, and then
        // the writer finishes.
        writer.findViewById<View>(R.id.bInsert).performClick()
        waitFor { events.any { it.command == "cmdElementSelected" } }
        val inserted = command("cmdElementSelected")
        assertEquals("ADD_AI", inserted.text)
        assertEquals("A slogan for a bakery: made for you." to "BODY", (inserted.editorElement as EditorElement).let { it.text to it.id })
        waitFor { writer.isFinishing }

        // Without credits left, sending leads to the upgrade.
        Cache.storeUserDetails(user.put("ai_credits", 0))
        // Opened with no extras, the writer still sends a user with 0 credits to UpgradeActivity
        // on send.
        val again = open(Screen.PULL_OUT_AI_TEXT)
        again.findViewById<EditText>(R.id.etPrompt).setText("a poem")
        again.findViewById<View>(R.id.bSend).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun licencePaymentOrdersByExportFlowSkipsPaysWithCreditsOrRefusesCards() {
        val user = user("u7", "free").put("credits", 5)
        signIn(user)
        // Each price becomes a license sh0, sh1 and so on in order, and the list is passed as JSON
        // text.
        fun cart(vararg prices: Double) = JSONArray(prices.mapIndexed { i, price -> JSONObject().put("licenseId", "sh$i").put("price", price) }).toString()
        // ExportFlow goes in by its ordinal as an Int extra.
        val payment = open(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT, "argExportFlow" to ExportFlow.DOWNLOAD.ordinal, "argExitFlow" to true, "argLicenseables" to cart(2.0, 1.5))
        // 2.0 plus 1.5 gives the $3.50 total, and both buttons name the download flow.
        assertEquals(listOf("Buy and download", "Download watermarked draft", "$3.50"), listOf(R.id.bOrder, R.id.bSkip, R.id.tvPrice).map { payment.findViewById<TextView>(it).text.toString() })
        assertEquals(2, payment.list().adapter!!.itemCount)
        // Skipping hides the picker first, then proceeds unlicensed with the flow name DOWNLOAD
        // and flag true.
        payment.findViewById<View>(R.id.bSkip).performClick()
        assertEquals(listOf("cmdHidePullOutPicker", "cmdProceedUnlicensed"), events.takeLast(2).map { it.command })
        assertEquals("DOWNLOAD" to true, command("cmdProceedUnlicensed").let { it.text to it.flag })

        // Credits pay the 4 credits; the licensed files are pinged, then the media are used and the picker hides.
        payment.findViewById<View>(R.id.bOrder).performClick()
        waitFor { events.any { it.command == "cmdOnLicensed" } }
        // Licenses come back in cart order.
        assertEquals(listOf("sh0", "sh1"), command("cmdOnLicensed").items!!.map { (it as License).licenseId })
        assertEquals(setOf("sh0", "sh1"), backend.licensed)
        assertTrue(events.map { it.command }.containsAll(listOf("cmdOnLicensedPing", "cmdUseLicensedMedia")))
        // 5 credits less the 4 spent leaves 1, read from the same user object.
        assertEquals(1, user.getInt("credits"))

        // Credits the app counted but the server no longer has (spent elsewhere) are refused: the order fails
        // and can be tapped again.
        userPrefs.edit().putInt("credits", 20).apply()
        // A single 9.0 license, checked against the 20 credits now in userPrefs.
        val refused = open(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT, "argLicenseables" to cart(9.0))
        refused.findViewById<View>(R.id.bOrder).performClick()
        // Waits for both the first failure event and a showing dialog, whose message is read next.
        waitFor { events.count { it.command == "cmdOnLicensedFail" } == 1 && org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Something went wrong. If it keeps happening, contact Dorderio support.",
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // A second tap fails again, which shows that the order button stays usable after a
        // failure.
        refused.findViewById<View>(R.id.bOrder).performClick()
        waitFor { events.count { it.command == "cmdOnLicensedFail" } == 2 }
        // Local credits drop to 1, below the next cart's 9.0.
        userPrefs.edit().putInt("credits", 1).apply()

        // Without credits to cover it, the card is refused (no Stripe here) and the order fails; online,
        // the refusal is shown rather than a connection notice.
        val card = open(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT, "argLicenseables" to cart(9.0))
        val connectivity = card.getSystemService(android.net.ConnectivityManager::class.java)
        // The active network is given the internet capability through the shadow
        // ConnectivityManager, so the screen finds itself online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        card.findViewById<View>(R.id.bOrder).performClick()
        waitFor { events.count { it.command == "cmdOnLicensedFail" } == 3 }
        // The third failure shows the card refusal as the dialog message.
        assertEquals("Your card was declined.", org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)

        // A free user with nothing to pay is offered Pro+.
        val free = open(Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT, "argLicenseables" to cart(0.0))
        // A 0.0 cart for the free user u7 shows the Pro+ offer as the description.
        assertEquals("Get Pro+ | Unlimited access to millions of professional partner stock images", free.findViewById<TextView>(R.id.tvDescription).text)
    }

    /**
     * Returns the tab titles paired with the index of the selected tab.
     */
    private fun ContainerActivity.tabs() = findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } to tabs.selectedTabPosition
    }

    @Test
    fun elementAndTextPullOutsOfferTheirPagesByTypeAndCompany() {
        signIn(user("u5", "pro"))
        // A logo gets only My assets, while argAddOwnElements gives five tabs with Stock first and
        // selected.
        assertEquals(listOf("My assets") to 0, open(Screen.PULL_OUT_ELEMENT_PICKER, "argElementType" to ElementType.logo.ordinal).tabs())
        assertEquals(listOf("Stock", "Shapes", "My assets", "Gallery", "More") to 0, open(Screen.PULL_OUT_ELEMENT_PICKER, "argAddOwnElements" to true).tabs())
        // The text picker selects My assets at index 1, and replacing text leaves only My assets.
        assertEquals(listOf("Text", "My assets") to 1, open(Screen.PULL_OUT_TEXT_PICKER).tabs())
        assertEquals(listOf("My assets") to 0, open(Screen.PULL_OUT_TEXT_PICKER, "argEditorReplaceText" to true).tabs())
        // Signing in a second user with a flagged company replaces the first user.
        signIn(user("u6", "pro").put("company", JSONObject().put("id", 7).put("name", "Acme").put("flagged", true)))
        // The company adds Workspace assets after My assets; in the text picker that tab, at index
        // 2, is the selected one.
        assertEquals(listOf("My assets", "Workspace assets") to 0, open(Screen.PULL_OUT_ELEMENT_PICKER, "argElementType" to ElementType.icon.ordinal).tabs())
        assertEquals(listOf("Text", "My assets", "Workspace assets") to 2, open(Screen.PULL_OUT_TEXT_PICKER).tabs())
    }
}
