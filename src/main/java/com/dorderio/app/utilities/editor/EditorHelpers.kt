/*
 * Holds the editor's value limits and small helpers: a rotating tip, a photo-size JSON builder,
 * and three pickers that link a SeekBar to an optional text field. Each picker first clears the
 * bar's listener, then sets range, progress and starting text. Next it attaches a text watcher
 * that checks typed input and moves the bar, and last a seek listener that writes drag values into
 * the text and throttles calls to the caller's listener. Within each picker, a local dragging flag
 * keeps the text watcher quiet while the bar itself rewrites the text. The listener's done flag is
 * false for values in progress and true for settled ones; bindSlider forwards to initValuePicker.
 */
package com.dorderio.app.utilities.editor

import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.TimeFormat
import com.dorderio.app.model.formatTime
import com.dorderio.app.model.parseDate
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.TextInputs
import com.dorderio.app.utilities.isDorderio
import com.dorderio.app.utilities.isTablet
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.core.base.activity
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.formatDecimal
import com.dorderio.core.base.formatDouble
import com.dorderio.core.base.formatInt
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.put
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.addTextChangeWatcher
import com.dorderio.core.util.addTextWatcher
import com.dorderio.core.util.Logs
import com.dorderio.core.util.logException
import com.dorderio.core.util.parseDouble
import com.dorderio.core.util.parseInt
import com.dorderio.core.util.setOnDoneAction
import com.dorderio.core.util.textOf
import com.dorderio.logos.R
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Default rate for picker updates while dragging; 10 gives one update per 1_000 / 10 = 100 ms at
 * most.
 */
private const val DEFAULT_VALUE_UPDATE_FPS = 10

const val TEXT_SIZE_MIN = 1
const val PARAGRAPH_SPACING_MIN = -10
const val LINE_SPACING_MIN = -10
const val WORD_SPACING_MIN = 0
const val LETTER_SPACING_MIN = -5

const val INDENT_MIN = 0
const val STROKE_WIDTH_MIN = 0
const val ALIGNMENT_MARGIN_MIN = 0
const val OPACITY_MIN = 0

const val SPEED_MIN = 10
const val VOLUME_MIN = 0

const val DURATION_MIN = 0L
const val ANIMATION_DURATION_MIN = 1000L

const val TEXT_SIZE_MAX = 999
const val PARAGRAPH_SPACING_MAX = 200
const val LINE_SPACING_MAX = 300
const val WORD_SPACING_MAX = 300
const val LETTER_SPACING_MAX = 300

const val INDENT_MAX = 200
const val STROKE_WIDTH_MAX = 100
const val ALIGNMENT_MARGIN_MAX = 50
const val ANIMATION_DURATION_MAX = 30 * 1000L
/**
 * Works out to 86,399,999, one below 24 * 60 * 60 * 1000; the product fits in Int before the Long
 * subtraction.
 */
const val ANIMATION_DURATION_MANUAL_MAX = 24 * 60 * 60 * 1000 - 1L

val LOADING_URL_TAGS = arrayOf(
    "/assets/build/",
    "fonts.googleapis.com/",
    "/gtm.js?id=",
    "/all.js",
    "/analytics.js",
    "/doescoverpageexist",
    "/favicon",
    "/api/user/current",
    "/business/users/me",
    "/logos/editor_logo.png",
    "/logos/tormetor-logo.png",
    "/impression.php/",
    "/connect/xd_arbiter/",
    "/connect/ping?client_id=",
    "/library/fonts",
    "/api/page/by_pagenumber",
    "/api/management/formatgroups",
    "/r/collect",
    "/ads/ga-audiences",
    "/brand/companies",
    "/brand/designs"
)

const val INPUT_DELAY = 250L

/**
 * A getter, so the limit is worked out again on each read: 40 when isTablet is true, else 30.
 */
val EDITOR_LOADING_MAX
    get() = if (isTablet) 40 else 30

