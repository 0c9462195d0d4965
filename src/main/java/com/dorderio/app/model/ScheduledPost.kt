package com.dorderio.app.model

import java.util.Date

/**
 * A design scheduled to be posted to social network accounts, as the API lists it. One post per
 * account and time comes from the API; equal posts (same design, image and texts) are merged into
 * one with all their accounts, times and boards.
 */
class ScheduledPost(
    idAndTimePerAccount: Map<Pair<SocialNetworkAccount, Date>, String>,
    val accounts: MutableSet<SocialNetworkAccount>,
    val times: MutableSet<Date>,
    val pinTarget: MutableSet<BoardInfo>,
    val link: String,
    val caption: String,
    val text: String,
    val modifiedAt: Long,
    val postImage: String,
    val projectId: String,
    val designId: Long,
    val designDimensions: Size?,
    val posted: Boolean,
    val postedManually: Boolean
) {
    /**
     * The API's id of the post for each account and time.
     */
    val idAndTimePerAccount: MutableMap<Pair<SocialNetworkAccount, Date>, String> = idAndTimePerAccount.toMutableMap()

    /**
     * The first time the post is scheduled for.
     */
    val scheduledAt: Date? get() = times.minOrNull()

    /**
     * A board (such as a Pinterest board) the post is pinned to.
     */
    data class BoardInfo(val id: String, val name: String, val clubName: String)

    override fun equals(other: Any?): Boolean = other is ScheduledPost && other.designId == designId && other.projectId == projectId &&
        other.postImage == postImage && other.link == link && other.caption == caption && other.text == text

    override fun hashCode(): Int = listOf(designId, projectId, postImage, link, caption, text).hashCode()
}
