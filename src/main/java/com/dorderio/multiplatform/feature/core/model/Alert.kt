/*
 * Holds dialog content whose title and message may each be given as a plain string or as a string
 * resource.
 */
package com.dorderio.multiplatform.feature.core.model

import org.jetbrains.compose.resources.StringResource

/**
 * Click callbacks default to no-ops, while onTextInput defaults to null.
 */
data class Alert(
    val title: String? = null,
    val titleRes: StringResource? = null,
    val message: String? = null,
    val messageRes: StringResource? = null,
    val positiveLabelRes: StringResource? = null,
    val onPositiveClick: () -> Unit = {},
    val negativeLabelRes: StringResource? = null,
    val onNegativeClick: () -> Unit = {},
    val hasTextInput: Boolean = false,
    val onTextInput: ((String) -> Unit)? = null
)
