/*
 * Calls app utility functions directly rather than through screens: marking notifications read,
 * turning scheduled-post rows into grouped and sorted posts, and opening the design editor from an
 * image or reporting that result. Like the referral test, it registers on the default EventBus and
 * collects each Event command in sent, so it can wait for a broadcast.
 */
package com.dorderio.app

import com.dorderio.app.model.Event
import com.dorderio.app.model.InAppNotification
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.FetchScheduledPostsCallback
import com.dorderio.app.utilities.markInAppNotificationsAsReadLambda
import com.dorderio.app.utilities.openDesignEditorFromImage
import com.dorderio.app.utilities.showCreateDesignFromImageResult
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.gson
import kotlin.jvm.internal.Ref
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import de.greenrobot.event.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class UtilitiesTest : AppTest() {
    private val sent = mutableListOf<String>()

    @Suppress("unused")
    fun onEvent(event: Event) {
        sent += event.command
    }

    @Test
    fun viewedNotificationsAreReadOnlyOnceTheServerKnows() {
        EventBus.getDefault().register(this)
        val action = InAppNotification(JSONObject().put("type", "action"))
        val news = InAppNotification(JSONObject().put("type", "news"))
        // Set to 2 so the check can see whether the call lowers it.
        Dorderio.unreadNotificationCount = 2
        // Signed out: the server refuses, nothing is read.
        runBlocking { markInAppNotificationsAsReadLambda(2, listOf(action, news)) }
        assertFalse(action.isRead)
        assertEquals(2, Dorderio.unreadNotificationCount)
        signIn(user("n1", "free"))
        // Run on the IO dispatcher, not blocking; completion is seen through the
        // cmdNewNotifications event.
        CoroutineScope(Dispatchers.IO).launch { markInAppNotificationsAsReadLambda(2, listOf(action, news)) }
        waitFor { "cmdNewNotifications" in sent }
        assertTrue(action.isRead)
        // Only the "action" notification becomes read, yet the unread count still drops to 0.
        assertFalse(news.isRead)
        assertEquals(0, Dorderio.unreadNotificationCount)
        EventBus.getDefault().unregister(this)
    }

    @Test
    fun scheduledRowsMergeIntoSortedPosts() = runBlocking {
        // Account ids 7 and 8 match the social_network_id values used in the rows below.
        signIn(user("s1", "free").put("social_network_accounts", JSONArray()
            .put(JSONObject().put("type", "facebook").put("user_id", "7"))
            .put(JSONObject().put("type", "instagram").put("user_id", "8"))))
        fun row(id: String, design: Long, network: String, account: String, time: String) = JSONObject().put("id", id).put("design_id", design)
            .put("social_network_type", network).put("social_network_id", account).put("schedule_time", time).put("post_image", "img$design")
            .put("project_id", "p$design").put("additional_data", JSONObject().put("caption", "Hi"))
        // a and b share design 1 and its time, c is design 2 with an earlier future time, d is
        // design 3 in the past, and "broken" lacks every other field.
        val rows = JSONArray().put(row("a", 1, "facebook", "7", "2099-05-02T10:00:00")).put(row("b", 1, "instagram", "8", "2099-05-02T10:00:00"))
            .put(row("c", 2, "facebook", "7", "2099-04-01T10:00:00")).put(row("d", 3, "instagram", "8", "2001-01-01T10:00:00"))
            .put(JSONObject().put("id", "broken"))
        var all: Set<ScheduledPost>? = null
        var future: Set<ScheduledPost>? = null
        val context = RuntimeEnvironment.getApplication()
        // The boolean decides whether past posts are dropped: false keeps d, and true (next line)
        // leaves it out.
        FetchScheduledPostsCallback({ all = it }, context, false)(ApiResponse<JSONArray?>(rows, 200))
        FetchScheduledPostsCallback({ future = it }, context, true)(ApiResponse<JSONArray?>(rows, 200))
        // Sorted by schedule time, earliest first: d, then c, then a and b merged into one post
        // for design 1; the broken row is dropped.
        assertEquals(listOf(3L, 2L, 1L), all!!.map { it.designId })
        assertEquals(listOf(2L, 1L), future!!.map { it.designId })
        assertEquals(setOf(App.FACEBOOK, App.INSTAGRAM), future!!.last().accounts.map { it.type }.toSet())
        // The merged post keeps both accounts, each mapped to its own row id.
        assertEquals(setOf("a", "b"), future!!.last().idAndTimePerAccount.values.toSet())
    }

    @Test
    fun aDesignFromAnImageOpensTheEditor() {
        signIn(user("d1", "free"))
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // The sheet carries a 1080 by 1080 blank size as a JSON argument.
        activity.show(DialogScreen.REFERRAL, "argReason" to "Download PNG", "argPreviewBlankSize" to "{\"width\":1080.0,\"height\":1080.0}")
        waitFor { activity.supportFragmentManager.findFragmentByTag("REFERRAL")?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag("REFERRAL")!!
        val photo = Media("photo").apply { fileUrl = "https://images.example/cat.png" }
        // The Ref holds 640 by 480, but the editor receives width 1080, taken from the sheet's
        // argument.
        openDesignEditorFromImage(sheet, null, null, 4L, false, null, photo, Ref.ObjectRef<Size>().apply { element = Size(640f, 480f) })
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        assertEquals("https://images.example/cat.png", editor.getStringExtra("argPreviewUrl"))
        assertEquals(1080f, gson.fromJson(editor.getStringExtra("argPreviewBlankSize"), Size::class.java).width)
        assertEquals(4L, editor.getLongExtra("argFolderId", 0))
        // Opening the editor also dismisses the sheet.
        waitFor { activity.supportFragmentManager.findFragmentByTag("REFERRAL") == null }

        activity.show(DialogScreen.REFERRAL, "argReason" to "Download PNG")
        waitFor { activity.supportFragmentManager.findFragmentByTag("REFERRAL")?.view != null }
        val next = activity.supportFragmentManager.findFragmentByTag("REFERRAL")!!
        // A 200 response shows the "Finished" toast.
        showCreateDesignFromImageResult(ApiResponse(JSONObject(), 200), next, "From image")
        assertEquals("Finished", ShadowToast.getTextOfLatestToast())
        // A 500 response with a null body shows a dialog instead.
        showCreateDesignFromImageResult(ApiResponse(null, 500), next, "From image")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
