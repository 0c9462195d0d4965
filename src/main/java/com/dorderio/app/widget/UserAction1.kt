/*
 * Extension property on UserModel that returns true for every user.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.UserModel

val UserModel.syncingToContacts: Boolean get() = true
