/*
 * The script screens' navigation arguments and directions, written as Safe Args would write them
 * from the navigation graph (xml/video_nav).
 */
package com.tormetor.videocreator.presentation.ui.script

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.Script

/**
 * Builds the picker-to-list direction, storing the option as a Serializable under "scriptOption",
 * the key ScriptsArgs.fromBundle reads back.
 */
object ScriptOptionsDirections {
    fun actionScriptPickerToScriptList(scriptOption: ScriptOptions): NavDirections =
        Directions(R.id.action_scriptPicker_to_scriptList, Bundle().apply { putSerializable("scriptOption", scriptOption) })
}

object ScriptsDirections {
    /**
     * The three keys here must match the ones ScriptPreviewArgs.fromBundle reads.
     */
    fun actionScript(script: Script, toolbarTitle: String, from: String): NavDirections =
        Directions(R.id.action_script, Bundle().apply {
            putParcelable("script", script)
            putString("toolbarTitle", toolbarTitle)
            putString("from", from)
        })
}

/**
 * Pairs an action id with its argument bundle to satisfy NavDirections.
 */
private data class Directions(override val actionId: Int, override val arguments: Bundle) : NavDirections

class ScriptsArgs(val scriptOption: ScriptOptions) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ScriptsArgs(BundleCompat.getSerializable(bundle, "scriptOption", ScriptOptions::class.java)!!)
    }
}

/**
 * Each of the three arguments is required: a missing script, from or toolbarTitle makes fromBundle
 * throw NullPointerException.
 */
class ScriptPreviewArgs(val script: Script, val from: String, val toolbarTitle: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ScriptPreviewArgs(
            BundleCompat.getParcelable(bundle, "script", Script::class.java)!!,
            bundle.getString("from")!!,
            bundle.getString("toolbarTitle")!!,
        )
    }
}
