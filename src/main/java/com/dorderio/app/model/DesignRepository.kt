package com.dorderio.app.model

import com.dorderio.app.network.Api

/**
 * The API's designs, as the screens that make designs from media reach them.
 */
class DesignRepository(val api: Api)
