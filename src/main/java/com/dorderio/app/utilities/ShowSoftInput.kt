/*
 * Asks the input method manager to show the keyboard for the given field as an implicit request,
 * returning the manager's boolean result.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText


fun requestSoftInput(activity: Activity, editText: EditText) = activity.getSystemService(InputMethodManager::class.java).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
