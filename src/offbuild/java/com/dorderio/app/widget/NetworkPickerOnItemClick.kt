package com.dorderio.app.widget

import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.AlertDialogBuilder
import com.dorderio.core.util.okButton

internal object NetworkPickerOnItemClick : (@ParameterName("it") AlertDialogBuilder<out AlertDialog>) -> Unit {
    override fun invoke(
            it: AlertDialogBuilder<out AlertDialog>) = it.configureAlert()


    /**
     * Adds only an OK button, whose callback does nothing beyond the dialog's own handling.
     */
    fun AlertDialogBuilder<out AlertDialog>.configureAlert() {
        okButton(this, NetworkPickerOnItemClickDialogButton)
    }
}
