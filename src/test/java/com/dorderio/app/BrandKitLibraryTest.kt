package com.dorderio.app

import android.content.Intent
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitElements
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.UrlFromClipboardActivity
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BrandKitLibraryTest : AppTest() {
    @Before
    fun clearKitCache() = Cache.folderContents().clear()

    /**
     * Adds an item to the signed-in user's kit as the app posts it; gives its id.
     */
    private fun post(endpoint: String, type: String, name: String, folderId: Long = 0L) = runBlocking {
        val data = JSONObject().put("name", name).put("url", "https://img.example/$name.png").put("asset_type", "LOGO")
        val item = JSONObject().put("type", type).put("data", data).apply { if (folderId > 0L) put("folder_id", folderId) }
        Dorderio.repository.api.request<JSONObject>(endpoint, item.toJsonRequestBody(), Credentials.token()).result!!.getLong("id")
    }

    private inline fun <reified F : BrandKitElements<*>> open(context: BrandKitContext = BrandKitContext.USER_ASSETS): Pair<ContainerActivity, F> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, F::class.java.name)
            .putExtra("argBrandKitContext", context.ordinal)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        return activity to activity.supportFragmentManager.fragments.first { it is F } as F
    }

    private fun names(screen: BrandKitElements<*>) = screen.items.map { it.name }

    @Test
    fun listPagesThenSearchesLocallyOrOnTheServer() {
        signIn(user("lib1", "pro_monthly"))
        (1..32).forEach { post("brand-kit/icons", "ICON", "icon $it") }
        post("brand-kit/icons", "ICON", "red logo")
        val (_, icons) = open<BrandKitIcons>()
        // The first page: 30 items, newest first; the next page brings the rest
        waitFor { icons.items.size == 30 }
        assertEquals("red logo", icons.items[0].name)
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
        assertEquals(listOf("Red mark"), names(logos))
    }

    @Test
    fun selectingAnItemSendsItAndClosesThePickerUnlessTheKitIsLocked() {
        signIn(user("lib2", "pro_monthly"))
        post("brand-kit/logos", "LOGO", "Mark")
        val selected = mutableListOf<Event>()
        val listener = object {
            fun onEventMainThread(event: Event) { if (event.command == "cmdBrandKitElementSelected") selected.add(event) }
        }
        EventBus.getDefault().register(listener)
        val (activity, logos) = open<BrandKit>(BrandKitContext.EDITOR_USER_ASSETS)
        waitFor { logos.items.size == 1 }
        logos.onItemClick(logos.recyclerView, 0)
        waitFor { selected.size == 1 }
        assertEquals("Mark", (selected[0].data as com.dorderio.app.model.Asset).name)
        assertTrue(activity.isFinishing)

        // Without a paid plan the kit stays shut: the upgrade opens, nothing is sent
        signIn(user("lib3", "free"))
        val (locked, lockedLogos) = open<BrandKit>(BrandKitContext.EDITOR_USER_ASSETS)
        lockedLogos.selectElement(BrandKitFolder(), null)
        assertEquals(UpgradeActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
        EventBus.getDefault().unregister(listener)
        assertEquals(1, selected.size)
    }

    @Test
    fun menuActionsRemoveAndRenameItems() {
        signIn(user("lib4", "pro_monthly"))
        post("brand-kit/logos", "LOGO", "Old")
        post("brand-kit/logos", "LOGO", "Keep")
        val (_, logos) = open<BrandKit>()
        waitFor { logos.items.size == 2 }
        with(logos) {
            // What the menu's remove and rename run (DELETE, PATCH)
            items[1].removeElement()
            waitFor { names(logos) == listOf("Keep") }
            items[0].update { it.name = "Kept" }
            waitFor { names(logos) == listOf("Kept") }
            // An item the kit no longer holds cannot be renamed: the name stays, an error shows
            val gone = copyOf(items[0]).apply { id = 999L }
            gone.update { it.name = "Lost" }
            waitFor { !refreshing }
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
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().supportFragmentManager.fragments.single() as MediaSourcePicker
        picker.onActivityResult(0, android.app.Activity.RESULT_OK, Intent(UrlFromClipboardActivity.ACTION, android.net.Uri.parse("https://img.example/new.png")))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        waitFor { logos.items.size == 2 }
        assertEquals("https://img.example/new.png", (logos.items[0] as com.dorderio.app.model.BrandKitImage).url)
    }

    @Test
    fun foldersOpenGoBackAndTakeDroppedItems() {
        signIn(user("lib6", "pro_monthly"))
        val folderId = post("brand-kit/folders", "FOLDER", "Drafts")
        post("brand-kit/logos", "LOGO", "Inside", folderId)
        post("brand-kit/logos", "LOGO", "Outside")
        val (_, logos) = open<BrandKit>()
        waitFor { names(logos) == listOf("Outside") }
        val folder = BrandKitFolder(JSONObject().put("id", folderId).put("type", "FOLDER").put("data", JSONObject().put("name", "Drafts").put("asset_type", "LOGO")))

        // Dropped on the folder, the item leaves the root
        Event("cmdUpdateParentIdOfElement", data = logos.items[0], extra = folder).send()
        waitFor { logos.isEmpty() }
        // Opened, the folder lists both; back goes up to the (now empty) root
        Event("cmdBrandKitElementSelected", data = folder, extra = logos.assetType, number = BrandKitContext.USER_ASSETS.ordinal).send()
        waitFor { names(logos).toSet() == setOf("Inside", "Outside") }
        assertTrue(logos.onBackPressed())
        waitFor { logos.currentFolderId == 0L && logos.isEmpty() }
    }
}
