/*
 * Runs the video creator activity end to end for a signed-in user whose company carries video
 * scripts. It checks the settings the activity hands over, recording and export, camera flip,
 * downloading, saving and sharing, script picking and generation, and teleprompter settings.
 * @Before signs the user in, then each test calls launch, which grants or withholds camera and
 * microphone before building the activity. View lookups go to the navigation host's current top
 * fragment. Clicks idle the main looper, and await advances its clock for work posted with a
 * delay.
 */
package com.tormetor.videocreator

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.AppTest
import com.dorderio.app.VideoCreatorSettings
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.sharedPrefs
import com.dorderio.logos.R
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.PicassoProvider
import com.tormetor.videocreator.presentation.ui.VideoMainActivity
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.SettingsPresenter
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The video creator, started by its intent for Ann, a signed-in user of the company Acme, with the
 * remote config's scripts for inspiration.
 */
class VideoCreatorTest : AppTest() {
    /**
     * Read from RuntimeEnvironment on each access, so it is always the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signInAtAcme() {
        // Picasso starts from its content provider, which Robolectric does not start on its own.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dorderio.logos.com.squareup.picasso")
        // FileProvider keeps its folders per authority for the process, while each test has folders of its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Two company scripts whose names and texts contain %COMPANY% and %USER%. The expected
        // texts below have these replaced by the signed-in company and user names.
        val scripts = JSONArray().put(JSONObject().put("id", 1).put("name", "Welcome to %COMPANY%").put("script", "I am %USER% from %COMPANY%."))
            .put(JSONObject().put("id", 2).put("name", "Our offer").put("script", "%COMPANY% builds logos."))
        // The user's name and company set here are what replace the placeholders in every expected
        // text in these tests.
        signIn(user("u1", "free").put("name", "Ann").put("company", JSONObject().put("id", 7).put("name", "Acme").put("plan", "free").put("video_scripts", scripts)))
        (1..5).forEach { sharedPrefs().edit().putBoolean("prefsShowcaseVideoGuideIntro_$it", true).apply() }
    }

    private fun launch(permitted: Boolean = true): ActivityController<VideoMainActivity> {
        // Without this grant the activity lacks camera and microphone access; the first test
        // relies on that to reach the permission dialog.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val intent = Intent(app, VideoMainActivity::class.java)
        // Fails early if no activity resolves for this intent.
        assertNotNull(app.packageManager.resolveActivity(intent, 0))
        return Robolectric.buildActivity(VideoMainActivity::class.java, intent).setup()
    }

    /**
     * Scoped to the activity, so repeated calls return the same SharedSettingsViewModel instance.
     */
    private val VideoMainActivity.shared get() = ViewModelProvider(this)[SharedSettingsViewModel::class.java]

    /**
     * The screen on top: the open sheet, else the navigation graph's current screen.
     */
    private val VideoMainActivity.screen: Fragment
        get() = (supportFragmentManager.findFragmentById(R.id.navHostVideo) as NavHostFragment).childFragmentManager.fragments.last()

    private fun VideoMainActivity.view(id: Int): View = screen.requireView().findViewById(id)
    private fun VideoMainActivity.text(id: Int) = (view(id) as TextView).text.toString()
    private fun VideoMainActivity.click(id: Int) = view(id).performClick().also { idle() }
    private fun VideoMainActivity.clickRow(text: String) {
        val list = view(R.id.recyclerView) as RecyclerView
        // Measured and laid out by hand at 1000 by 2000 pixels so the RecyclerView creates its
        // rows before they are searched.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        (0 until list.childCount).map { list.getChildAt(it) }.first { row -> row.findText(text) }.performClick()
        idle()
    }

    private fun View.findText(text: String): Boolean =
        (this is TextView && this.text.toString() == text) || (this is android.view.ViewGroup && (0 until childCount).any { getChildAt(it).findText(text) })

    /**
     * Runs only work that is due now; delayed posts need await.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its clock going on, until the condition holds.
     */
    private fun await(condition: () -> Boolean) {
        // 300 rounds of 50 ms of looper time allow up to 15 s of simulated time. A 10 ms real
        // sleep between rounds lets other threads make progress.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out")
    }

    private fun VideoMainActivity.record(): File {
        // The first press starts recording; the face-switch button hides while recording.
        click(R.id.bRecord)
        await { view(R.id.bChangeFace).visibility == View.GONE }
        // The second press stops recording; the actions bar appears once the video is ready.
        click(R.id.bRecord)
        await { view(R.id.llActionsBar).visibility == View.VISIBLE }
        // The !! fails the test if no current video path was set.
        return File(mainViewModel.getCurrentVideoPath()!!)
    }

