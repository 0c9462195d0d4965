/*
 * Exception that carries only a message, with no cause attached.
 */
package com.dorderio.app.utilities

class S3FinalPingException(
    message: String
) : Exception(message)
