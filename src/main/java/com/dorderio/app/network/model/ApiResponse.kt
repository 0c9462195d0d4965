package com.dorderio.app.network.model

import org.json.JSONObject

/**
 * A response of the API whose answer is a message, such as the AI's texts.
 */
typealias ApiResponse = com.dorderio.app.network.ApiResponse<JSONObject>
