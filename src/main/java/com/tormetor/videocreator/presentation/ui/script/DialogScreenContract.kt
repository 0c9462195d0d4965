/*
 * A script screen shown as a sheet over the recording screen: its toolbar shows its title, and a
 * sheet opens expanded.
 */
package com.tormetor.videocreator.presentation.ui.script

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

interface DialogScreenContract {
    val toolbar: Toolbar
    val toolbarTitle: String
    val dialogContext: Context?

    /**
     * The sheet the screen shows in, null for a screen shown in place.
     */
    val currentDialog: Dialog?
    val isFullscreen: Boolean get() = false

    fun onDialogScreenCreated(savedInstanceState: Bundle?) {
        toolbar.title = toolbarTitle
    }

    fun onDialogScreenStarted() {
        (currentDialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
