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
