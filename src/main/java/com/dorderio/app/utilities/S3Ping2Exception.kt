/*
 * Exception holding just a message string and no cause.
 */
package com.dorderio.app.utilities

class S3Ping2Exception(
    message: String
) : Exception(message)
