package com.dorderio.multiplatform.feature.core.model

import org.jetbrains.compose.resources.StringResource

/**
 * An image style the AI generator offers, with its name and the address of its sample image
 * (base and path, one of them holding the slash between).
 */
data class ArtStyle(
    val id: String,
    val name: StringResource,
    private val baseUrl: String,
    private val path: String
) {
    fun imageBaseUrl(): String = baseUrl

    fun imagePath(): String = path
}