    @Test
    fun startsForTheCompanyAndGivesTheSettingsBack() {
        // Launched without permissions so the record press below brings up the permission dialog.
        val controller = launch(permitted = false)
        val activity = controller.get()
        // While the activity lives, ProManager.settings is a SettingsPresenter; after destroy it
        // is VideoCreatorSettings again, as the last line checks.
        assertTrue(ProManager.settings is SettingsPresenter)
        // The shared view model starts with the company and user names from sign-in.
        assertEquals(listOf("Acme", "Ann", "Fluer"), activity.shared.run { listOf(companyName, userName, productName) })
        assertEquals(listOf("Welcome to %COMPANY%", "Our offer"), activity.shared.uiState.value.companyScripts.map { it.name })
        // The categories start with an All topics entry.
        assertEquals(listOf("All topics", "Introductions", "Sales"), activity.shared.uiState.value.categories)
        assertEquals(activity.getString(R.string.pick_a_script_or_create_your_own_etc), activity.text(R.id.tvTeleprompt))
        // Without the camera and the microphone a press asks for them
        activity.click(R.id.bRecord)
        assertEquals(activity.getString(R.string.oops_it_seems_we_cant_access_your_camera_and_microphone_etc),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // Taking the activity through pause, stop and destroy is what hands the settings back.
        controller.pause().stop().destroy()
        assertSame(VideoCreatorSettings, ProManager.settings)
    }

    @Test
    fun recordsWithTheTeleprompterAndExports() {
        val activity = launch().get()
        // Selecting the first company script fills the teleprompter with its text, with the
        // placeholders replaced by the user and company names.
        activity.shared.updateSelection(activity.shared.uiState.value.companyScripts[0])
        idle()
        assertEquals("I am Ann from Acme.", activity.text(R.id.tvTeleprompt))
        activity.click(R.id.bRecord)
        await { activity.view(R.id.bChangeFace).visibility == View.GONE }
        // The teleprompter overlay is visible while recording.
        assertEquals(View.VISIBLE, activity.view(R.id.vTeleprompt).visibility)
        // The raw recording in the cache dir, named by createTempVideoName; the export must match
        // its content.
        val raw = File(app.cacheDir, activity.mainViewModel.createTempVideoName())
        activity.click(R.id.bRecord)
        assertEquals("Preparing video", ShadowToast.getTextOfLatestToast())
        await { activity.view(R.id.llActionsBar).visibility == View.VISIBLE }
        val exported = File(activity.mainViewModel.getCurrentVideoPath()!!)
        // Exports go to a Movies subfolder named after the company with a _Videos suffix, under
        // the external files dir.
        assertEquals(File(app.getExternalFilesDir(null), "${Environment.DIRECTORY_MOVIES}/Acme_Videos"), exported.parentFile)
        // Equal content shows that the export is a copy of the raw recording.
        assertEquals(raw.readText(), exported.readText())
        assertEquals(View.VISIBLE, activity.view(R.id.flPreview).visibility)
    }

    @Test
    fun flipsDownloadsSavesSharesAndLeaves() {
        val activity = launch().get()
        // The camera provider instance lets the test read which lens is bound.
        val camera = ProcessCameraProvider.getInstance(app).get()
        activity.click(R.id.bChangeFace)
        // Waits until the bound camera selector reports lens facing 1 after the flip.
        await { camera.cameraSelector?.lensFacing == 1 }
        assertEquals(1, sharedPrefs().getInt("prefsKeyCameraLensFacing", 0))
        // Named before recording starts; the download below must delete this raw file.
        val raw = File(app.cacheDir, activity.mainViewModel.createTempVideoName())
        val exported = activity.record()

        activity.click(R.id.llDownload)
        await { ShadowToast.getTextOfLatestToast() == "Video saved" }
        // Download removes the raw copy from the cache dir.
        assertFalse(raw.exists())
        activity.click(R.id.llSave)
        await { activity.text(R.id.tvSave) == "Video saved" }
        // Save stores the exported file's path in user prefs.
        assertEquals(exported.path, userPrefs.getString("video_project_path", null))

        // Registers one activity for video/mp4 sends so sharing has a target. The started chooser
        // carries the send intent in EXTRA_INTENT.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("video/mp4"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.share"; name = "Share" } })
        activity.click(R.id.llShare)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stream is a FileProvider content URI whose external_files path maps to the export's
        // folder under the external files dir.
        assertEquals("content://com.dorderio.logos.files/external_files/Movies/Acme_Videos/${exported.name}", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        // A video whose file is gone is not shared: the error shows
        exported.delete()
        activity.click(R.id.llShare)
        await { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.we_re_sorry_something_didnt_work_as_expected_etc) }

        // Back from the preview returns to the camera: the actions bar hides and the camera view
        // shows again.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.GONE, activity.view(R.id.llActionsBar).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.vCamera).visibility)
    }

    @Test
    fun picksPreviewsAndCreatesScripts() {
        val activity = launch().get()
        // Opens the script sheet, whose three sections are listed next.
        activity.click(R.id.bScript)
        assertEquals(listOf("Suggested by Acme", "For inspiration", "Create new"),
            (activity.view(R.id.recyclerView) as RecyclerView).let { list -> list.measure(0, 0); list.layout(0, 0, 1000, 2000); (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.tvTitle)).text.toString() } })
        activity.clickRow("Suggested by Acme")
        activity.clickRow("Welcome to Acme")
        // A company script cannot be edited, so its edit button is gone.
        assertEquals(View.GONE, activity.view(R.id.bEdit).visibility)
        activity.click(R.id.bUse)
        assertEquals("Your script is now displayed on the screen", ShadowToast.getTextOfLatestToast())
        assertEquals("I am Ann from Acme.", activity.text(R.id.tvTeleprompt))

