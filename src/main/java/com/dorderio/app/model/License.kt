package com.dorderio.app.model

/**
 * Something that can be licensed (bought for use in a design), known by its license id.
 */
interface License {
    val licenseId: String?

    /**
     * What licensing it costs, in US dollars (a credit pays a dollar); 0 when it is free to use.
     */
    val price: Double get() = 0.0

    /**
     * Whether only a business plan includes it, rather than Pro+.
     */
    val businessUpsell: Boolean get() = false
}
