/*
 * Produces a ViewModelStoreOwner by casting the producer's result. A null or non-owner result
 * throws when the function is invoked.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.ViewModelStoreOwner

private class ViewModelStoreOwnerProvider(private val ownerProducer: () -> Any?) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
