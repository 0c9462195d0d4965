package com.dorderio.app.model

import kotlinx.coroutines.Job

/**
 * A part of a video design: an image, a video clip, an audio track or a transition between parts,
 * with its source file, size and whether it plays reversed.
 */
class VideoPart(val type: Type) {
    enum class Type {
        IMAGE, VIDEO, AUDIO, FADE;

        fun isTransition(): Boolean = this == FADE

        /**
         * The name shown in the transition picker, such as "Fade".
         */
        fun label(): String = name.lowercase().replaceFirstChar { it.uppercase() }
    }

    private var path: String? = null
    private var width = 0
    private var height = 0
    private var reversed = false

    /**
     * The processing running for the part, such as reversing it.
     */
    var task: Job? = null

    fun path(): String? = path

    fun setPath(path: String?) {
        this.path = path
    }

    fun width(): Int = width

    fun setWidth(width: Int) {
        this.width = width
    }

    fun height(): Int = height

    fun setHeight(height: Int) {
        this.height = height
    }

    fun isReversed(): Boolean = reversed

    fun setReversed(reversed: Boolean) {
        this.reversed = reversed
    }

    /**
     * Whether the part plays the file at path.
     */
    fun hasSource(path: String?): Boolean = path != null && path == this.path

    fun isAudio(): Boolean = type == Type.AUDIO
}
