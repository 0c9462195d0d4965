package com.dorderio.app

import android.Manifest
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
import com.dorderio.app.fragments.editor.DevicePhotoPicker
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@Config(qualifiers = "w400dp-h1600dp")
class PickersTest : AppTest() {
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
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
            if ("audio" in uri.path.orEmpty()) return@apply listOf("/sdcard/song.mp3", "/sdcard/broken.mp3").forEachIndexed { i, path -> addRow(arrayOf(i, path, path.substring(8), 0L)) }
            addRow(arrayOf(1L, photo.path, "image/jpeg", 0, 0, 3L))
            addRow(arrayOf(2L, "/sdcard/beach.png", "image/png", 20, 10, 2L))
            addRow(arrayOf(3L, "/sdcard/logo.svg", "image/svg+xml", 5, 5, 1L))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val events = Events()

    @Before
    fun listen() = EventBus.getDefault().register(events)

    @After
    fun stopListening() = EventBus.getDefault().unregister(events)

    private fun open(screen: Screen, vararg extras: Pair<String, String>) = Robolectric.buildActivity(
        ContainerActivity::class.java,
        Intent().putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, screen.create().javaClass.name).apply { extras.forEach { putExtra(it.first, it.second) } }
    ).setup().get()

    private val ContainerActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun RecyclerView.row(position: Int): View {
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.title(position: Int) = row(position).findViewById<TextView>(R.id.tvTitle).text.toString()

    private fun afterPick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    @Test
    fun galleryListsTheDevicePhotosSearchesThemAndPicksARotatedJpegUpright() {
        photo = File(RuntimeEnvironment.getApplication().filesDir, "turned.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        ExifInterface(photo).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "400")
            setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "300")
            saveAttributes()
        }
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val activity = open(Screen.DEVICE_PHOTO_PICKER)
        val picker = activity.supportFragmentManager.fragments.single() as DevicePhotoPicker
        // Asked for access (5002); once given, the row offers to add more, above the two photos (no SVG here).
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        picker.onRequestPermissionsResult(5002, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { activity.list.adapter?.itemCount == 3 }
        assertEquals("Dorderio Logos needs access to your gallery for you to use your images", activity.list.row(0).findViewById<TextView>(R.id.tvTitle).text)

        // The search is kept for the screen; one with no match says so.
        Event("cmdNewSearchString", "beach", 1).send()
        waitFor { activity.list.adapter?.itemCount == 2 }
        Event("cmdNewSearchString", "mountain", 1).send()
        waitFor { activity.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals("No results", activity.findViewById<TextView>(R.id.tvEmpty).text)
        assertEquals("mountain", open(Screen.DEVICE_PHOTO_PICKER).let { (it.supportFragmentManager.fragments.single() as DevicePhotoPicker).searchText })
        Event("cmdNewSearchString", "", 1).send()
        waitFor { activity.list.adapter?.itemCount == 3 }

        // The first tap reads the EXIF: the photo is picked a quarter turned, at its upright size.
        activity.list.row(1).performClick()
        waitFor { activity.isFinishing }
        afterPick()
        val media = events.got.single { it.command == "cmdMediaSelected" }.media!!
        assertEquals(listOf(90, 300f, 400f, true), listOf(media.orientation, media.size.width, media.size.height, media.checkedExif))
    }

    @Test
    fun deviceAudioPlaysOneFileAtATimeStopsOnPauseAndTellsOfAnUnreadableFile() {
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
        assertEquals(View.VISIBLE, controller.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.text == "Unable to open the file" }?.visibility)
        button(0).performClick()
        waitFor { button(0).text == "Stop" }
        controller.pause()
        waitFor { button(0).text == "Play" }
    }

    @Test
    fun mlsPhotosShowTheListingAboveItsPhotosAndPickOne() {
        val listing = MlsResult("12 Elm Street", "Three beds", listOf(MlsResult.MlsImage("t1", "https://mls.example/1.jpg"), MlsResult.MlsImage("t2", "https://mls.example/2.jpg")))
        val activity = open(Screen.MLS_PHOTO_PICKER, "item" to listing.toJson())
        waitFor { activity.list.adapter?.itemCount == 3 }
        assertEquals("12 Elm Street", activity.list.row(0).findViewById<TextView>(R.id.tvTitle).text)
        activity.list.row(2).performClick()
        afterPick()
        assertEquals("https://mls.example/2.jpg", events.got.single().media!!.url)
        assertEquals(true, activity.isFinishing)

        // Photos without a listing: no header, and nothing to select.
        val bare = open(Screen.MLS_PHOTO_PICKER, "argMlsImages" to listing.images.take(1).toJson())
        waitFor { bare.list.adapter?.itemCount == 1 }
        assertNull(bare.list.row(0).findViewById<View>(R.id.bSelect))
    }

    @Test
    fun formatSelectionOpensAGroupAndSendsAFormatOrACustomSize() {
        val activity = open(Screen.FORMAT_SELECTION)
        assertEquals(listOf("Custom size", "Logos", "Print"), listOf(0, 2, 3).map { activity.list.title(it) })
        activity.list.row(3).performClick()
        assertEquals("A4", activity.list.title(5))
        activity.list.row(5).performClick()
        waitFor { events.got.isNotEmpty() }
        val a4 = events.got.removeAt(0).data as LayoutFormat
        assertEquals(listOf<Any>("a4", 210.0, 297.0, "mm", true), listOf(a4.key, a4.width, a4.height, a4.unit, a4.sizeOnly))

        // A custom size: a width of 0 is refused, then 300 × 200 in the second unit is sent.
        val custom = activity.list.row(1)
        custom.findViewById<EditText>(R.id.etWidth).setText("0")
        custom.findViewById<EditText>(R.id.etHeight).setText("200")
        custom.findViewById<View>(R.id.bCreate).performClick()
        assertEquals("Enter a number over 0", custom.findViewById<EditText>(R.id.etWidth).error.toString())
        custom.findViewById<EditText>(R.id.etWidth).setText("300")
        custom.findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.rgUnit).run { check(getChildAt(1).id) }
        custom.findViewById<View>(R.id.bCreate).performClick()
        waitFor { events.got.isNotEmpty() }
        val made = events.got.single().data as LayoutFormat
        assertEquals(listOf<Any>(300.0, 200.0, "mm"), listOf(made.width, made.height, made.unit))
    }

    companion object {
        lateinit var photo: File
    }
}