/**
 * Builds the list again on each call; the list order is the order nextEditorTip steps through,
 * with eight entries, two of them filled with the app name.
 */
private fun editorTips(): List<String> = listOf(
    getStringResource(if (isDorderio) R.string.editorTip1_dorderio else R.string.editorTip1),
    getStringResource(R.string.editorTip2),
    getFormattedString(R.string.editorTip3, AppInfo.appName(), getStringResource(R.string.www_app_com)),
    getStringResource(R.string.editorTip4),
    getFormattedString(R.string.editorTip5, AppInfo.appName()),
    getStringResource(R.string.editorTip6),
    getStringResource(R.string.editorTip7),
    getStringResource(R.string.editorTip9)
)

/**
 * Steps round-robin through the tips using an index kept in shared prefs. With no stored value the
 * default -1 gives index 0. A stored 7 gives 8, which equals the eight-entry size and wraps to 0.
 * Any stored value at or past the end also wraps to 0. The new index is saved before the tip is
 * returned, so the next call shows the following tip.
 */
fun nextEditorTip(): String {
    val tips = editorTips()
    var index = sharedPrefs().getInt("prefsKeyLastShownEditorTipIndex", -1) + 1

    if (index >= tips.size)
        index = 0

    sharedPrefs().put("prefsKeyLastShownEditorTipIndex", index)

    return tips[index]
}

/**
 * Flattens platformPhotoSizes into one object of src_* keys. "small" and "big" are read with
 * getJSONObject, which throws JSONException when they are missing. "mobile", "tab" and "web" are
 * added only when present. Missing url, width or height fields become empty strings through
 * optString. Widths and heights are stored as strings.
 */
fun Media.toPhotoSizes(): Pair<JSONArray, String> {
    val sizes = JSONObject(platformPhotoSizes)
    val newSizes = newJsonObject()

    newSizes.put("src", sizes.getJSONObject("small").optString("url"))
    newSizes.put("src_width", sizes.getJSONObject("small").optString("width"))
    newSizes.put("src_height", sizes.getJSONObject("small").optString("height"))

    if (sizes.has("mobile")) {
        newSizes.put("src_mobile", sizes.getJSONObject("mobile").optString("url"))
        newSizes.put("src_mobile_width", sizes.getJSONObject("mobile").optString("width"))
        newSizes.put("src_mobile_height", sizes.getJSONObject("mobile").optString("height"))
    }

    if (sizes.has("tab")) {
        newSizes.put("src_tab", sizes.getJSONObject("tab").optString("url"))
        newSizes.put("src_tab_width", sizes.getJSONObject("tab").optString("width"))
        newSizes.put("src_tab_height", sizes.getJSONObject("tab").optString("height"))
    }

    if (sizes.has("web")) {
        newSizes.put("src_web", sizes.getJSONObject("web").optString("url"))
        newSizes.put("src_web_width", sizes.getJSONObject("web").optString("width"))
        newSizes.put("src_web_height", sizes.getJSONObject("web").optString("height"))
    }

    newSizes.put("src_big", sizes.getJSONObject("big").optString("url"))
    newSizes.put("src_big_width", sizes.getJSONObject("big").optString("width"))
    newSizes.put("src_big_height", sizes.getJSONObject("big").optString("height"))

    // JSONObject.put returns the same object, so doc is newSizes itself with created and object_id
    // added.
    val doc = newSizes
        .put("created", epochDate)
        .put("object_id", mediaId)

    // The second value is "in" when type equals Media.typeInstagram and "fb" for any other type.
    return Pair(JSONArray().put(doc), if (type == Media.typeInstagram) "in" else "fb")
}

/**
 * Gives the field a Done key with no fullscreen editor. Pressing Done clears focus, and that focus
 * loss runs the listener below.
 */
