/*
 * Attaches the edit-text positive and negative listener objects to the positive and negative
 * buttons of an alert builder.
 */
package com.dorderio.core.util

import androidx.appcompat.app.AlertDialog

internal object EditTextDialogConfigurer : (AlertBuilder<AlertDialog>) -> Unit {
    override fun invoke(alert: AlertBuilder<AlertDialog>) {
        alert.positiveButton(EditTextDialogPositiveListener)
        alert.negativeButton(EditTextDialogNegativeListener)
    }
}
