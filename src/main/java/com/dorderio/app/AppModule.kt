/*
 * Hands Hilt the repositories that Dorderio's companion object creates lazily, so screens that
 * inject them and code that reads Dorderio directly work with the same instance of each.
 */
package com.dorderio.app

import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.Repository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * What screens inject: the application's repositories.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * This is not scoped here, yet every injection gets the same object, because the lazy property
     * builds it only once, on first use.
     */
    @Provides
    fun sizeRepository(): SizeRepository = Dorderio.sizeRepository

    @Provides
    fun designRepository(): DesignRepository = Dorderio.designRepository

    @Provides
    fun repository(): Repository = Dorderio.repository

    @Provides
    fun configRepository(): ConfigRepository = Dorderio.configRepository
}