private fun TextView.initTextFocus(insidePullOutPicker: Boolean, onFocusChange: ((hasFocus: Boolean) -> Unit)? = null) {
    imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE

    setOnDoneAction { clearFocus() }

    setOnFocusChangeListener { v, hasFocus ->
        val activity = v.context.activity
        // The keyboard is hidden only on focus loss, and only while the hosting activity is found
        // and not destroyed.
        if (activity != null && !activity.isDestroyed && !hasFocus)
            v.hideKeyboard()

        if (insidePullOutPicker)
            // Focus gained posts flag true and focus lost posts flag false, so the pull-out picker
            // is blocked only while the field is being edited.
            Event("cmdBlockPullOutPicker", flag = hasFocus).post()

        onFocusChange?.invoke(hasFocus)
    }
}

/**
 * Handles one-decimal values by working in tenths: bar progress is the value times 10 minus min
 * times 10. With min 1 and max 50, minScaled is 10 and scaledMax is 500, so the bar max becomes
 * 490. A value of 2.5 is 25 tenths and sits at progress 15. The returned watcher is null unless
 * tvValue is an EditText.
 */
fun SeekBar.initOneDecimalValuePicker(
    tvValue: TextView? = null,
    min: Int = 0,
    max: Int = this.max,
    manualInputMax: Int = max,
    current: Float? = null,
    insidePullOutPicker: Boolean = false,
    updateFps: Int = DEFAULT_VALUE_UPDATE_FPS,
    contentDescription: String? = null,
    listener: (value: Float, done: Boolean) -> Unit
): TextWatcher? {
    fun roundFloatScaled(value: Float): Int = (value * 10).roundToInt()
    fun roundDoubleScaled(value: Double): Int = (value * 10).roundToInt()
    fun unscaleTenths(value: Int): Double = value / 10.0

    val minScaled = min * 10
    // When min is above 0, typed values may go as low as 0.1, which is 1 tenth and below the bar's
    // range. Otherwise the typed floor equals min.
    val manualInputMinScaled = if (min > 0) roundFloatScaled(.1f) else minScaled
    val scaledMax = max * 10

    // Without current, the bar's existing progress is read as a whole value and scaled up by 10.
    val scaledStartPoint = current?.run(::roundFloatScaled) ?: progress * 10

    var dragging = false
    var ignoreProgressUpdate = false

    contentDescription?.let(this::setContentDescription)

    // The old listener is removed before max and progress change, so these setup steps don't
    // report values to it.
    setOnSeekBarChangeListener(null)
    this.max = scaledMax - minScaled

    // If formatDecimal leaves a trailing decimal separator, it is dropped, so a whole start value
    // shows without one.
    tvValue?.setText(unscaleTenths(scaledStartPoint).formatDecimal().removeSuffix(decimalFormatSymbols().decimalSeparator.toString()))
    // A start value below min is clamped to progress 0.
    progress = Math.max(0, scaledStartPoint - minScaled)

    var textWatcher: TextWatcher? = null

    if (tvValue is EditText) {
        tvValue.inputType = (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL).let { inputType ->
            if (min < 0) inputType or InputType.TYPE_NUMBER_FLAG_SIGNED else inputType
        }
        textWatcher = tvValue.addTextWatcher {
            var validatedText: String? = null

            // While dragging, the bar writes this text itself, so parsing it again is skipped to
            // avoid a feedback loop; the lambda then yields null.
            if (!dragging) {
                val value = if (min < 0) parseDouble(it, min, manualInputMax) else parseDouble(it, manualInputMax)

                // Typed text is reformatted with the formatter that matches it, decimal or not.
                // Only text that comes back unchanged is applied below, so input the formatter
                // would write differently is not sent.
                validatedText = if (it.contains(decimalFormatSymbols().decimalSeparator))
                    value?.formatDecimal()
                else
                    value?.formatDouble()

                val roundedScaledValue = value?.let(::roundDoubleScaled)

                // The progress check skips text whose value already matches the bar, such as text
                // the bar just wrote.
                if (roundedScaledValue != null && validatedText == it && progress != roundedScaledValue - minScaled) {
                    // Example with min 1: typed 0.5 is 5 tenths, which is at least 1, so the bar
                    // is clamped to 0 and 0.5 is reported. Typed 0.04 rounds to 0 tenths, so the
                    // bar goes to 0 and 0.1 is reported. With min at or below 0, a value under min
                    // is reported as min and the bar is left alone.
                    listener(if (roundedScaledValue.toFloat() >= manualInputMinScaled.toFloat()) {
                        // The flag stops the progress change that follows from being reported a
                        // second time as a settled programmatic update.
                        ignoreProgressUpdate = true
                        progress = Math.max(0, roundedScaledValue - minScaled)
                        ignoreProgressUpdate = false
                        value!!.toFloat()
                    } else {
                        if (manualInputMinScaled != minScaled) {
                            ignoreProgressUpdate = true
                            progress = 0
                            ignoreProgressUpdate = false
                        }
                        unscaleTenths(manualInputMinScaled).toFloat()
                    }, true)
                }
            }

            validatedText
        }

        tvValue.initTextFocus(insidePullOutPicker)
    }

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        // lastProgressChanged is the time of the newest bar change. lastUpdate is the time of the
        // last change passed to the listener.
        private var lastProgressChanged = 0L
        private var lastUpdate = 0L

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val time = System.currentTimeMillis()

            lastProgressChanged = time

            // Example: progress 15 with minScaled 10 gives 2.5. A user drag reports 3, because
            // roundToInt rounds halves up; a programmatic change keeps 2.5.
            val newValue = unscaleTenths(progress + minScaled)

            // Whole numbers while the user drags, exact values otherwise
            val finalValue: Number = if (fromUser || dragging) newValue.roundToInt() else newValue
            val floatValue = finalValue.toFloat()

            fun updateValue(done: Boolean) {
                Logs.i("Value picker update to $finalValue (${time - lastUpdate}ms since last update)")
                lastUpdate = time
                listener(floatValue, done)
            }

            // Programmatic changes report done = true right away, unless the text watcher set them
            // and has already reported them.
            if (!fromUser && !dragging) {
                if (!ignoreProgressUpdate)
                    updateValue(true)
            } else {
                // User changes end any typing and show the whole-number value in the field.
                tvValue?.clearFocus()
                tvValue?.setText(finalValue.toInt().formatInt())

                // Throttle updates while dragging to at most updateFps per second
                if (updateFps > 0 && time - lastUpdate < 1_000L / updateFps) {
                    // At 10 fps, a change 40 ms after the last update is tried again 100 ms later.
                    // It is sent only if no newer change came and dragging is still on, so the
                    // newest value of a burst gets through.
                    runDelayed(1_000L / updateFps) {
                        if (dragging && time == lastProgressChanged)
                            updateValue(false)
                    }
                } else {
                    updateValue(false)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            dragging = true

            tvValue?.hideKeyboard()

            if (insidePullOutPicker)
                Event("cmdBlockPullOutPicker", flag = true).post()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            dragging = false

            if (insidePullOutPicker)
                Event("cmdBlockPullOutPicker", flag = false).post()

            // The release value is rounded to a whole number, like drag values, and is sent once
            // with done = false.
            val finalValue = unscaleTenths(seekBar.progress + minScaled).roundToInt()
            val floatValue = finalValue.toFloat()

            Logs.i("Value picker update final to $finalValue")
            listener(floatValue, false)

            // After one throttle interval, or right away when updateFps is 0 or less, the field
            // gets the final text and the same value is sent again with done = true.
            runDelayed(if (updateFps > 0) 1_000L / updateFps else 0L) {
                tvValue?.setText(finalValue.formatInt())
                listener(floatValue, true)
            }
        }
    })

    return textWatcher
}

