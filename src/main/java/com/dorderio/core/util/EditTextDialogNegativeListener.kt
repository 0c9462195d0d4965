/*
 * The negative-button callback set by EditTextDialogConfigurer; invoking it does nothing.
 */
package com.dorderio.core.util

import android.content.DialogInterface

internal object EditTextDialogNegativeListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
