/*
 * Drives EditorActivity under Robolectric by feeding it the JSON messages the web editor page
 * would send through its "Android" JavaScript interface, then checks the scripts the activity
 * evaluates back on the WebView. Every test starts with launch(), which builds the activity and
 * confirms the editor page URL was loaded. message() and translate() then run the main looper, so
 * the listeners and view updates have happened before any assertion. The tests cover listener
 * dispatch, the AppBridge script helpers and their result callbacks, AI translate and AI write,
 * and the slider-and-field value picker with its pull-out-picker events.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.activity.main.AiWriteState
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.activity.main.designCreateWithParams
import com.dorderio.app.activity.main.editorCall
import com.dorderio.app.activity.main.editorGetAndDo
import com.dorderio.app.activity.main.getRestrictions
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.editor.initValuePicker
import com.dorderio.app.utilities.editor.nextEditorTip
import com.dorderio.logos.R
import de.greenrobot.event.EventBus
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class EditorTest : AppTest() {
    /**
     * Set by launch(), and every helper below reads it, so launch() has to run first in each test.
     */
    private lateinit var editor: EditorActivity

    private fun launch(): EditorActivity {
        val app = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so the WebView has been
        // given its URL by the time lastLoadedUrl is read.
        editor = Robolectric.buildActivity(EditorActivity::class.java, Intent(app, EditorActivity::class.java)).setup().get()
        assertEquals("http://localhost:8765/editor/", shadowOf(editor.webView).lastLoadedUrl)
        return editor
    }

    /**
     * A message of the web editor's page, through the JavaScript interface it calls.
     */
    private fun message(json: String) {
        (shadowOf(editor.webView).getJavascriptInterface("Android") as EditorActivity).postMessage(json)
        // Idling the main looper runs what postMessage posted, so the listeners have been called
        // by the time this returns.
        idle()
    }

    /**
     * Runs only the tasks that are due now; delayed tasks need idleFor, as the slider test does.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Holds only the most recent script, so each assertion has to follow the call it checks before
     * any other script is evaluated.
     */
    private fun lastScript() = shadowOf(editor.webView).lastEvaluatedJavascript

    /**
     * The texts as the text item views show them, as opposed to editorElements, which holds the
     * element data.
     */
    private fun texts() = editor.textItems.map { it.view.text.toString() }

    private fun translate(input: String) {
        // A translation starts from the DONE editor action on the field; setText alone starts
        // nothing.
        editor.findViewById<EditText>(R.id.etTranslate).apply { setText(input) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun editorMessagesReachTheirListeners() {
        val events = launch().editorEvents
        val once = mutableListOf<String>()
        val all = mutableListOf<String?>()
        val parts = mutableListOf<String>()
        // The once listener gets the params object of the first "x" message and is then dropped,
        // so the array message never reaches it.
        events.addOnceListener("x") { jo, _, _ -> once += jo.toString() }
        // The lambda's second and third arguments are the params as an array and as a string;
        // object params fill neither, which is why the first entry recorded is null.
        events.addListener("x") { _, ja, jp -> all += jp ?: ja?.toString() }
        // Registered for "text", yet it receives "get_text", so a part listener matches on a part
        // of the command name rather than the whole.
        events.addPartListener("text") { cmd, _, _, _, _ -> parts += cmd }
        message("""{"cmd":"x","params":{"a":1}}""")
        message("""{"cmd":"x","params":[2]}""")
        message("""{"cmd":"get_text","params":"b"}""")
        // With null in place of a listener, every listener of "x" is removed, so the "c" message
        // adds nothing to any list.
        events.removeListener("x", null)
        message("""{"cmd":"x","params":"c"}""")
        assertEquals(listOf("""{"a":1}"""), once)
        assertEquals(listOf(null, "[2]"), all)
        assertEquals(listOf("get_text"), parts)
    }

    @Test
    fun bridgeRunsTheEditorScriptsAndHandsBackResults() {
        val web = launch().webView
        // The command name is put into the AppBridge.editor.call script single-quoted.
        web.editorCall("undo")
        assertEquals("AppBridge.editor.call('undo')", lastScript())
        // The params string goes into the script as it stands, as a JavaScript object literal.
        web.designCreateWithParams("text", """{"size":12}""")
        assertEquals("""AppBridge.design.create('text', {"size":12})""", lastScript())
        var restrictions: JSONObject? = null
        web.getRestrictions { restrictions = it }
        assertEquals("AppBridge.permissions.getDefaults()", lastScript())
        // The callback is invoked by hand with the JSON the page would return, and getRestrictions
        // parses it into the JSONObject it hands on.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("""{"text":false}""")
        val results = mutableListOf<String>()
        val errors = mutableListOf<String?>()
        web.editorGetAndDo("zoom", { errors += it.message }) { results += it }
        assertEquals("AppBridge.editor.get('zoom')", lastScript())
        // Each value goes to the callback of the last evaluated script, which is the zoom get:
        // "1.5" reaches the result lambda, while the JavaScript strings "null" and "undefined"
        // each go to the error lambda as "No result from the editor".
        listOf("1.5", "null", "undefined").forEach(shadowOf(web).lastEvaluatedJavascriptCallback::onReceiveValue)
        assertEquals(false, restrictions!!.getBoolean("text"))
        assertEquals(listOf("1.5"), results)
        assertEquals(listOf("No result from the editor", "No result from the editor"), errors)
    }

    @Test
    @Config(qualifiers = "fr")
    fun translateInputIsTranslatedIntoEachElement() {
        // The signed-in pro user lets the translation request through, unlike the refused request
        // in the AI write test. The French locale set on the test decides the language of the
        // result.
        signIn(user("u1", "pro_monthly"))
        launch()
        message("""{"cmd":"elements","params":[{"id":"1","text":"Hello"},{"id":"2","text":"Bye"}]}""")
        // Where the web editor does not offer AI translate, nothing is translated.
        translate("Friday")
        assertEquals(listOf("Hello", "Bye"), editor.editorElements.map { it.text })
        // Translation starts only once available_actions has listed AiTranslate.
        message("""{"cmd":"available_actions","params":["AiTranslate"]}""")
        // Input made only of spaces counts as empty and is refused with a toast.
        translate("  ")
        assertEquals("Must not be empty", ShadowToast.getTextOfLatestToast())
        translate("Monday in March")
        // The translation finishes asynchronously, so the test polls until every element holds the
        // result.
        waitFor { editor.editorElements.all { it.text == "lundi in mars" } }
        assertEquals(listOf("lundi in mars", "lundi in mars"), texts())
        // The elements may be updated in either order, so the pattern accepts id 1 or 2 in the
        // last set_text script.
        assertTrue(lastScript(), lastScript().matches(Regex("""AppBridge\.editor\.call\('set_text', \{"id":[12],"text":"lundi in mars"\}\)""")))
    }

    @Test
    fun aiWriteEventsUpdateTextsSelectionAndReportFailures() {
        launch()
        message("""{"cmd":"elements","params":[{"id":"3","text":"A"},{"id":"4","text":"B"}]}""")
        // Tapping two items selects both, and the select script lists their ids as numbers in the
        // order they were tapped.
        editor.textItems[0].view.performClick()
        editor.textItems[1].view.performClick()
        idle()
        assertEquals("AppBridge.editor.call('select', [3,4])", lastScript())
        // A second tap on a selected item deselects it, leaving only id 4 in both the set and the
        // script.
        editor.textItems[0].view.performClick()
        idle()
        assertEquals(setOf(4), editor.selectedElementIds)
        assertEquals("AppBridge.editor.call('select', [4])", lastScript())
        // The typed text does not show in the result: the ElementTextChanged event sets element 4
        // to "New", and element 3 keeps "A".
        editor.updateInputText("Typed")
        editor.aiWriteEvents.tryEmit(AiWriteState.Event.ElementTextChanged(4, "New"))
        idle()
        assertEquals(listOf("A", "New"), texts())
        // Not signed in: the API refuses the translation (401), and the support message shows.
        message("""{"cmd":"available_actions","params":["AiTranslate"]}""")
        translate("Hello")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Please try again later") == true }
        // Emits a failure with the given status and returns the latest toast; status 0 and status
        // 422 give different messages, while 402 opens an email report instead of a toast.
        fun fail(status: Int): String? {
            editor.aiWriteEvents.tryEmit(AiWriteState.Event.AiWriteFailed(status, ElementActionType.AiWrite))
            idle()
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("Please check your connection", fail(0))
        assertEquals("We could not process your request at this time", fail(422))
        fail(402)
        val report = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, report.action)
        // The report's subject carries the display name of the action type given in the failure.
        assertEquals("AI write from Ai write", report.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    /**
     * Records the flag of each cmdBlockPullOutPicker event posted on EventBus, which finds
     * onEventMainThread by its name, so the method must keep that name.
     */
    class PullOutPickerBlocks {
        val flags = mutableListOf<Boolean>()

        fun onEventMainThread(event: Event) {
            if (event.command == "cmdBlockPullOutPicker") flags += event.flag
        }
    }

    @Test
    fun sliderKeepsInStepWithItsField() {
        launch()
        // Registered before the drag, so both the block when the touch starts and the release when
        // it ends are recorded.
        val blocks = PullOutPickerBlocks().also { EventBus.getDefault().register(it) }
        val bar = SeekBar(editor)
        val field = EditText(editor)
        val got = mutableListOf<Pair<Int, Boolean>>()
        // The bar runs from 0 to max minus min, so min -10 and max 200 give a bar max of 210, and
        // a value v sits at progress v + 10 (0 at 10).
        bar.initValuePicker(field, min = -10, max = 200, current = 0, insidePullOutPicker = true) { value, done -> got += value to done }
        assertEquals(210, bar.max)
        assertEquals(10, bar.progress)
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        // Progress 60 maps to the value 50, reported as not done during the drag and again on
        // stop; the done report comes after a delay.
        bar.progress = 60
        drag.onStopTrackingTouch(bar)
        assertEquals(listOf(50 to false, 50 to false), got)
        // The done callback is posted with a delay, which moving the looper 100 ms forward lets
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(50 to true, got.last())
        // true comes when the touch starts, blocking the pull-out picker, and false when it ends,
        // releasing it.
        assertEquals(listOf(true, false), blocks.flags)
        // A typed value over max is clamped: 300 becomes 200 in the field, the bar goes to
        // progress 210, and the callback gets 200 as done.
        field.setText("300")
        assertEquals("200", field.text.toString())
        assertEquals(210 to (200 to true), bar.progress to got.last())
        EventBus.getDefault().unregister(blocks)
        // Each call to nextEditorTip returns the next tip, so two calls give two different tips in
        // order.
        assertEquals(listOf("Tap an element to select it, then drag it to move it", "Pinch with two fingers to zoom in on your design"), listOf(nextEditorTip(), nextEditorTip()))
    }
}
