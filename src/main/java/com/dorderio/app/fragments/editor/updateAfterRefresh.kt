/*
 * Suspending extension that hands refresh handling straight to applyRefreshedData.
 */
package com.dorderio.app.fragments.editor

internal suspend fun PullOutColorPicker.updateAfterRefresh() {
    applyRefreshedData()
}
