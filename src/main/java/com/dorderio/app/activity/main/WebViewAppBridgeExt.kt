/*
 * Builds JavaScript call strings against a global AppBridge object with editor, design and
 * permissions namespaces, and runs them in a WebView. The plain helpers go through runJs, which
 * ignores the script's result. The helpers ending in AndDo go through evaluateAndDo, which hands
 * the returned string to action or onError on the UI thread. Plain arguments are spliced into the
 * script inside single quotes, while JSON arguments are inserted as they are, as object literals.
 * Both runners log the script, rethrow CancellationException, and return any other thrown error
 * instead of throwing it.
 */
package com.dorderio.app.activity.main

import android.content.Context
import android.webkit.WebView
import androidx.annotation.ColorRes
import com.dorderio.app.utilities.logSafe
import com.dorderio.core.base.color
import com.dorderio.core.base.colorToHexRgb
import com.dorderio.core.util.runOnUiThread
import com.dorderio.core.util.Logs
import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Name of the page's global bridge object; every script below starts from it, and
 * setWorkareaBackgroundColor writes the same name literally.
 */
const val jsObjectName = "AppBridge"
const val jsCallMethod = "call"
const val jsGetMethod = "get"
const val jsSetMethod = "set"

/**
 * Resolves the color resource through context.color, turns it into hex RGB text and sends it as
 * the color field of an object literal; returns null on success or the error thrown while starting
 * evaluation.
 */
fun WebView.setWorkareaBackgroundColor(context: Context, @ColorRes color: Int): Throwable? =
    runJs("AppBridge.editor.$jsCallMethod('set_workarea_background_color', {color: '${context.color(color).colorToHexRgb()}'})")

fun WebView.editorCall(command: String) { runJs("$jsObjectName.editor.$jsCallMethod('$command')") }
fun WebView.editorCallWithParams(param1: String, param2: String) { runJs("$jsObjectName.editor.$jsCallMethod('$param1', '$param2')") }
/**
 * jsonParam is inserted without quotes, so it must already be valid JavaScript: '{"a":1}' gives
 * call('name', {"a":1}).
 */
fun WebView.editorCallWithJsonNamed(param: String, jsonParam: String) { runJs("$jsObjectName.editor.$jsCallMethod('$param', $jsonParam)") }
fun WebView.editorCallWithJsonParam(param1: String, param2: String, jsonParam: String) { runJs("$jsObjectName.editor.$jsCallMethod('$param1', '$param2', $jsonParam)") }
fun WebView.editorGet(command: String) { runJs("$jsObjectName.editor.$jsGetMethod('$command')") }
fun WebView.editorGetWithParams(param1: String, param2: String) { runJs("$jsObjectName.editor.$jsGetMethod('$param1', '$param2')") }

fun WebView.editorGetWithParamsAndDo(
    param1: String,
    param2: String,
    onError: (Throwable) -> Unit,
    action: (String) -> Unit
) {
    evaluateAndDo("$jsObjectName.editor.$jsGetMethod('$param1', '$param2')", onError, action)
}

fun WebView.editorGetAndDo(
    command: String,
    onError: (Throwable) -> Unit,
    action: (String) -> Unit
) {
    evaluateAndDo("$jsObjectName.editor.$jsGetMethod('$command')", onError, action)
}

fun WebView.designCall(command: String) { runJs("$jsObjectName.design.$jsCallMethod('$command')") }
fun WebView.designCallWithParams(param1: String, param2: String) { runJs("$jsObjectName.design.$jsCallMethod('$param1', '$param2')") }
fun WebView.designCallWithJsonParam(param1: String, param2: String, jsonParam: String) { runJs("$jsObjectName.design.$jsCallMethod('$param1', '$param2', $jsonParam)") }
fun WebView.designCreate(type: String) { runJs("$jsObjectName.design.create('$type')") }
fun WebView.designCreateWithParams(type: String, jsonParams: String) { runJs("$jsObjectName.design.create('$type', $jsonParams)") }

