/*
 * Opens each picker screen in a ContainerActivity, chosen by the fragment class name in
 * EXTRA_SCREEN_FRAGMENT, and drives it through its RecyclerView rows. Each test checks what the
 * screen shows and the Event it posts on EventBus once something is picked. The Events collector
 * is registered before every test and removed after, so tests can find cmdMediaSelected,
 * cmdFontSelected and the like in its list. Gallery answers MediaStore queries with fixed rows for
 * the device pickers. Rows and results appear after posted work, so the tests poll with waitFor,
 * and afterPick runs the looper forward for picks sent with a delay.
 */
package com.dorderio.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.core.util.UrlFromClipboardActivity
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.MlsResult
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.toJson
import com.dorderio.logos.R
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.core.os.bundleOf
import com.dorderio.app.fragments.editor.FontSources
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.FontChoice
import com.dorderio.app.model.UploadProgress
import com.dorderio.app.model.VideoPart
import com.dorderio.app.network.toJsonRequestBody
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaPlayer
import com.dorderio.app.fragments.create.LogoOptions
import com.dorderio.app.model.Media
import com.dorderio.app.model.brandKitAssets
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.withArgs
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import com.squareup.picasso.PicassoProvider
import java.time.Duration

@Config(qualifiers = "w400dp-h1600dp")
class PickersTest : AppTest() {
    /**
     * Keeps each main-thread Event except cmdNewSearchString, which the tests send themselves to
     * search.
     */
    class Events {
        val got = mutableListOf<Event>()

        fun onEventMainThread(event: Event) {
            if (event.command != "cmdNewSearchString") got += event
        }
    }

    /**
     * The device gallery: three images, the first a JPEG whose EXIF turns it a quarter.
     */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a MatrixCursor over the projection the picker asks for, so the values in each
         * row have to line up with that projection in order. Audio URIs get two rows of index,
         * path, file name and 0; any other URI gets the three images.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            // substring(8) drops the "/sdcard/" prefix, which leaves the names song.mp3 and
            // broken.mp3 that the audio test reads.
            if ("audio" in uri.path.orEmpty()) return@apply listOf("/sdcard/song.mp3", "/sdcard/broken.mp3").forEachIndexed { i, path -> addRow(arrayOf(i, path, path.substring(8), 0L)) }
            // The first image's path is the companion's photo, so the gallery test must write that
            // file before the provider is queried.
            addRow(arrayOf(1L, photo.path, "image/jpeg", 0, 0, 3L))
            addRow(arrayOf(2L, "/sdcard/beach.png", "image/png", 20, 10, 2L))
            addRow(arrayOf(3L, "/sdcard/logo.svg", "image/svg+xml", 5, 5, 1L))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * One collector for the class, registered by listen and removed by stopListening, so it only
     * records during a test.
     */
    private val events = Events()

    @Before
    fun listen() = EventBus.getDefault().register(events)

    @After
    fun stopListening() = EventBus.getDefault().unregister(events)

