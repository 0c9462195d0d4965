/*
 * Suspends until the shared repository's refreshCredit call completes.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

suspend fun refreshCredit() {
    Dorderio.repository.refreshCredit()
}
