package com.dorderio.app.utilities

import com.dorderio.logos.R
import com.dorderio.core.util.toast
import androidx.fragment.app.Fragment
import android.app.Activity
import android.content.Intent
import com.dorderio.app.AuthenticationActivity

/**
 * Opens the sign-in screen; the callback runs once it is opened.
 */
fun openSignIn(activity: Activity, callback: (() -> Unit)?) {
    activity.startActivity(Intent(activity, AuthenticationActivity::class.java))
    callback?.invoke()
}

/**
 * Asks the user to sign in for what the reason names.
 */
fun Activity?.promptSignIn(reason: String) {
    Analytics.track("Sign in prompted", mapOf("reason" to reason))
    openSignIn(this ?: return, null)
}

/**
 * Asks the signed-in user to validate the email address before going on.
 */
fun Fragment.askToVerifyEmail() = toast(R.string.validate_your_email)
