/*
 * Plain exception built from a message alone, without a cause.
 */
package com.dorderio.app.utilities

class S3Ping3Exception(
    message: String
) : Exception(message)
