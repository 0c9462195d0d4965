package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

/**
 * Adds to destination what transform makes of each object of the array, in order, skipping
 * nulls, and returns destination.
 */
inline fun <R : Any, C : MutableCollection<in R>> JSONArray.mapObjectsTo(destination: C, transform: (JSONObject) -> R?): C {
    for (i in 0 until length())
        transform(getJSONObject(i))?.let { destination.add(it) }
    return destination
}

/**
 * An empty JSON object to fill, as the API's documents are built.
 */
fun newJsonObject(): JSONObject = JSONObject()
