package com.dorderio.app.model

/**
 * Something that can be licensed (bought for use in a design), known by its license id.
 */
interface License {
    val licenseId: String?
}