/**
 * Times are milliseconds from min. msPlacesAccuracy sets how many milliseconds one bar step spans.
 * With a divisor of 100, 12,345 ms would map to progress 123 and back to 12,300 ms. By default the
 * start time is parsed from the field's text. focused tracks the bar and field together, so
 * onFocusChange fires only when the combined state flips.
 */
fun SeekBar.initTimePicker(
    tvValue: TextView? = null,
    min: Long = 0,
    max: Long = this.max.toLong(),
    current: Long? = tvValue?.textOf()?.let(::parseDate)?.time,
    manualInputMin: Long = min,
    manualInputMax: Long = max,
    msPlacesAccuracy: MsPlacesAccuracy = MsPlacesAccuracy.MS,
    insidePullOutPicker: Boolean = false,
    contentDescription: String? = null,
    formatReferenceTime: (() -> Long)? = null,
    onFocusChange: ((hasFocus: Boolean) -> Unit)? = null,
    listener: (value: Long, done: Boolean) -> Unit
): TextWatcher? {
    fun timeToProgress(time: Long, accuracy: MsPlacesAccuracy): Int =
        if (accuracy == MsPlacesAccuracy.MS) time.toInt() else (time.toDouble() / accuracy.divisor).roundToInt()

    fun progressToTime(value: Int, accuracy: MsPlacesAccuracy): Long =
        if (accuracy == MsPlacesAccuracy.MS) value.toLong() else (accuracy.divisor * value).toLong()

    var dragging = false
    var focused = isFocused

    contentDescription?.let(this::setContentDescription)

    setOnSeekBarChangeListener(null)

    // When max is 0 or less, the bar keeps its current max.
    if (max > 0)
        this.max = timeToProgress(max - min, msPlacesAccuracy)

    // With no start time, both the text and the progress are left as they are.
    if (current != null) {
        tvValue?.setText(
            if (formatReferenceTime != null) formatTime(current, formatReferenceTime(), timeFormat = msPlacesAccuracy.timeFormat)
            else formatTime(current, timeFormat = msPlacesAccuracy.timeFormat)
        )
        progress = timeToProgress(current - min, msPlacesAccuracy)
    }

    var textWatcher: TextWatcher? = null

    if (tvValue is EditText) {
        tvValue.keyListener = TextInputs.keyListener(tvValue)
        // The watcher gets the old and new text. While not dragging, it returns the text to keep:
        // the old text, a clamped or reformatted time, or null.
        textWatcher = tvValue.addTextChangeWatcher { oldS, s ->
            var processedValue: String? = null

            if (!dragging) {
                val msTimestamp = parseDate(s)?.time
                var validatedText: String? = oldS

                // Keeps the old text when only separators were removed or the input can't be accepted
                run validation@{
                    // Example: old text "01:02.5" turning into "01025" matches the old text with
                    // ':', '.' and ',' stripped, so validatedText stays the old text.
                    if (s == oldS || s != oldS.replace(TimeFormat.separator.toString(), "").replace(".", "").replace(",", "")) {
                        // Above manualInputMax, two edits keep the old text: removing only the
                        // first colon, or removing the last colon when there are exactly two. Any
                        // other input over the limit is replaced by the formatted maximum.
                        if (manualInputMax > 0 && msTimestamp != null && msTimestamp > manualInputMax) {
                            if (s != oldS.replaceFirst(":", "")) {
                                if (oldS.count { it == ':' } == 2) {
                                    val lastColon = oldS.indexOfLast { it == ':' }
                                    if (s == oldS.removeRange(lastColon, lastColon + 1))
                                        return@validation
                                }

                                validatedText = if (formatReferenceTime != null)
                                    formatTime(manualInputMax, formatReferenceTime(), timeFormat = msPlacesAccuracy.timeFormat)
                                else
                                    formatTime(manualInputMax, timeFormat = msPlacesAccuracy.timeFormat)
                            }
                        } else {
                            // Within range, the typed time is rewritten in its formatted form.
                            // Text that doesn't parse gives null.
                            validatedText = msTimestamp?.let {
                                if (formatReferenceTime != null)
                                    formatTime(it, formatReferenceTime(), timeFormat = msPlacesAccuracy.timeFormat)
                                else
                                    formatTime(it, timeFormat = msPlacesAccuracy.timeFormat)
                            }
                        }
                    }
                }

                // The listener gets a value only when the typed text already equals its formatted
                // form. Times below manualInputMin are reported as manualInputMin, and the bar is
                // not moved.
                if (msTimestamp != null && validatedText != null && validatedText == s) {
                    listener(if (msTimestamp >= manualInputMin) {
                        // This programmatic progress change is not echoed, because
                        // onProgressChanged below acts only on user or drag changes.
                        progress = timeToProgress(msTimestamp - min, msPlacesAccuracy)

                        Logs.i("Time picker update final to $msTimestamp")

                        msTimestamp
                    } else manualInputMin, true)
                }

                processedValue = validatedText
            }

            processedValue
        }

        // The field may already have focus before this call, so its focus counts as well.
        focused = focused || tvValue.isFocused

        // While dragging, the combined state counts as focused. The field losing focus because the
        // drag cleared it therefore reports nothing.
        val editTextFocusChangeListener = { hasFocus: Boolean ->
            val nowFocused = hasFocus || dragging
            if (nowFocused != focused) {
                focused = nowFocused
                onFocusChange?.invoke(nowFocused)
            }
        }

        // The focus callback is passed only when the caller gave onFocusChange.
        tvValue.initTextFocus(insidePullOutPicker, if (onFocusChange != null) editTextFocusChangeListener else null)
    }

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser || dragging) {
                // Turns progress back into milliseconds and adds min, the reverse of
                // timeToProgress, so the value lands on a whole step.
                val processedValue = progressToTime(progress, msPlacesAccuracy) + min

                tvValue?.clearFocus()
                tvValue?.setText(
                    if (formatReferenceTime != null) formatTime(processedValue, formatReferenceTime(), timeFormat = msPlacesAccuracy.timeFormat)
                    else formatTime(processedValue, timeFormat = msPlacesAccuracy.timeFormat)
                )

                Logs.i("Value picker update to $processedValue")

                listener(processedValue, false)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            dragging = true

            tvValue?.hideKeyboard()

            // Starting a drag reports focus gained only if neither the bar nor the field already
            // counted as focused.
            if (!focused) {
                focused = true
                onFocusChange?.invoke(true)
            }

            if (insidePullOutPicker)
                Event("cmdBlockPullOutPicker", flag = true).post()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            dragging = false

            // Focus loss is reported only when the field is not an EditText that still has focus.
            // A null field counts as not focused, because the let yields null and null != false.
            if (focused && tvValue?.let { it !is EditText || !it.isFocused } != false) {
                focused = false
                onFocusChange?.invoke(false)
            }

            if (insidePullOutPicker)
                Event("cmdBlockPullOutPicker", flag = false).post()

            val newValue = progressToTime(seekBar.progress, msPlacesAccuracy) + min

            Logs.i("Time picker update final to $newValue")

            // The final text and the done = true value come in a later posted block, after the
            // done = false drag updates.
            runDelayed {
                tvValue?.setText(
                    if (formatReferenceTime != null) formatTime(newValue, formatReferenceTime(), timeFormat = msPlacesAccuracy.timeFormat)
                    else formatTime(newValue, timeFormat = msPlacesAccuracy.timeFormat)
                )
                listener(newValue, true)
            }
        }
    })

    return textWatcher
}

