package com.dorderio.app.model

/**
 * An ad the API lists, read from JSON with Gson.
 */
class Ad