fun WebView.designCreateAndDo(
    type: String,
    jsonParams: String,
    onError: (Throwable) -> Unit,
    action: (String) -> Unit
) {
    evaluateAndDo("$jsObjectName.design.create('$type', $jsonParams)", onError, action)
}

fun WebView.designSet(jsonParams: String) { runJs("$jsObjectName.design.$jsSetMethod($jsonParams)") }
/**
 * A null type becomes the text null inside quotes, giving set('null', ...), not a JavaScript null.
 */
fun WebView.designSetWithType(type: String?, jsonParams: String) { runJs("$jsObjectName.design.$jsSetMethod('$type', $jsonParams)") }

fun WebView.designGetAndDo(
    onError: (Throwable) -> Unit,
    action: (String) -> Unit
) {
    evaluateAndDo("$jsObjectName.design.$jsGetMethod()", onError, action)
}

fun WebView.designGetWithParamsAndDo(
    param1: String,
    param2: String,
    onError: (Throwable) -> Unit,
    action: (String) -> Unit
) {
    evaluateAndDo("$jsObjectName.design.$jsGetMethod('$param1', '$param2')", onError, action)
}

fun WebView.designGetByNameAndDo(param1: String, onError: (Throwable) -> Unit, action: (String) -> Unit) {
    evaluateAndDo("$jsObjectName.design.$jsGetMethod('$param1')", onError, action)
}

fun WebView.designGetAsJsonAndDo(param1: String, onError: (Throwable) -> Unit, action: (JSONObject?) -> Unit) {
    // evaluateJavascript delivers the script result JSON-encoded, so an object result arrives as
    // JSON text that JSONObject can parse.
    evaluateAndDo("$jsObjectName.design.$jsGetMethod('$param1')", onError) { jsonString ->
        Logs.i("WebView got data: $jsonString")
        // A result that is not a JSON object, such as a quoted string, makes the constructor
        // throw; that is logged with param1 and action receives null.
        try {
            action(JSONObject(jsonString))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(Exception("designGet - Failed to create json from string: $jsonString, param: $param1", t))
            action(null)
        }
    }
}

/**
 * The returned Throwable covers only failures while starting evaluation; problems with the
 * script's result reach the caller later through onError.
 */
fun WebView.evaluateAndDo(jsString: String, onError: (Throwable) -> Unit, action: (String) -> Unit): Throwable? =
    try {
        Logs.i("WebViewAppBridge evaluateAndDo: <$jsString>")
        Logs.i("evalAndDo: " + logSafe(jsString))

        evaluateJavascript(jsString) { result ->
            try {
                // hand the result over on the UI thread
                context.runOnUiThread {
                    // A script that returns nothing yields the text "null", so null, "null" and
                    // "undefined" all count as no result and go to onError.
                    if (result == null || result == "null" || result == "undefined") {
                        Logs.i("jsString for no result from webView: <$result>, $jsString")
                        onError(Exception("No result from the editor"))
                    } else {
                        action(result)
                    }
                }
            } catch (t: Throwable) {
                // Errors raised while handing the result to the UI thread are logged but never
                // passed to onError.
                if (t is CancellationException) throw t

                logException(6, t)
            }
        }

        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t

        logException(6, t)
        t
    }

fun WebView.getRestrictions(callback: (JSONObject) -> Unit) {
    // onError is empty, so when there is no result the callback is simply never called; a result
    // that is not a JSON object makes JSONObject throw inside the UI-thread block.
    evaluateAndDo("$jsObjectName.permissions.getDefaults()", {}) {
        callback(JSONObject(it))
    }
}

fun WebView.runJs(jsString: String): Throwable? = try {
    Logs.i("WebViewAppBridge jsString: <$jsString>")
    Logs.i("runJs: " + logSafe(jsString))

    // The empty callback drops the result, so callers can see only errors thrown by
    // evaluateJavascript itself, not failures inside the script.
    evaluateJavascript(jsString) {}

    null
} catch (t: Throwable) {
    if (t is CancellationException) throw t

    logException(6, t)
    t
}
