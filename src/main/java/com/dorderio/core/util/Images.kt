package com.dorderio.core.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/**
 * A Picasso request for the address; a null address loads nothing (the placeholder stays).
 */
fun picassoRequest(url: String?): RequestCreator = Picasso.get().load(url)

/**
 * Shows the drawable while loading when there is one; fade says whether the loaded image fades in over it.
 */
fun RequestCreator.placeholderFrom(drawable: Drawable?, fade: Boolean): RequestCreator {
    if (drawable != null) placeholder(drawable)
    return if (fade) this else noFade()
}

/**
 * Loads into the view and reports whether it succeeded, as long as the fragment is still alive.
 */
fun RequestCreator.into(target: ImageView, fragment: Fragment, onResult: (success: Boolean) -> Unit) {
    into(target, object : Callback {
        override fun onSuccess() {
            if (fragment.isAlive) onResult(true)
        }

        override fun onError(e: Exception) {
            if (fragment.isAlive) onResult(false)
        }
    })
}

/**
 * As [into], handing back the fragment and whether the load was invalidated (failed).
 */
fun <F : Fragment> RequestCreator.loadInto(target: ImageView, fragment: F, onLoaded: (fragment: F, invalidated: Boolean) -> Unit) =
    into(target, fragment) { success -> onLoaded(fragment, !success) }
