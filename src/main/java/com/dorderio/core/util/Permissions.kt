package com.dorderio.core.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * The runtime permissions that read the device's media, by Android version (per media type from Android 13).
 */
object StoragePermissions {
    object Read {
        val IMAGES: String
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        val VIDEO: String
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE
        val AUDIO: String
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    }
}

/**
 * Whether a permission request was refused: some permission denied, or no answer at all (the request was cancelled).
 */
fun anyDenied(grantResults: IntArray): Boolean = grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }

fun Fragment.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

/**
 * Asks for the permissions; the answer comes to onRequestPermissionsResult under the request code.
 */
@Suppress("DEPRECATION")
fun Fragment.askPermissions(requestCode: Int, vararg permissions: String) = requestPermissions(permissions, requestCode)

/**
 * True when the fragment holds all the permissions; otherwise asks for the missing ones and returns false.
 */
fun Fragment.checkPermissions(requestCode: Int, vararg permissions: String): Boolean {
    val missing = permissions.filterNot { hasPermission(it) }
    if (missing.isEmpty()) return true
    askPermissions(requestCode, *missing.toTypedArray())
    return false
}
