/*
 * Subclass capturing List<Ad> as a reflected type for Gson decoding of ad lists.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Ad
import com.google.gson.reflect.TypeToken

class FetchAdsTypeToken : TypeToken<List<Ad>>()
