/*
 * Decides what happens to a picked font file once its typeface is known, and only while the
 * activity is alive. A null or default typeface just shows a toast asking for a TTF file. A file
 * whose extension is exactly "ttf" is imported at once. Any other extension first opens a dialog
 * asking whether it really is a font: Yes imports the file with its extras, and No cancels the
 * import on the activity.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createAlertDialog
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import java.io.File

internal class FontFileConfirmation(
    private val typeface: Typeface?,
    private val extension: String,
    private val file: File,
    private val extras: Bundle
) {
    private fun resetActivityUi(di: DialogInterface, activity: ToolbarActivity) {
        activity.cancelFontImport()
    }

    private fun installFontOnConfirm(di: DialogInterface, activity: ToolbarActivity, file: File, extras: Bundle) {
        activity.importFont(file, extras)
    }

    private fun showFontConfirmDialogHelper(parent: ToolbarActivity, file: File, extras: Bundle, it: AlertBuilder) {
        it.positiveButton(R.string.yes) { di -> installFontOnConfirm(di, parent, file, extras) }
        it.negativeButton(R.string.no) { di -> resetActivityUi(di, parent) }
    }

    suspend operator fun invoke(activity: ToolbarActivity) {
        if (activity.isAlive()) {
            if (typeface == null || typeface == Typeface.DEFAULT)
                toast(activity, R.string.please_select_a_ttf_file)
            else if (extension == "ttf") {
                activity.importFont(file, extras)
            } else {
                showDialog(activity.createAlertDialog(R.string.is_this_really_a_font_q, R.string.attention) {
                    showFontConfirmDialogHelper(activity, file, extras, it)
                })
            }
        }
    }
}
