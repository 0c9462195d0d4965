/*
 * Formats the base key with a trailing slot, so arguments become dot-separated key suffixes.
 */
package com.dorderio.app.utilities.test

/**
 * Builds its key by appending the given arguments, joined by dots, to the [baseKey].
 */
open class DynamicTestKey : PlaceholderTestKey() {

    private val placeholderKey = "$baseKey.%s"

    override fun key(vararg args: Any): String = key(placeholderKey, *args)

}
