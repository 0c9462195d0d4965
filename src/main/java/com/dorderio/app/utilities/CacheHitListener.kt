/*
 * Logs every HTTP call that OkHttp answers from its cache, with the response status code and
 * request URL.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.Logs
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

class CacheHitListener : EventListener() {

    override fun cacheHit(call: Call, response: Response) {
        Logs.i("Grabbed from cache with code ${response.code}: ${call.request().url}")
    }
}
