package com.dorderio.app.widget

import com.dorderio.app.model.UserModel

/**
 * True only when error is true and lastSyncedAtMs is set: the last sync failed.
 */
val UserModel.hasSyncError: Boolean get() = error && lastSyncedAtMs != null
