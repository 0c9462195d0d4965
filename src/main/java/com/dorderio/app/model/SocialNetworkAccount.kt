package com.dorderio.app.model

import com.dorderio.app.utilities.App

/**
 * An account of the user on a social network that posts can be scheduled to; written as
 * "TYPE userId".
 */
data class SocialNetworkAccount(val type: App, val userId: String, val netValueAccessToken: String, val accessToken: String) {
    override fun toString(): String = "$type $userId"
}
