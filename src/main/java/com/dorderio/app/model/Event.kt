package com.dorderio.app.model

import android.os.Handler
import android.os.Looper
import com.dorderio.app.activity.MediaPickingFlow
import de.greenrobot.event.EventBus

/**
 * A command sent on the event bus to every screen and handler that takes events
 * (onEventMainThread), with what it carries: after the command, a text, a number, a second text
 * and the data, by position, or any of them and the rest by name.
 */
class Event(
    val command: String,
    val text: String? = null,
    val number: Int = 0,
    val extraText: String? = null,
    val data: Any? = null,
    val extra: Any? = null,
    val obj: Any? = null,
    val flow: MediaPickingFlow? = null,
    val flag: Boolean = false,
    val media: Media? = null,
    val context: Any? = null,
    val editorElement: Any? = null,
    val id: Any? = null,
    val elementId: String? = null,
    val skipReload: Boolean = false,
    val floatValue: Float = 0f,
    val extraData: Any? = null,
    val extraMetaData: Any? = null,
    val extraMetaData2: Boolean = false,
    val metaState: Int = 0,
    val restrictions: Any? = null,
    val index: Int = -1,
    val items: List<*>? = null
) {
    /**
     * A number alone after the command, such as a sender's hash code.
     */
    constructor(command: String, number: Int) : this(command, null, number)

    /**
     * Data alone after the command, such as an asset type.
     */
    constructor(command: String, data: Any?) : this(command, null, data = data)

    val type: String get() = command

    /**
     * Sends the event now, or after the delay in milliseconds on the main thread.
     */
    fun send(delay: Long = 0L) {
        if (delay > 0) Handler(Looper.getMainLooper()).postDelayed({ EventBus.getDefault().post(this) }, delay)
        else EventBus.getDefault().post(this)
    }

    fun post(delay: Long = 0L) = send(delay)
}