        activity.click(R.id.bScript)
        activity.clickRow("Create new")
        // Using a new script with no name is refused with a name error.
        activity.click(R.id.bUse)
        // The error may be set on the layout or on the field, so either one is read.
        assertEquals("Please enter a script name", ((activity.view(R.id.tilName) as TextInputLayout).error ?: (activity.view(R.id.etName) as EditText).error).toString())
        (activity.view(R.id.etName) as EditText).setText("Hello")
        (activity.view(R.id.etScript) as EditText).setText("Hello from %COMPANY%")
        activity.click(R.id.bUse)
        assertEquals("Hello from Acme", activity.text(R.id.tvTeleprompt))
        // The user script is stored with its placeholder, not with the replaced text.
        assertTrue(sharedPrefs().getString("prefsKeyUserScripts", "")!!.contains("Hello from %COMPANY%"))

        activity.click(R.id.bScript)
        activity.clickRow("Create new")
        // Switches the new script to AI generation.
        activity.view(R.id.sTryAi).performClick()
        (activity.view(R.id.etPrompt) as EditText).setText("our new logo maker")
        activity.click(R.id.bGenerate)
        // Generation completes asynchronously; the result text starts with the user's name.
        await { (activity.view(R.id.etResult) as EditText).text.startsWith("Hi, I'm Ann.") }
        assertEquals("Hi, I'm Ann. Today I want to talk about our new logo maker. Thanks for watching!", (activity.view(R.id.etResult) as EditText).text.toString())

        // Signed out, the generation fails: its error shows in place of the script and is not kept as the script
        sharedPrefs().edit().putString("prefsKeyJwtToken", "gone").apply()
        activity.click(R.id.bGenerate)
        await { (activity.view(R.id.etResult) as EditText).text.toString() == "Not signed in" }
        // The failure leaves the generated text empty in the AI state.
        assertEquals("", activity.shared.aiState.value.generatedText)
    }

    @Test
    fun keepsTeleprompterSettingsAndChecksThePlan() {
        val activity = launch().get()
        activity.click(R.id.bSettings)
        val settings = activity.screen
        // Counts the active child jobs of the settings screen's view lifecycle scope; this is used
        // to see that no preview scroll keeps running.
        fun running() = settings.viewLifecycleOwner.lifecycleScope.coroutineContext[Job]!!.children.count { it.isActive }
        // The baseline count, taken before any slider change.
        val idleJobs = running()
        // Two speeds at once scroll one preview, which a new text size stops
        (activity.view(R.id.slSpeed) as Slider).value = 60f
        (activity.view(R.id.slSpeed) as Slider).value = 70f
        (activity.view(R.id.slTextSize) as Slider).value = 30f
        await { activity.shared.uiState.value.textSize == 30 }
        // An extra 100 ms lets a stopped scroll finish cancelling before the jobs are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(idleJobs, running())
        // The last speed set, 70, is the one stored.
        assertEquals(70L, sharedPrefs().getLong("prefsKeyTeleprompterTextSpeed", 0))
        val logo = activity.view(R.id.sLogo) as Spinner
        // On the free plan, choosing position 1 opens the upgrade activity and resets the
        // selection to 0.
        logo.setSelection(1)
        await { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(UpgradeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(0, logo.selectedItemPosition)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back on the camera screen, the teleprompter text is 30 sp: 30 times scaledDensity in
        // pixels, within 0.1.
        assertEquals(30 * activity.resources.displayMetrics.scaledDensity, (activity.view(R.id.tvTeleprompt) as TextView).textSize, 0.1f)
    }
}
