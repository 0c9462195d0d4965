/*
 * Tests several small widgets hosted in one lazily built ContainerActivity. These are the file
 * list that opens a tapped file, the template options sheet, the desktop-features screen and the
 * card-entry fields. The template sheet's rows depend on the signed-in company's permissions. Its
 * commands are checked by registering a recorder on the default EventBus and unregistering it
 * afterwards.
 */
package com.dorderio.app

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.model.Event
import com.dorderio.app.widget.CardNumberEditText
import com.dorderio.app.widget.CvcEditText
import com.dorderio.app.widget.ExpiryDateEditText
import com.dorderio.app.widget.FileOpener
import com.dorderio.app.widget.PostalCodeEditText
import com.dorderio.app.widget.TemplateOptions
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.withArgs
import com.dorderio.logos.R
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.textfield.TextInputLayout
import de.greenrobot.event.EventBus
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CreateWidgetsTest : AppTest() {
    /**
     * The activity is built on first use, so a test that signs in first gets an activity built for
     * that user.
     */
    private val activity by lazy { Robolectric.buildActivity(ContainerActivity::class.java).setup().get() }

    /**
     * The company's subdomain feeds the workspace address that the desktop-features screen shows
     * and copies.
     */
    private fun company(vararg permissions: String) = JSONObject().put("id", 1).put("name", "Acme").put("plan", "business")
        .put("subdomain", "acme").put("permissions", JSONArray(permissions.toList()))

    /**
     * Only bound children are read, so rows outside the visible list are not included.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * EventBus delivers each posted Event to onEventMainThread on the main thread, matching the
     * method by name and parameter type.
     */
    class Commands {
        val got = mutableListOf<Pair<String, Boolean>>()

        fun onEventMainThread(event: Event) {
            // Only commands whose names contain "Template" are kept, each paired with the event's
            // flag, in the order received.
            if ("Template" in event.command) got += event.command to event.flag
        }
    }

    @Test
    fun fileOpenerListsTheNamesAndOpensTheTappedFile() {
        // The files are real, under filesDir, with their parent directories created, so the opener
        // can point at them.
        val files = listOf("a/b/r.pdf", "c/notes.txt").map { File(activity.filesDir, it).apply { parentFile!!.mkdirs(); writeText("x") } }
        // Registering the pdf extension with the shadow MimeTypeMap lets the opener look up a type
        // for the file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // The opener takes the paths as a JSON array string and shows only each file's name.
        val opener = FileOpener().withArgs("item" to JSONArray(files.map { it.path }).toString(), "title" to "Downloads")
        opener.show(activity.supportFragmentManager, "files")
        waitFor { opener.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount == 2 }
        val rows = opener.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("r.pdf", "notes.txt"), rows.texts(android.R.id.text1))
        assertEquals("openDownloadedFile.button.r.pdf", rows.getChildAt(0).contentDescription)

        rows.getChildAt(0).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The file is shared through a content URI whose authority is the package name plus
        // ".files". Its path maps filesDir to "files", so a/b/r.pdf becomes files/a/b/r.pdf.
        assertEquals("content://com.dorderio.logos.files/files/a/b/r.pdf", view.data.toString())
    }

    @Test
    fun templateOptionsShowTheAllowedRowsAndSendTheirCommands() {
        signIn(user("u1", "free").put("company", company("templates_automate", "templates_manage")))
        val commands = Commands().also { EventBus.getDefault().register(it) }
        fun open() = TemplateOptions().withArgs("argAutomatedTemplate" to true, "argCampaignId" to "c1").also {
            it.show(activity.supportFragmentManager, "template")
            // The sheet is awaited until its list has bound at least one row.
            waitFor { (it.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0) > 0 }
        }
        fun TemplateOptions.rows() = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        var sheet = open()
        // With both company permissions, all four rows are offered, and the first is marked new.
        assertEquals(listOf("Automate this template", "Edit the template", "View the template", "Manage templates"), sheet.rows().texts(R.id.tvTitle))
        assertEquals("New", sheet.rows().getChildAt(0).findViewById<TextView>(R.id.tvBadge).text.toString())
        sheet.rows().getChildAt(0).performClick()
        // Each tap dismisses the sheet, which is awaited before another sheet is shown under the
        // same tag.
        waitFor { activity.supportFragmentManager.findFragmentByTag("template") == null }
        sheet = open()
        sheet.rows().getChildAt(1).performClick()
        // The automate row sent its command with flag false, and the edit row sent its command
        // with flag true.
        assertEquals(listOf("cmdShowTemplateAutomationIntro" to false, "cmdOpenTemplateEdit" to true), commands.got)
        waitFor { activity.supportFragmentManager.findFragmentByTag("template") == null }
        // The fourth row, manage, starts the desktop-features screen instead of sending a command,
        // with its reason in argReason.
        open().rows().getChildAt(3).performClick()
        val manage = shadowOf(activity).nextStartedActivity
        assertEquals(DesktopFeaturesActivity::class.java.name, manage.component!!.className)
        assertEquals("Manage template", manage.getStringExtra("argReason"))
        // The default EventBus is process-wide, so the recorder is removed before the test goes
        // on.
        EventBus.getDefault().unregister(commands)

        // Without the company's permissions only editing and viewing are offered.
        waitFor { activity.supportFragmentManager.findFragmentByTag("template") == null }
        signIn(user("u2", "free").put("company", company()))
        // A company with no permissions leaves only editing and viewing.
        assertEquals(listOf("Edit the template", "View the template"), open().rows().texts(R.id.tvTitle))
    }

    @Test
    fun desktopFeaturesCopyTheWorkspaceAddress() {
        signIn(user("u1", "free").put("company", company("seats_manage")))
        val screen = Robolectric.buildActivity(DesktopFeaturesActivity::class.java, Intent().putExtra("argReason", "Manage template")).setup().get()
        val domain = screen.findViewById<TextView>(R.id.bDomain)
        // The domain shown is the company's subdomain followed by the workspace host.
        assertEquals("acme.dorderio.example", domain.text.toString())
        // The seat-management section shows because the company grants seats_manage.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.llManageSeats).visibility)
        domain.performClick()
        assertEquals("https://acme.dorderio.example", screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Link copied to clipboard", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.bGotIt).performClick()
        assertTrue(screen.isFinishing)

        signIn(user("u2", "free").put("company", company()))
        val member = Robolectric.buildActivity(DesktopFeaturesActivity::class.java).setup().get()
        // Without seats_manage the section is hidden, and the screen opens without an argReason
        // too.
        assertEquals(View.GONE, member.findViewById<View>(R.id.llManageSeats).visibility)
        assertFalse(member.isFinishing)
    }

    @Test
    fun cardFieldsTakeTheLayoutsRoundedBackground() {
        for (field in listOf(CardNumberEditText(activity), CvcEditText(activity), ExpiryDateEditText(activity), PostalCodeEditText(activity))) {
            // Each field is added to a TextInputLayout before its background is set.
            TextInputLayout(activity).addView(field)
            field.background = ColorDrawable(Color.RED)
            // Inside the layout, a plain colour background is replaced by a rounded
            // MaterialShapeDrawable filled with the same colour.
            assertEquals(Color.RED, (field.background as MaterialShapeDrawable).fillColor!!.defaultColor)
        }
        val alone = CvcEditText(activity).apply { background = ColorDrawable(Color.RED) }
        // A field outside any TextInputLayout keeps the drawable exactly as set.
        assertTrue(alone.background is ColorDrawable)
    }
}
