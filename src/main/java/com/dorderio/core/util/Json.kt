package com.dorderio.core.util

import android.os.Bundle
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray


/**
 * The value as JSON, written by Gson; with a type token, as that declared type (for generic lists).
 */
fun Any?.toJson(type: TypeToken<*>? = null): String = if (type != null) gson.toJson(this, type.type) else gson.toJson(this)

/**
 * A model that is passed around as its JSON ([toJson]).
 */
interface JsonModel

/**
 * Stores the value under the key as its JSON.
 */
fun <T> Bundle.putJson(key: String, value: T, type: TypeToken<T>) = putString(key, value.toJson(type))

/**
 * The value stored with [putJson] (or any JSON string) under the key, read as the token's type
 * (such as a list of a class that implements the list's declared interface); null when absent.
 */
fun <T> Bundle.getJson(key: String, type: TypeToken<*>): T? = getString(key)?.let { gson.fromJson<T>(it, type.type) }

inline fun <reified T> Bundle.getObject(key: String): T? = getJson(key, object : TypeToken<T>() {})

/**
 * Whether the array holds the value.
 */
fun JSONArray.hasValue(value: Any?): Boolean = (0 until length()).any { opt(it) == value }

/**
 * The array's values as strings.
 */
fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }
