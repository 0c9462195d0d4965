/*
 * Function value that turns an Asset into a Media through its toMedia.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Asset
import com.dorderio.app.model.Media

val LicensedToPhoto: (Asset) -> Media = Asset::toMedia
