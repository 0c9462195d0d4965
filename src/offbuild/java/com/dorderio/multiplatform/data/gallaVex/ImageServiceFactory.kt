/*
 * Gives Ktorfit an ImageService through its ClassProvider hook, using the same implementation that
 * createImageService returns.
 */
package com.dorderio.multiplatform.data.gallaVex

import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.internal.ClassProvider

@Suppress("MemberVisibilityCanBePrivate", "UNCHECKED_CAST", "RedundantVisibilityModifier", "NONE_APPLICABLE")
public class ImageServiceFactory : ClassProvider<ImageService> {
  public override fun create(_ktorfit: Ktorfit): ImageService = _ImageServiceImpl(_ktorfit)
}
