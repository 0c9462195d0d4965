package com.dorderio.app.model

import com.dorderio.app.network.Api

/**
 * The API's design formats, as the format selection reaches them.
 */
class FormatsRepository(val api: Api)
