package com.dorderio.app.widget

import android.content.DialogInterface

/**
 * One shared stateless instance serves as the OK callback for every alert.
 */
internal object NetworkPickerOnItemClickDialogButton : (@ParameterName("it") DialogInterface) -> Unit {
    override fun invoke(
            it: DialogInterface) { it?.let(::onDialogButton) }


    // The button only dismisses the dialog; nothing else to do
    fun onDialogButton(
            it: DialogInterface) = Unit
}
