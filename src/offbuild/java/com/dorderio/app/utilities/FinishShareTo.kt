/*
 * Marks a share flow complete by delegating to onShareCompleted.
 */
package com.dorderio.app.utilities

import android.content.Context

fun Context.finishShareTo() {
    onShareCompleted()
}
