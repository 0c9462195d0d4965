/*
 * True when the user has no error and has a last-sync time.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.UserModel

val UserModel.showManageContactsButton: Boolean get() = !error && lastSyncedAtMs != null
