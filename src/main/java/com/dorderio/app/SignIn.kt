package com.dorderio.app

import android.os.Bundle
import android.view.View
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.logos.R

/**
 * The sign-in screen: it offers logging in and signing up as far as the subclass allows each.
 */
abstract class SignIn : ToolbarActivity() {
    abstract fun canLogIn(): Boolean

    abstract fun canSignUp(): Boolean

    override fun layoutId(): Int = R.layout.activity_sign_in

    override fun setupViews(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.bLogIn).isEnabled = canLogIn()
        findViewById<View>(R.id.bSignUp).isEnabled = canSignUp()
    }
}
