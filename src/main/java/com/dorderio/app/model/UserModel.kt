package com.dorderio.app.model

/**
 * The state of the user's contacts sync: whether the last sync failed, and when it last
 * succeeded, in milliseconds, null before the first.
 */
class UserModel(val error: Boolean = false, val lastSyncedAtMs: Long? = null)
