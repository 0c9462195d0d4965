package com.dorderio.core.base

import com.google.gson.Gson

/**
 * The Gson that reads and writes the app's JSON models.
 */
val gson: Gson = Gson()
