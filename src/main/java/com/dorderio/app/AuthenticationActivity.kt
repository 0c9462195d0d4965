/*
 * Sign-in screen whose login and sign-up options depend on two mutable flags, and which finishes
 * itself on the close-sign-in command.
 */
package com.dorderio.app

import com.dorderio.app.model.CommandEvent
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(SignIn::class)
class AuthenticationActivity : com.dorderio.app.Hilt_AuthenticationActivity() {
    override fun canLogIn() = loginEnabled
    override fun canSignUp() = signUpEnabled

    /**
     * Both flags start false, so login and sign-up stay disabled until set.
     */
    var loginEnabled = false
    var signUpEnabled = false

    override fun onEventMainThread(event: CommandEvent) {
        if (event.command == "cmdCloseSignInActivities")
            finish()
        else
            super.onEventMainThread(event)
    }
}