    /**
     * The screen's fragment is created once just to read its class name, and the extras become the
     * activity's extras through bundleOf; setup() brings the activity to resumed.
     */
    private fun open(screen: Screen, vararg extras: Pair<String, Any>) = Robolectric.buildActivity(
        ContainerActivity::class.java,
        Intent().putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, screen.create().javaClass.name).putExtras(bundleOf(*extras))
    ).setup().get()

    private val ContainerActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * A view holder exists only once the row has been laid out and bound, so this polls until it
     * does.
     */
    private fun RecyclerView.row(position: Int): View {
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.title(position: Int) = row(position).findViewById<TextView>(R.id.tvTitle).text.toString()

    /**
     * Some picks are sent with a delay once the host is closing; running the looper 600 ms ahead
     * delivers them.
     */
    private fun afterPick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    @Test
    fun galleryListsTheDevicePhotosSearchesThemAndPicksARotatedJpegUpright() {
        // A JPEG file is written and then given an EXIF orientation and a 400 by 300 size.
        photo = File(RuntimeEnvironment.getApplication().filesDir, "turned.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        ExifInterface(photo).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "400")
            setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "300")
            saveAttributes()
        }
        // Registers Gallery under the MediaStore authority, so the picker's queries read its rows.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val activity = open(Screen.DEVICE_PHOTO_PICKER)
        val picker = activity.supportFragmentManager.fragments.single() as DevicePhotoPicker
        // Asked for access (5002); once given, the row offers to add more, above the two photos (no SVG here).
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        picker.onRequestPermissionsResult(5002, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { activity.list.adapter?.itemCount == 3 && activity.list.row(0).findViewById<TextView>(R.id.tvTitle).text.startsWith("Dorderio Logos needs access to your gallery") }

        // The search is kept for the screen; one with no match says so.
        Event("cmdNewSearchString", "beach", 1).send()
        // "beach" leaves the add row and beach.png, two items in all.
        waitFor { activity.list.adapter?.itemCount == 2 }
        Event("cmdNewSearchString", "mountain", 1).send()
        waitFor { activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals("No results", activity.findViewById<TextView>(R.id.tvEmpty).text)
        assertEquals("mountain", open(Screen.DEVICE_PHOTO_PICKER).let { (it.supportFragmentManager.fragments.single() as DevicePhotoPicker).searchText })
        // An empty search brings back the full list.
        Event("cmdNewSearchString", "", 1).send()
        waitFor { activity.list.adapter?.itemCount == 3 }

        // The first tap reads the EXIF: the photo is picked a quarter turned, at its upright size.
        activity.list.row(1).performClick()
        waitFor { activity.isFinishing }
        afterPick()
        val media = events.got.single { it.command == "cmdMediaSelected" }.media!!
        // The quarter turn gives orientation 90, and the stored 400 by 300 is swapped to 300 by
        // 400 upright; checkedExif records that the EXIF was read.
        assertEquals(listOf(90, 300f, 400f, true), listOf(media.orientation, media.size.width, media.size.height, media.checkedExif))
    }

    @Test
    fun deviceAudioPlaysOneFileAtATimeStopsOnPauseAndTellsOfAnUnreadableFile() {
        // song.mp3 gets a 60-second duration so it can play, while broken.mp3 throws the
        // IOException when the player is given it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/song.mp3"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.mp3"), java.io.IOException("unreadable"))
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val controller = Robolectric.buildActivity(ContainerActivity::class.java,
            Intent().putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, Screen.DEVICE_AUDIO_PICKER.create().javaClass.name)).setup()
        val list = controller.get().list
        fun button(row: Int) = list.row(row).findViewById<TextView>(R.id.bPlay)
        assertEquals(listOf("song.mp3", "broken.mp3"), listOf(0, 1).map { list.row(it).findViewById<TextView>(R.id.tvName).text.toString() })
        button(0).performClick()
        waitFor { button(0).text == "Stop" }
        // The unreadable file stops the one playing, and says it cannot be opened.
        button(1).performClick()
        waitFor { button(1).text == "Play" && button(0).text == "Play" }
        // The snackbar lookup gives null unless it shows the expected text, so a different message
        // fails as a null visibility.
        assertEquals(View.VISIBLE, controller.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.text == "Unable to open the file" }?.visibility)
        button(0).performClick()
        waitFor { button(0).text == "Stop" }
        // Pausing the activity stops playback, and the button reads Play again.
        controller.pause()
        waitFor { button(0).text == "Play" }
    }

    @Test
    fun fontPickerListsKitAndStockFontsInTheirFacesSendsTheChoiceAndFlagsAMissingFont() {
        signIn(user("f1", "pro"))
        runBlocking {
            // Adds a kit font whose one variant is served by the test backend, so the picker lists
            // it ahead of the stock fonts.
            Dorderio.repository.api.request<JSONObject>("brand-kit/fonts", JSONObject().put("type", "FONT").put("data", JSONObject().put("name", "Brand Sans")
                .put("font_family", "Brand Sans").put("variants", JSONArray().put(JSONObject().put("style", "regular").put("url", "${backend.url}f.ttf")))).toJsonRequestBody(), Credentials.token())
        }
        // item names the current font, text the sample each row is drawn with, and the context
        // selects the user's kit.
        val activity = open(Screen.FONT_PICKER, "item" to "Roboto", "text" to "Hi", "argBrandKitContext" to BrandKitContext.USER_ASSETS.ordinal)
        // Six items: an add row at 0, then five families.
        waitFor { activity.list.adapter?.itemCount == 6 }
        val names = (1..5).map { activity.list.row(it).findViewById<TextView>(R.id.tvFontFamily).text.toString() }
        assertEquals(listOf("Brand Sans", "Roboto", "Lato", "Noto Sans JP", "Rubik"), names)
        assertEquals(listOf("Hi"), (1..5).map { activity.list.row(it).findViewById<TextView>(R.id.tvLabel).text.toString() }.distinct())
        // Roboto, the current font, is the selected row, and Brand Sans is not.
        assertEquals(listOf(false, true), listOf(1, 2).map { activity.list.row(it).isSelected })

        // The search keeps the matching families; an upload shows its progress.
        activity.findViewById<EditText>(R.id.etSearch).setText("ro")
        waitFor { activity.list.adapter?.itemCount == 2 }
        // The progress event sets the upload bar at once, with no wait.
        Event("cmdFileUploadProgress", data = UploadProgress(40)).send()
        assertEquals(40, activity.findViewById<android.widget.ProgressBar>(R.id.progressBarUpload).progress)
        activity.findViewById<EditText>(R.id.etSearch).setText("")

        // Expand opens the family's styles; a style is sent as the choice.
        waitFor { activity.list.adapter?.itemCount == 6 }
        // Once the search is cleared, row 2 is Roboto again, whose expand opens its styles.
        activity.list.row(2).findViewById<View>(R.id.bExpand).performClick()
        // The styles replace the list inside the same single fragment.
        waitFor { activity.supportFragmentManager.fragments.size == 1 && activity.list.adapter?.itemCount == 3 }
        assertEquals(listOf("Bold", "Italic", "Regular"), (0..2).map { activity.list.row(it).findViewById<TextView>(R.id.tvFontFamily).text.toString() })
        activity.list.row(0).performClick()
        val choice = events.got.single { it.command == "cmdFontSelected" }.data as FontChoice
        // Bold is sent with its weight, 700, as the style.
        assertEquals(listOf("Roboto", "700"), listOf(choice.family.name, choice.style))

        // A font the picker does not know gets the warning row, whose tap explains it; the add row offers the sources.
        val other = open(Screen.FONT_PICKER, "item" to "Mystery", "argBrandKitContext" to BrandKitContext.USER_ASSETS.ordinal)
        // An unknown current font adds a seventh row, with the warning shown on row 2.
        waitFor { other.list.adapter?.itemCount == 7 }
        waitFor { other.list.row(2).findViewById<View>(R.id.ivWarning).visibility == View.VISIBLE }
        assertEquals(listOf("Mystery", View.VISIBLE), other.list.row(2).let { listOf(it.findViewById<TextView>(R.id.tvFontFamily).text.toString(), it.findViewById<View>(R.id.ivWarning).visibility) })
        other.list.row(2).performClick()
        assertEquals(true, ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.startsWith("The font Mystery is unknown"))
        // Row 0 is the add row, which opens FontSources.
        other.list.row(0).performClick()
        waitFor { other.supportFragmentManager.fragments.any { it is FontSources } }

        // In a workspace, where stock fonts are hidden, a missing Google font is offered for Auto fix
        signIn(user("f2", "pro").put("company", JSONObject().put("id", 8).put("name", "Acme").put("permissions", JSONArray().put("assets_manage"))))
        val workspace = open(Screen.FONT_PICKER, "item" to "Lato", "argBrandKitContext" to BrandKitContext.COMPANY_ASSETS.ordinal)
        // Searches every bound row for Lato with its warning showing, and is polled until one
        // does.
        fun lato() = (0 until (workspace.list.adapter?.itemCount ?: 0)).map { workspace.list.row(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvFontFamily)?.text == "Lato" && it.findViewById<View>(R.id.ivWarning).visibility == View.VISIBLE }
        waitFor { lato() != null }
        lato()!!.performClick()
        val autoFix = ShadowDialog.getLatestDialog()
        // button1 is the dialog's positive button.
        assertEquals(listOf(true, "Auto fix"), listOf(autoFix.findViewById<TextView>(android.R.id.message).text.startsWith("Lato is a Google font"),
            autoFix.findViewById<TextView>(android.R.id.button1).text.toString()))
    }

    @Test
    fun transitionsAreListedAndTheTappedOneIsSentAtOnceForTheEditorElseOnceTheHostClosed() {
        val activity = open(Screen.VIDEO_TRANSITION_PICKER)
        assertEquals("Fade", activity.list.row(0).findViewById<TextView>(R.id.tvName).text)
        activity.list.row(0).performClick()
        // Outside a host flow, the tap posts the transition type at once, with no delay to wait
        // out.
        assertEquals(VideoPart.Type.FADE, events.got.removeAt(0).obj)
        val logo = open(Screen.VIDEO_TRANSITION_PICKER, "argMediaPickingFlow" to "LIBRARY_LOGO")
        logo.list.row(0).performClick()
        // In the LIBRARY_LOGO flow the host finishes first, and nothing has been sent yet.
        assertEquals(listOf(true, 0), listOf(logo.isFinishing, events.got.size))
        afterPick()
        // After the delay the same FADE arrives, as the only event.
        assertEquals(VideoPart.Type.FADE, events.got.single().obj)
    }

    @Test
    fun mlsPhotosShowTheListingAboveItsPhotosAndPickOne() {
        val listing = MlsResult("12 Elm Street", "Three beds", listOf(MlsResult.MlsImage("t1", "https://mls.example/1.jpg"), MlsResult.MlsImage("t2", "https://mls.example/2.jpg")))
        val activity = open(Screen.MLS_PHOTO_PICKER, "item" to listing.toJson())
        // The listing header plus two photos gives three rows.
        waitFor { activity.list.adapter?.itemCount == 3 }
        assertEquals("12 Elm Street", activity.list.row(0).findViewById<TextView>(R.id.tvTitle).text)
        // Row 2 is the second photo, so its URL is the one sent.
        activity.list.row(2).performClick()
        afterPick()
        assertEquals("https://mls.example/2.jpg", events.got.single().media!!.url)
        assertEquals(true, activity.isFinishing)

        // Photos without a listing: no header, and nothing to select.
        val bare = open(Screen.MLS_PHOTO_PICKER, "argMlsImages" to listing.images.take(1).toJson())
        // Images given without a listing show one row, with no header and no select button.
        waitFor { bare.list.adapter?.itemCount == 1 }
        assertNull(bare.list.row(0).findViewById<View>(R.id.bSelect))
    }

    @Test
    fun formatSelectionOpensAGroupAndSendsAFormatOrACustomSize() {
        val activity = open(Screen.FORMAT_SELECTION)
        assertEquals(listOf("Choose a size", "Logos", "Print", "Custom size"), listOf(0, 1, 2, 3).map { activity.list.title(it) })
        // Tapping Print opens its formats below it, which puts A4 at position 4.
        activity.list.row(2).performClick()
        assertEquals("A4", activity.list.title(4))
        activity.list.row(4).performClick()
        waitFor { events.got.isNotEmpty() }
        val a4 = events.got.removeAt(0).data as LayoutFormat
        // A4 comes in millimetres, with sizeOnly set.
        assertEquals(listOf<Any>("a4", 210.0, 297.0, "mm", true), listOf(a4.key, a4.width, a4.height, a4.unit, a4.sizeOnly))

        // A custom size: a width of 0 is refused, then 300 × 200 in the second unit is sent.
        val custom = activity.list.row(5)
        custom.findViewById<EditText>(R.id.etWidth).setText("0")
        custom.findViewById<EditText>(R.id.etHeight).setText("200")
        custom.findViewById<View>(R.id.bCreate).performClick()
        // A width of 0 gets an error on the field, and nothing is sent.
        assertEquals("Enter a number over 0", custom.findViewById<EditText>(R.id.etWidth).error.toString())
        custom.findViewById<EditText>(R.id.etWidth).setText("300")
        // Checks the second unit button, which makes the size come back in millimetres.
        custom.findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.rgUnit).run { check(getChildAt(1).id) }
        custom.findViewById<View>(R.id.bCreate).performClick()
        waitFor { events.got.isNotEmpty() }
        val made = events.got.single().data as LayoutFormat
        assertEquals(listOf<Any>(300.0, 200.0, "mm"), listOf(made.width, made.height, made.unit))

        // A width typed in is kept through two recreations, untouched; the height, never typed, stays empty
        val screen = Robolectric.buildActivity(ContainerActivity::class.java,
            Intent().putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, Screen.FORMAT_SELECTION.create().javaClass.name)).setup()
        // In a new screen with no group open, the custom size row is at position 3.
        screen.get().list.row(3).findViewById<EditText>(R.id.etWidth).setText("120")
        repeat(2) { screen.recreate() }
        val restored = screen.get().list.row(3)
        // The width comes back through the saved state as a number's text, so "120" reads "120.0",
        // while the height stays empty rather than 0.
        assertEquals(listOf("120.0", ""), listOf(R.id.etWidth, R.id.etHeight).map { restored.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun logoOptionsAddTheLogoToMyAssetsDownloadItAndLeaveTheAiLogoDownloadToPro() {
        signIn(user("l1", "free"))
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // A Media of online URL type pointing at the test backend's logo.png.
        val logo = Media(Media.typeOnlineUrl).apply { url = "${backend.url}logo.png"; assetName = "Acme logo" }
        // Shows the LogoOptions sheet with the logo and any extra arguments, and waits until its
        // five rows are laid out, so child indexes match row positions.
        fun open(vararg args: Pair<String, Any>): RecyclerView {
            val sheet = LogoOptions().withArgs("item" to logo.toJson(), *args).also { it.show(activity.supportFragmentManager, "logo") }
            waitFor { sheet.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 5 }
            return sheet.requireView().findViewById(R.id.recyclerView)
        }
        var rows = open()
        assertEquals(listOf("Use in design", "Remove image background", "Add to my assets", "Remove watermark", "Download"), rows.title(0..4))

        // Added to my assets: on the server, at the top of the kit's logos, told by a toast once the dialog is opted out of.
        userPrefs.edit().putBoolean("prefsKeyDoNotShowLogoLicenseAdded", true).apply()
        rows.getChildAt(2).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("logo") == null }
        assertEquals("Added to My assets", ShadowToast.getTextOfLatestToast())
        // The new logo is first in the user kit's assets under the key 0.
        assertEquals("Acme logo", brandKitAssets(BrandKitContext.USER_ASSETS)[0L]!!.first().name)
        // The server's copy is read back through the API with the signed-in user's token.
        val stored = runBlocking { Dorderio.repository.api.request<JSONArray>("brand-kit/logos", null, Credentials.token()) }.result!!
        assertEquals("${backend.url}logo.png", stored.getJSONObject(0).getJSONObject("data").getString("url"))

        // A download goes to the download service once storage may be written.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        userPrefs.edit().putBoolean("prefsKeyDoNotShowLogoDownloadHelp", true).apply()
        open().getChildAt(4).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("logo") == null }
        assertEquals("${backend.url}logo.png", shadowOf(activity).nextStartedService.getStringExtra(DownloadAndOpenFileService.EXTRA_URL))

        // A free user's AI logo: its download and the background removal are locked; the download leads to the upgrade.
        rows = open("argMediaPickingFlow" to "AI_LOGO_MAKER")
        // Rows 1 and 4 carry a lock, while row 2 does not.
        assertEquals(listOf(true, false, true), listOf(1, 2, 4).map { rows.getChildAt(it).findViewById<View>(R.id.tvLocked) != null })
        rows.getChildAt(4).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("logo") == null }
        val upgrade = shadowOf(activity).nextStartedActivity
        // The locked download opens UpgradeActivity with "Download AI logo" as its reason.
        assertEquals(listOf(UpgradeActivity::class.java.name, "Download AI logo"), listOf(upgrade.component!!.className, upgrade.getStringExtra("argReason")))
    }

    /**
     * Reads the titles of child views, the rows laid out, not adapter positions.
     */
    private fun RecyclerView.title(rows: IntRange) = rows.map { getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }

    @Test
    fun mediaSourcePickerOffersTheFlowsSourcesSendsAPickAndTakesAGalleryFileAsSvgOnlyWhenItIsOne() {
        // Two AI credits let the AI header ask for a logo, and the camera feature turns on the
        // camera sources.
        signIn(user("ms1", "free").put("ai_credits", 2))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Source labels from the given row to the end; the audio list has a header at row 0.
        fun sources(a: ContainerActivity, from: Int) = (from until a.list.adapter!!.itemCount).map { a.list.row(it).findViewById<TextView>(R.id.tvSource).text.toString() }
        val audio = open(Screen.MEDIA_SOURCE_PICKER, "argMediaPickingFlow" to "EDITOR_AUDIO")
        assertEquals(listOf("Record audio", "Pick from gallery", "Use link from clipboard"), sources(audio, 1))
        assertEquals(listOf("Fade", "Record a video", "Pick from gallery", "Link to YouTube video"),
            sources(open(Screen.MEDIA_SOURCE_PICKER, "argMediaPickingFlow" to "EDITOR_VIDEO", "argOfferVideoTransitions" to true), 0))
        // The clipboard's link is picked for the flow, and the host closes.
        audio.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "https://cdn.example/song.mp3"))
        // Row 3 is the clipboard link. It starts UrlFromClipboardActivity for a result, which is
        // then run, and its result is handed back to the picker.
        audio.list.row(3).performClick()
        val asked = shadowOf(audio).nextStartedActivityForResult.intent
        val clip = Robolectric.buildActivity(UrlFromClipboardActivity::class.java, asked).setup().get()
        shadowOf(audio).receiveResult(asked, shadowOf(clip).resultCode, shadowOf(clip).resultIntent)
        waitFor { events.got.any { it.command == "cmdMediaSelected" } }
        // The link is sent with the EDITOR_AUDIO flow, and the host closes.
        assertEquals(listOf("https://cdn.example/song.mp3", MediaPickingFlow.EDITOR_AUDIO, true), events.got.removeAt(0).let { listOf(it.media!!.url, it.flow, audio.isFinishing) })

        // Logos: the AI header asks for a logo with credits left, else offers the upgrade; SVG is offered.
        val logos = open(Screen.MEDIA_SOURCE_PICKER, "argMediaPickingFlow" to "LIBRARY_LOGO", "argBrandKitContext" to BrandKitContext.USER_ASSETS.ordinal)
        assertEquals(listOf("SVG", "Take a photo", "Pick from gallery", "Use link from clipboard"), sources(logos, 1))
        logos.list.row(0).findViewById<TextView>(R.id.bTryNow).run { assertEquals("Try now", text.toString()); performClick() }
        // With credits left, the header's button sends cmdAiImageRequested with its flag set.
        waitFor { events.got.any { it.command == "cmdAiImageRequested" && it.flag } }
        signIn(user("ms2", "free"))
        val noCredits = open(Screen.MEDIA_SOURCE_PICKER, "argMediaPickingFlow" to "LIBRARY_LOGO", "argBrandKitContext" to BrandKitContext.USER_ASSETS.ordinal)
        // With no credits the button reads "Try now!" and opens the upgrade instead.
        noCredits.list.row(0).findViewById<TextView>(R.id.bTryNow).run { assertEquals("Try now!", text.toString()); performClick() }
        assertEquals(UpgradeActivity::class.java.name, shadowOf(noCredits).nextStartedActivity.component?.className)

        // A gallery file no bitmap can be made of is checked as SVG (Sharp): a broken one is refused, a real one picked.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val picker = noCredits.supportFragmentManager.fragments.single()
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // A truncated SVG is refused with the generic toast.
        picker.onActivityResult(99, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(dir, "broken").apply { writeText("<svg") })))
        waitFor { ShadowToast.getTextOfLatestToast() == "We could not process your request at this time" }
        val svg = File(dir, "logo").apply { writeText("""<svg xmlns="http://www.w3.org/2000/svg" width="4" height="4"><rect width="4" height="4"/></svg>""") }
        picker.onActivityResult(99, Activity.RESULT_OK, Intent().setData(Uri.fromFile(svg)))
        waitFor { noCredits.isFinishing }
        afterPick()
        val picked = events.got.single { it.command == "cmdMediaSelected" }
        // The SVG is picked with its extension, the flow, the kit context as data, and a file
        // holding the same content.
        assertEquals(listOf("svg", MediaPickingFlow.LIBRARY_LOGO, BrandKitContext.USER_ASSETS, svg.readText()),
            listOf(picked.media!!.confirmedExtension, picked.flow, picked.data, File(picked.media!!.fileUrl!!).readText()))

        // The GIF row's file is picked with its size (Picasso measures it; the bitmap it hands on is recycled)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dorderio.logos.com.squareup.picasso")
        val gifs = open(Screen.MEDIA_SOURCE_PICKER, "argMediaPickingFlow" to "EDITOR_IMAGE", "argOfferSeparateGifOption" to true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Finds the GIF row by its source label rather than by a fixed position.
        gifs.list.row((0 until gifs.list.adapter!!.itemCount).first { gifs.list.row(it).findViewById<TextView>(R.id.tvSource)?.text == "GIF" }).performClick()
        val askedGif = shadowOf(gifs).nextStartedActivityForResult.intent
        // A 3 by 2 GIF is written with ImageIO so its measured size can be checked.
        val gif = File(dir, "moving.gif").apply { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", this) }
        shadowOf(gifs).receiveResult(askedGif, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gif)))
        // Picasso hands its bitmaps on in batches, after a delay on the clock, which waitFor lets pass
        waitFor { gifs.isFinishing }
        afterPick()
        val gifPicked = events.got.last { it.command == "cmdMediaSelected" }.media!!
        // The size Picasso measured, 3 by 2, travels with the picked GIF.
        assertEquals(listOf("gif", 3f, 2f), listOf(gifPicked.confirmedExtension, gifPicked.size.width, gifPicked.size.height))
    }

    companion object {
        /**
         * Static because Robolectric, not the test, creates Gallery, which reads the photo path
         * from here.
         */
        lateinit var photo: File
    }
}
