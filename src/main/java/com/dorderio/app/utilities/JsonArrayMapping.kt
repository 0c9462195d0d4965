package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds to the destination what the transform makes of each object of the array, in order, leaving
 * out nulls. The destination grows while the array is read, so the transform can look up the
 * entries before it.
 */
inline fun <T : Any, C : MutableCollection<in T>> JSONArray.mapObjectsNotNullTo(destination: C, transform: (JSONObject) -> T?): C {
    for (i in 0 until length())
        transform(getJSONObject(i))?.let { destination.add(it) }
    return destination
}
