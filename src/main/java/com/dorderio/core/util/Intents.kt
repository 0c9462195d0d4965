package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * An intent for the activity (or service) class, with the pairs as extras.
 */
fun Context.createIntent(cls: Class<*>, vararg extras: Pair<String, Any?>): Intent = Intent(this, cls).putExtras(bundleOf(*extras))

/**
 * Starts the activity T from the fragment, with the pairs as extras.
 */
inline fun <reified T : Activity> Fragment.startActivity(vararg extras: Pair<String, Any?>) =
    startActivity(requireContext().createIntent(T::class.java, *extras))

/**
 * Lets the intent start from any context (an application context, another app's task).
 */
fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Opens the address in the browser (or the app that handles it).
 */
fun Context.openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).newTask())

/**
 * Picks a file of the MIME type from the device.
 */
fun getContentIntent(mimeType: String): Intent = Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE)