/**
 * Handles whole numbers, with progress equal to the value minus min. With min -10 and max 200, the
 * bar max is 210 and a value of 0 sits at progress 10. Unlike the decimal picker, typed values
 * below min are reported as min and leave the bar where it is.
 */
fun SeekBar.initValuePicker(
    tvValue: TextView? = null,
    min: Int = 0,
    max: Int = this.max,
    manualInputMax: Int = max,
    current: Int? = null,
    insidePullOutPicker: Boolean = false,
    updateFps: Int = DEFAULT_VALUE_UPDATE_FPS,
    contentDescription: String? = null,
    listener: (value: Int, done: Boolean) -> Unit
): TextWatcher? {
    var dragging = false

    contentDescription?.let(this::setContentDescription)

    setOnSeekBarChangeListener(null)
    this.max = max - min

    // With no current value, the existing text and progress are kept.
    if (current != null) {
        tvValue?.setText(current.formatInt())
        progress = current - min
    }

    var textWatcher: TextWatcher? = null

    if (tvValue is EditText) {
        tvValue.inputType = InputType.TYPE_CLASS_NUMBER.let { inputType ->
            if (min < 0) inputType or InputType.TYPE_NUMBER_FLAG_SIGNED else inputType
        }
        textWatcher = tvValue.addTextWatcher {
            var value: String? = null

            if (!dragging) {
                // A negative min also passes the lower bound to parseInt and makes the keyboard
                // allow a sign.
                val nullableValue = if (min < 0) parseInt(it, min, manualInputMax) else parseInt(it, manualInputMax)

                value = nullableValue?.run(Int::formatInt)

                // Only text that formatInt writes back exactly is applied. The lambda returns that
                // formatted text, or null while dragging or when parsing fails.
                if (nullableValue != null && value == it) {
                    listener(if (nullableValue >= min) {
                        progress = nullableValue - min
                        nullableValue
                    } else min, true)
                }
            }

            value
        }

        tvValue.initTextFocus(insidePullOutPicker)
    }

    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        private var lastProgressChanged = 0L
        private var lastUpdate = 0L

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val time = System.currentTimeMillis()

            lastProgressChanged = time

            // Bar changes report min + progress: with min -10, progress 10 reports 0.
            val processedValue = min + progress

            fun updateValue(done: Boolean) {
                Logs.i("Value picker update to $processedValue (${time - lastUpdate}ms since last update)")
                lastUpdate = time
                listener(processedValue, done)
            }

            // Programmatic changes report done = true right away.
            if (!fromUser && !dragging) {
                updateValue(true)
            } else {
                tvValue?.clearFocus()
                tvValue?.setText(processedValue.formatInt())

                // Throttle updates while dragging to at most updateFps per second
                if (updateFps > 0 && time - lastUpdate < 1_000L / updateFps) {
                    runDelayed(1_000L / updateFps) {
                        if (dragging && time == lastProgressChanged)
                            updateValue(false)
                    }
                } else {
                    updateValue(false)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            dragging = true

            tvValue?.hideKeyboard()

            if (insidePullOutPicker)
                Event("cmdBlockPullOutPicker", flag = true).post()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            dragging = false

            if (insidePullOutPicker)
                Event("cmdBlockPullOutPicker", flag = false).post()

            // The release value is sent at once with done = false, then again with done = true
            // after one throttle interval, when the field's text is also set.
            val newValue = seekBar.progress + min

            Logs.i("Value picker update final to $newValue")
            listener(newValue, false)

            runDelayed(if (updateFps > 0) 1_000L / updateFps else 0L) {
                tvValue?.setText(newValue.formatInt())
                listener(newValue, true)
            }
        }
    })

    return textWatcher
}

/**
 * Binds the slider and its field to a size from minValue to maxValue, starting at initialValue:
 * each change tells notifyChangeHandler the new size and its scale to the starting size. Typed
 * sizes go up to maxValue times the multiplier, or only to maxValue with cropToValueIntent; the
 * field's test key is its content description.
 */
fun SeekBar.bindSlider(
    editText: EditText?,
    minValue: Int,
    maxValue: Int,
    multiplier: Int,
    initialValue: Float,
    cropToValueIntent: Boolean,
    textFieldKey: String,
    notifyChangeHandler: (size: Float, scale: Float) -> Unit
): TextWatcher? = initValuePicker(
    editText, minValue, maxValue,
    manualInputMax = if (cropToValueIntent) maxValue else maxValue * multiplier,
    current = initialValue.roundToInt(),
    insidePullOutPicker = true,
    contentDescription = textFieldKey
) { value, _ -> notifyChangeHandler(value.toFloat(), if (initialValue > 0f) value / initialValue else 1f) }
