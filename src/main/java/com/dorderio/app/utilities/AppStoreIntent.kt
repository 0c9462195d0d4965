/*
 * Builds the intent that opens an app's store page. A matching store activity from the resolved
 * list is preferred; otherwise the intent views a generic market URI.
 */
package com.dorderio.app.utilities

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri

import com.dorderio.core.util.newTask

fun appStoreIntent(
    resolveInfoList: List<ResolveInfo>,
    packageName: String,
    referrer: String,
    appGalleryIntent: Intent
): Intent =
    (
        resolveInfoList.firstOrNull {
            it.activityInfo.applicationInfo.packageName == "com.huawei.appmarket"
        }?.let {
            // Sets the component on the caller's own intent object, so that intent is changed as
            // well.
            appGalleryIntent.apply {
                component = ComponentName(
                    it.activityInfo.applicationInfo.packageName,
                    it.activityInfo.name
                )
            }
        } ?: Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName$referrer")
        ).apply {
            newTask()
        }
    )
