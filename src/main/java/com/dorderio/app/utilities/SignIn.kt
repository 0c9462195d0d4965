package com.dorderio.app.utilities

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
