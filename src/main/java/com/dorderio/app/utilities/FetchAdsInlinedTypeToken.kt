/*
 * Gson type token capturing List<Ad> so ad lists can be deserialised.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Ad
import com.google.gson.reflect.TypeToken

class FetchAdsInlinedTypeToken: TypeToken<List<Ad>>()
