/*
 * Opens a text-input dialog from a shown dialog fragment and checks how the OK and cancel buttons
 * treat the submit callback. The callback returns a string resource to show as the field's error,
 * which keeps the dialog open. Returning null accepts the text and lets the dialog close.
 */
package com.dorderio.core

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.showEditTextDialogForFragmentRes
import com.dorderio.logos.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class EditTextDialogTest : AppTest() {
    @Test
    fun okSubmitsTheTextAndShowsTheErrorItReturns() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // The input dialog needs an added fragment to attach to, so the test waits until the
        // fragment is added.
        val fragment = TitledOptions().also { it.show(activity.supportFragmentManager, "host") }
        waitFor { fragment.isAdded }
        val submitted = mutableListOf<String>()

        // The callback returns an error resource for empty text and null for anything else.
        val dialog = fragment.showEditTextDialogForFragmentRes(R.string.code, R.string.password, initialText = "") { text ->
            submitted += text
            if (text.isEmpty()) R.string.something_went_wrong_please_try_again else null
        }!!
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("OK", ok.text.toString())
        // Submitting empty text yields the error resource.
        ok.performClick()
        assertEquals("Something went wrong, please try again", dialog.findViewById<TextInputLayout>(android.R.id.inputArea)!!.error)
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Hi")
        ok.performClick()
        // Both submissions reached the callback: the refused empty one and the accepted one.
        assertEquals(listOf("", "Hi"), submitted)
        assertFalse(dialog.isShowing)

        val cancelled: AlertDialog = fragment.showEditTextDialogForFragmentRes(R.string.code, R.string.password) { submitted += it; null }!!
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !cancelled.isShowing }
        // Cancel does not call the submit callback, so the count stays at two.
        assertEquals(2, submitted.size)
    }
}
