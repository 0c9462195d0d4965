/*
 * Queries the activities for the store intent here, builds the final intent on the background
 * dispatcher, then launches it from this context.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent

import com.dorderio.core.util.backgroundDispatcher

import kotlinx.coroutines.withContext

suspend fun Context.openAppStore(appGalleryIntent: Intent, packageName: String, referrer: String) {
    // Flags 0 applies no extra match filtering.
    val resolveInfoList = packageManager.queryIntentActivities(appGalleryIntent, 0)

    val intent = withContext(backgroundDispatcher) {
        appStoreIntent(resolveInfoList, packageName, referrer, appGalleryIntent)
    }

    startActivity(intent)
}
