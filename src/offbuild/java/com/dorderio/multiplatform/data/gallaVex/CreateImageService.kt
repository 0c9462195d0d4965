/*
 * Builds the ImageService implementation on top of a configured Ktorfit instance.
 */
package com.dorderio.multiplatform.data.gallaVex

import de.jensklingenberg.ktorfit.Ktorfit

fun Ktorfit.createImageService(): ImageService = _ImageServiceImpl(this)
