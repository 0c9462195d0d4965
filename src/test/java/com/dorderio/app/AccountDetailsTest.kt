/*
 * Drives the email-validation dialog that UpdateUserDetailsValidation shows, first for a new email
 * and then for one the backend already holds. Each run starts in the activity's lifecycle scope.
 * The test waits for the dialog's progress view to go before it fills the code and password
 * fields, and it reads the mailed codes from the backend's mailbox. Results are checked through
 * toasts, the completion callback, shared preferences and userName().
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.utilities.UpdateUserDetailsValidation
import com.dorderio.app.utilities.userName
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.sharedPrefs
import com.dorderio.logos.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountDetailsTest : AppTest() {
    /**
     * Waits until the most recent dialog is an AlertDialog that is showing. Callers then get the
     * dialog that was just opened, not an older one.
     */
    private fun latestAlert(): AlertDialog {
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Clears the toast record before running the action, so the text returned is the one the
     * action caused and not one left over from an earlier step.
     */
    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun emailCodeRegistersAndCompletesTheProfile() {
        // Signs in as a temporary free account, so the validation below registers an email for it.
        signIn(JSONObject().put("id", "t1").put("temporary", true).put("plan", "free").put("email", ""))
        // Another account owns this email; the second half of the test relies on it being taken.
        backend.addUser(JSONObject().put("id", "x").put("email", "taken@mail.example"))
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // Set by the completion callback; the test waits on it after the valid code is submitted.
        var done = false
        fun validate(email: String) = activity.lifecycleScope.launch {
            UpdateUserDetailsValidation.show(activity, null, email, null, arrayOf("name" to "Ann Lee"), null, null, null) { done = true }
        }

        validate("ann@mail.example")
        var dialog = latestAlert()
        // The fields are filled only once the progress view is gone.
        waitFor { dialog.findViewById<View>(R.id.progressMain)?.visibility == View.GONE }
        val code = dialog.findViewById<TextView>(R.id.etCode)!!
        val password = dialog.findViewById<TextView>(R.id.etPassword)!!
        password.text = "secret1"
        code.text = "000000"
        // A wrong code only shows the incorrect-code toast, and the dialog stays usable, so the
        // same dialog takes the real code below.
        assertEquals("The code you entered is incorrect", toastAfter { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        // The backend's mailbox maps each address to the code mailed to it.
        code.text = backend.mailbox["ann@mail.example"]
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { done }
        // Success closes the dialog and stores both the email and the name passed as a detail
        // pair.
        assertFalse(dialog.isShowing)
        assertEquals("ann@mail.example", sharedPrefs().getString("user_email", null))
        assertEquals("Ann Lee", userName())

        // An email that has an account already; then the password reset is mailed.
        validate("taken@mail.example")
        dialog = latestAlert()
        waitFor { dialog.findViewById<View>(R.id.progressMain)?.visibility == View.GONE }
        dialog.findViewById<TextView>(R.id.etPassword)!!.text = "secret2"
        dialog.findViewById<TextView>(R.id.etCode)!!.text = backend.mailbox["taken@mail.example"]
        assertEquals("An account with this email already exists on Dorderio Logos",
            toastAfter { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        // The neutral button starts the password reset, which opens a new dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Compares by identity, because latestAlert keeps returning the old dialog until the new
        // one is showing.
        waitFor { latestAlert() !== dialog }
        // The reset message names the email the account now holds from the first half, not the
        // taken one just entered.
        assertTrue(latestAlert().findViewById<TextView>(android.R.id.message)!!.text.startsWith("We've sent a message to ann@mail.example"))
    }
}
