/*
 * Supplies a regex for sizes written as digits, "x", digits, such as 640x480.
 */
package com.dorderio.app.utilities

import java.util.regex.Pattern

/**
 * This is a lambda, so each invocation compiles a new Pattern.
 */
private val sizePattern = { Pattern.compile("\\d+x\\d+") }
