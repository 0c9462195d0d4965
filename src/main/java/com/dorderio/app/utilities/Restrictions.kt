package com.dorderio.app.utilities

import org.json.JSONObject

/*
 * The restrictions a company puts on what its members may do (the restrictions JSON): functions,
 * such as "function_download_file", mapped to whether they are allowed. A function the JSON does
 * not name is allowed, and so is every function where there are no restrictions (null).
 */

fun JSONObject?.allowsFunction(function: String): Boolean = this?.optBoolean(function, true) ?: true

/**
 * Whether prints may be ordered.
 */
val JSONObject?.allowsPrintOrders: Boolean get() = allowsFunction("function_order_print")

/**
 * The restrictions of the company the user works in (a copy), empty where it has none.
 */
fun defaultRestrictions(): JSONObject = JSONObject(userCompany()?.data?.optJSONObject("restrictions")?.toString() ?: "{}")

/**
 * The restrictions a screen is given (argRestrictions), else the user's.
 */
fun android.os.Bundle?.restrictions(): JSONObject = this?.getString("argRestrictions")?.let(::JSONObject) ?: defaultRestrictions()

fun emptyJsonObject(): JSONObject = JSONObject()

/**
 * Whether the restrictions name this key at all.
 */
fun JSONObject?.hasKey(key: String): Boolean = this?.has(key) == true
