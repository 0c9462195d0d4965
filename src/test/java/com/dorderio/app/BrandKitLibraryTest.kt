/*
 * Drives the brand kit screens (icons, logos, texts and their folders) inside ContainerActivity
 * against the backend, signing in a different user in each test. Items are seeded through the
 * app's own API client with post, and screens are opened with open. Each screen is checked through
 * its items list, which has to follow paging, search, removal, renaming, drops into folders and
 * added texts. Actions that leave the kit are checked through what they send: intents for the
 * editor, upgrade and media picker screens, and EventBus commands for selection and text.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.view.DragEvent
import com.dorderio.app.activity.MediaPickerActivity
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitElements
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.editor.PullOutAiText
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.fragments.library.BrandKitTexts
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.sharedPrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import com.dorderio.core.util.UrlFromClipboardActivity
import com.dorderio.logos.R
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowDialog

class BrandKitLibraryTest : AppTest() {
    /**
     * Folder contents are cached across tests, and clearing them stops an earlier test's items
     * from showing.
     */
    @Before
    fun clearKitCache() = Cache.folderContents().clear()

    /**
     * Adds an item to the signed-in user's kit as the app posts it; gives its id.
     */
    private fun post(endpoint: String, type: String, name: String, folderId: Long = 0L) = runBlocking {
        // Every item is posted as a logo asset with a link built from its name; later checks read
        // that link back, as in the Keep.png link of the editor intent.
        val data = JSONObject().put("name", name).put("url", "https://img.example/$name.png").put("asset_type", "LOGO")
        // folder_id is sent only for a positive id, so the default of 0 puts the item at the root.
        val item = JSONObject().put("type", type).put("data", data).apply { if (folderId > 0L) put("folder_id", folderId) }
        // Goes through the app's own request call and token, so items are stored the way the app
        // stores them; if the call has no result, the !! throws and the test fails.
        Dorderio.repository.api.request<JSONObject>(endpoint, item.toJsonRequestBody(), Credentials.token()).result!!.getLong("id")
    }

    /**
     * Opens ContainerActivity on fragment class F, with the kit context passed as its ordinal, and
     * returns the activity with the F instance among its fragments. F is reified so that its class
     * name and the type check are available at run time.
     */
    private inline fun <reified F : BrandKitElements<*>> open(context: BrandKitContext = BrandKitContext.USER_ASSETS): Pair<ContainerActivity, F> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, F::class.java.name)
            .putExtra("argBrandKitContext", context.ordinal)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        return activity to activity.supportFragmentManager.fragments.first { it is F } as F
    }

    /**
     * Item names in display order, for comparing with expected lists.
     */
    private fun names(screen: BrandKitElements<*>) = screen.items.map { it.name }

    @Test
    fun listPagesThenSearchesLocallyOrOnTheServer() {
        signIn(user("lib1", "pro_monthly"))
        (1..32).forEach { post("brand-kit/icons", "ICON", "icon $it") }
        post("brand-kit/icons", "ICON", "red logo")
        val (iconsActivity, icons) = open<BrandKitIcons>()
        // The first page: 30 items, newest first; the next page brings the rest
        waitFor { icons.items.size == 30 }
        assertEquals("red logo", icons.items[0].name)
        // Loads the next page, which holds the remaining 3 of the 33.
        icons.fetchItems(false)
        waitFor { icons.items.size == 33 }
        // Icons ask the server (q=red+logo), logos filter what the kit holds
        icons.onQueryTextSubmit("red logo")
        waitFor { names(icons) == listOf("red logo") }
        post("brand-kit/logos", "LOGO", "Blue mark")
        post("brand-kit/logos", "LOGO", "Red mark")
        val (_, logos) = open<BrandKit>()
        waitFor { logos.items.size == 2 }
        logos.onQueryTextSubmit("red")
        // Logo search filters what is already loaded, so this check needs no wait; "red" finds
        // "Red mark" despite the different case.
        assertEquals(listOf("Red mark"), names(logos))

        // A server answering the search with an object, not a list: the kit's error shows
        val objectServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // Answers every path with status 200 and the 2-byte body {}, the length matching the
            // bytes written.
            createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { body -> body.write("{}".toByteArray()) } }
            start()
        }
        // Points the app at this server, so the icon search that follows is answered by it.
        sharedPrefs().edit().putString("api_url", "http://localhost:${objectServer.address.port}/").apply()
        icons.onQueryTextSubmit("blue")
        waitFor { iconsActivity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.startsWith("Could not access your brand kit") == true }
        objectServer.stop(0)
    }

    @Test
    fun selectingAnItemSendsItAndClosesThePickerUnlessTheKitIsLocked() {
        signIn(user("lib2", "pro_monthly"))
        post("brand-kit/logos", "LOGO", "Mark")
        val selected = mutableListOf<Event>()
        // EventBus finds onEventMainThread by its name on the registered object, so a plain
        // anonymous object works as a listener.
        val listener = object {
            fun onEventMainThread(event: Event) { if (event.command == "cmdBrandKitElementSelected") selected.add(event) }
        }
        EventBus.getDefault().register(listener)
        val (activity, logos) = open<BrandKit>(BrandKitContext.EDITOR_USER_ASSETS)
        waitFor { logos.items.size == 1 }
        // In the editor context, picking an item posts the selection event and finishes the
        // container.
        logos.onItemClick(logos.recyclerView, 0)
        waitFor { selected.size == 1 }
        assertEquals("Mark", (selected[0].data as com.dorderio.app.model.Asset).name)
        assertTrue(activity.isFinishing)

        // Without a paid plan the kit stays shut: the upgrade opens, nothing is sent
        signIn(user("lib3", "free"))
        val (locked, lockedLogos) = open<BrandKit>(BrandKitContext.EDITOR_USER_ASSETS)
        // A bare folder is enough here, since the check is only that selecting opens the upgrade
        // screen.
        lockedLogos.selectElement(BrandKitFolder(), null)
        assertEquals(UpgradeActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        // The listener is removed before the count is checked. A count still at 1 means the locked
        // selection sent nothing.
        EventBus.getDefault().unregister(listener)
        assertEquals(1, selected.size)
    }

    @Test
    fun menuActionsRemoveAndRenameItems() {
        signIn(user("lib4", "pro_monthly"))
        post("brand-kit/logos", "LOGO", "Old")
        post("brand-kit/logos", "LOGO", "Keep")
        val (activity, logos) = open<BrandKit>()
        waitFor { logos.items.size == 2 }
        // Remove background, from an item's menu: without the rights the upgrade opens; with them, a
        // new design from the image, its background removed
        fun removeBackground() {
            // Maps item 0 to its adapter position, since the two can differ, then clicks that
            // row's more button.
            logos.recyclerView.findViewHolderForAdapterPosition(logos.toAdapterPosition(0))!!.itemView.findViewById<View>(R.id.bMore).performClick()
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
            // The menu entry is found by its item id, not by its place in the popup.
            menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == R.id.remove_background }, 0)
        }
        removeBackground()
        // Without the feature flag, the first try opens the upgrade screen.
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The flag is set in the backend config and only counts once fetchConfig has run.
        backend.config.getJSONObject("features").put("unlimited_background_removal", true)
        fetchConfig()
        removeBackground()
        val editor = shadowOf(activity).nextStartedActivity
        // Item 0 is Keep because it was posted last and the list is newest first.
        assertEquals(listOf(EditorActivity::class.java.name, "https://img.example/Keep.png", true),
            listOf(editor.component!!.className, JSONObject(editor.getStringExtra("argMedia")!!).optString("url"), editor.getBooleanExtra("argBackRemoverFlow", false)))
        with(logos) {
            // What the menu's remove and rename run (DELETE, PATCH)
            items[1].removeElement()
            waitFor { names(logos) == listOf("Keep") }
            items[0].update { it.name = "Kept" }
            waitFor { names(logos) == listOf("Kept") }
            // An item the kit no longer holds cannot be renamed (404): the name stays, an error shows
            runBlocking { Dorderio.repository.api.request<JSONObject>("brand-kit/logos/${items[0].id}", null, Credentials.token(), MethodType.DELETE) }
            items[0].update { it.name = "Lost" }
            waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.startsWith("Could not access your brand kit") == true }
            // The failed rename leaves the shown name as it was.
            assertEquals(listOf("Kept"), names(logos))
        }
    }

    @Test
    fun uploadedMediaJoinsTheKitFirst() {
        signIn(user("lib5", "pro_monthly"))
        post("brand-kit/logos", "LOGO", "First")
        val (activity, logos) = open<BrandKit>()
        waitFor { logos.items.size == 1 }
        // The add tile opens the media source picker, whose pick (a link here) joins the kit.
        logos.onAddClick()
        // Builds the picker from the intent the add tile started and takes its only fragment.
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().supportFragmentManager.fragments.single() as MediaSourcePicker
        // Hands the picker a link result, as the clipboard link flow returns it.
        picker.onActivityResult(0, android.app.Activity.RESULT_OK, Intent(UrlFromClipboardActivity.ACTION, android.net.Uri.parse("https://img.example/new.png")))
        // Moves the main looper's clock on by 600 ms, so work delayed after the pick runs before
        // the wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        waitFor { logos.items.size == 2 }
        // The picked link comes first, in line with the newest-first order.
        assertEquals("https://img.example/new.png", (logos.items[0] as com.dorderio.app.model.BrandKitImage).url)
    }

    @Test
    fun foldersOpenGoBackAndTakeDroppedItems() {
        signIn(user("lib6", "pro_monthly"))
        // The folder is posted through the same helper, so its returned id serves as folder_id for
        // the next item.
        val folderId = post("brand-kit/folders", "FOLDER", "Drafts")
        post("brand-kit/logos", "LOGO", "Inside", folderId)
        post("brand-kit/logos", "LOGO", "Outside")
        val (_, logos) = open<BrandKit>()
        // The root lists only the item without a folder; the folder itself is not among the items.
        waitFor { names(logos) == listOf("Outside") }
        // Built locally with the same id, type and data as the posted folder.
        val folder = BrandKitFolder(JSONObject().put("id", folderId).put("type", "FOLDER").put("data", JSONObject().put("name", "Drafts").put("asset_type", "LOGO")))
        // Sends the selection event that a tap on the folder would send, carrying the asset type
        // and the context ordinal.
        fun openFolder() = Event("cmdBrandKitElementSelected", data = folder, extra = logos.assetType, number = BrandKitContext.USER_ASSETS.ordinal).send()
        // Opened once, the folder's items are cached
        openFolder()
        waitFor { names(logos) == listOf("Inside") }
        // Back inside a folder is consumed, returning true, and leads to the root, whose id is 0.
        assertTrue(logos.onBackPressed())
        waitFor { logos.currentFolderId == 0L && names(logos) == listOf("Outside") }

        // Long-pressed and dropped on the folder's tile in the folders row, the item leaves the root
        // The folders row may be replaced on the way back, so the one shown is taken once it lists the folder
        fun shownFolders() = logos.childFragmentManager.fragments.filterIsInstance<BrandKitFolders>().singleOrNull()?.takeIf { it.view != null }
        waitFor { shownFolders()?.items?.any { it.id == folderId } == true }
        val folders = shownFolders()!!
        val tile = folders.recyclerView.findViewHolderForAdapterPosition(folders.toAdapterPosition(folders.items.indexOfFirst { it.id == folderId }))!!.itemView
        // Converts the tile's rectangle into the list's coordinates, because the drag events are
        // dispatched to the list.
        val onTile = Rect().also { tile.getDrawingRect(it); logos.recyclerView.offsetDescendantRectToMyCoords(tile, it) }
        // The dragged item also travels as the drag's local state.
        val dragged = logos.items[0]
        logos.recyclerView.findViewHolderForAdapterPosition(logos.toAdapterPosition(0))!!.itemView.performLongClick()
        // Replays a whole drag at the tile's centre: start, move, drop, end.
        listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED).forEach {
            logos.recyclerView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(it).setX(onTile.exactCenterX()).setY(onTile.exactCenterY()).setLocalState(dragged).build())
        }
        // The root held only Outside, so an empty list means the item moved.
        waitFor { logos.isEmpty() }
        // The folder's cache takes the moved item, now in the folder
        assertEquals(folderId, logos.getCache(folderId)!!.single { it.name == "Outside" }.folderId)
        // Opened, the folder lists both; back goes up to the (now empty) root
        openFolder()
        // Compared as a set, since the order inside the folder is not checked.
        waitFor { names(logos).toSet() == setOf("Inside", "Outside") }
        assertTrue(logos.onBackPressed())
        waitFor { logos.currentFolderId == 0L && logos.isEmpty() }
    }

    @Test
    fun textsAreAddedRenamedRemovedAndPickedAndTheAiHeaderWritesOrUpgrades() {
        // A free member of a business workspace: the kit is open, the AI header shows in the editor
        val acme = JSONObject().put("id", 7L).put("name", "Acme").put("plan", "business").put("permissions", JSONArray().put("assets_manage"))
        // No AI credits at first, so the header's button opens the upgrade screen.
        val member = user("lib7", "free").put("company", acme).put("ai_credits", 0)
        signIn(member)
        val (activity, texts) = open<BrandKitTexts>(BrandKitContext.EDITOR_USER_ASSETS)
        // At first the only item is the AI header; contents() drops index 0 to skip it.
        waitFor { texts.items.size == 1 && !texts.refreshing }
        fun contents() = texts.items.drop(1).map { (it as BrandKitText).content }
        // Fills the latest dialog's input, presses OK and returns the dialog, so callers can check
        // whether it stayed open.
        fun submit(text: String) = (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            findViewById<EditText>(android.R.id.input)!!.setText(text)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The add tile's dialog refuses an empty text; the texts join the kit, newest first
        texts.onItemClick(texts.recyclerView, 0)
        // An empty text leaves the dialog open; a real one closes it.
        assertTrue(submit("").isShowing)
        assertFalse(submit("Hello").isShowing)
        waitFor { contents() == listOf("Hello") }
        texts.onAddClick()
        submit("World")
        waitFor { contents() == listOf("World", "Hello") }
        with(texts) {
            // Index 2 is Hello (header, World, Hello).
            items[2].update { it.name = "Greeting" }
            waitFor { items[2].name == "Greeting" }
            // Removes World.
            items[1].removeElement()
            waitFor { contents() == listOf("Hello") }
        }
        // A tap in the picker sends the text
        val sent = mutableListOf<Event>()
        val listener = object {
            fun onEventMainThread(event: Event) { if (event.command == "cmdTextChanged") sent.add(event) }
        }
        EventBus.getDefault().register(listener)
        // After World is removed, position 1 is Hello.
        texts.onItemClick(texts.recyclerView, 1)
        // The listener is removed straight after the click, so the check expects the event to be
        // delivered during the click.
        EventBus.getDefault().unregister(listener)
        assertEquals("Hello", sent.single().text)

        // The AI header: without credits the upgrade opens; with some, the AI writer
        val header = texts.recyclerView.findViewHolderForAdapterPosition(0) as BrandKitTexts.AiHeaderViewHolder
        header.itemView.findViewById<View>(R.id.bTryNow).performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Stores 3 credits in the cached user record (member itself changes too); the same header
        // button then opens the writer.
        Cache.storeUserDetails(member.put("ai_credits", 3))
        header.itemView.findViewById<View>(R.id.bTryNow).performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is PullOutAiText } }
        // The writer, shown over the kit, hands its text to the kit and goes back to it
        val writer = activity.supportFragmentManager.fragments.filterIsInstance<PullOutAiText>().single().requireView()
        writer.findViewById<EditText>(R.id.etPrompt).setText("a slogan for a bakery")
        writer.findViewById<View>(R.id.bSend).performClick()
        waitFor { writer.findViewById<View>(R.id.bInsert).visibility == View.VISIBLE }
        writer.findViewById<View>(R.id.bInsert).performClick()
        // Insert adds the text at the top of the kit and closes the writer, and the container
        // stays open.
        waitFor { contents() == listOf("A slogan for a bakery: made for you.", "Hello") && activity.supportFragmentManager.fragments.none { it is PullOutAiText } }
        assertFalse(activity.isFinishing)
    }
}
