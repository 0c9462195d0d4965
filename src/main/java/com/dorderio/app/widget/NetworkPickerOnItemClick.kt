/*
 * Used as a function on an alert builder, it adds a positive button whose click is handled by
 * NetworkPickerOnItemClickDialogButton, which does nothing itself.
 */
package com.dorderio.app.widget

import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.AlertBuilder

internal object NetworkPickerOnItemClick : (@ParameterName("it") AlertBuilder<out AlertDialog>) -> Unit {
    override fun invoke(
            it: AlertBuilder<out AlertDialog>) = it.configureAlert()


    /**
     * An extension, so the builder's own positiveButton can be called on it directly.
     */
    fun AlertBuilder<out AlertDialog>.configureAlert() {
        positiveButton(NetworkPickerOnItemClickDialogButton)
    }
}
