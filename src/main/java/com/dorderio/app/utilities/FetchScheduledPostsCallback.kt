/*
 * Turns an API response holding a JSON array into a set of scheduled posts and hands it to the
 * callback. Each JSON object becomes a post with one account, one time and an optional board. The
 * posts are then sorted and, if asked, narrowed to unposted ones with a future time. Equal posts
 * are merged so the kept one gathers every account, time, id and board, and posts left without a
 * schedulable account are dropped.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.model.SocialNetworkAccount
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.CancellationException

internal class FetchScheduledPostsCallback(
    private val callback: (result: Set<ScheduledPost>?) -> Unit,
    private val context: Context,
    private val futurePostsOnly: Boolean
) {
    suspend operator fun invoke(result: ApiResponse<JSONArray?>) {
        // set stays null when the response has no data, and the callback still receives that null.
        val set = result.data?.let { array ->
            val accounts = socialNetworkAccounts()

            val list = ArrayList<ScheduledPost>()
            array.mapObjectsTo(list) { jo ->
                parseScheduledPost(context, accounts, jo)
            }

            if (list.size > 1)
                // Sorting comes first because both the merge below and toSet() keep the earliest
                // of equal posts, so the comparator decides which one survives.
                list.sortWith(ScheduledPostComparator())

            val now = Date()

            val filtered = if (futurePostsOnly)
                // A post passes when it is not posted and at least one of its times is after now;
                // times of yesterday and tomorrow pass, yesterday alone does not.
                list.filterTo(ArrayList<ScheduledPost>()) { !it.posted && it.times.any { time -> time.after(now) } }
            else
                list

            // Merge the accounts, times and boards of equal posts into the one that is kept
            for (post in list) {
                // The loop walks every parsed post, including ones the filter dropped, so a past
                // duplicate still adds its times to the kept post. Without filtering, filtered is
                // the same list, so the first of equal posts merges into itself and later ones
                // into it; toSet() then collapses the duplicates onto that first one.
                filtered.firstOrNull { it == post }?.let { post2 ->
                    post2.idAndTimePerAccount.putAll(post.idAndTimePerAccount)
                    post2.accounts.addAll(post.accounts)
                    post2.times.addAll(post.times)
                    post2.pinTarget.addAll(post.pinTarget)
                }
            }

            // This runs after merging, so a post is removed only if none of its merged accounts
            // has a schedulable type.
            filtered.removeAll { it.hasNoSchedulableAccount() }
            filtered.toSet()
        }

        callback(set)
    }

    companion object {
        private fun ScheduledPost.hasNoSchedulableAccount(): Boolean {
            return accounts.none { it.type.isSchedulable }
        }

        /**
         * Get a [ScheduledPost] from some JSON, or null if it can't be parsed.
         */
        private fun parseScheduledPost(context: Context, accounts: List<SocialNetworkAccount>, jo: JSONObject) = try {
            // Any failure here, such as a missing key, an unknown App name or an unparseable or
            // null date, falls to the catch and yields null for this entry.
            val id = jo.getString("id")
            val designId = jo.getLong("design_id")

            val networkType = jo.getString("social_network_type").uppercase()
            val idString = jo.optStringOrNull("social_network_id") ?: ""
            // Matches a known account by its string form: type T with id "42" looks for "T 42",
            // and an absent id looks for "T ". If none matches, a new account uses the id as both
            // userId and netValueAccessToken, with an empty access token.
            val account = accounts.firstOrNull {
                it.toString() == "$networkType $idString"
            } ?: SocialNetworkAccount(
                type = App.valueOf(networkType),
                userId = idString,
                netValueAccessToken = idString,
                accessToken = ""
            )

            val scheduleTime = DateSerialization.dateFormatter.parse(jo.getString("schedule_time"))!!

            val additionalData = jo.getJSONObject("additional_data")
            // Dimensions are keyed by the design id as a string; a missing or non-positive width
            // or height leaves them null.
            val designDimensions = additionalData.optJSONObject("design_dimensions")?.optJSONObject("$designId")?.let {
                Size(
                    width = it.optInt("width").toFloat(),
                    height = it.optInt("height").toFloat()
                )
                    .takeIf { size -> size.width > 0f && size.height > 0f }
            }
            // The board name falls back to the board id, and the club name is the social network
            // id.
            val boardInfo = additionalData.optStringOrNull("board_id")?.let { boardId ->
                ScheduledPost.BoardInfo(id = boardId, name = additionalData.optString("board_name", boardId), clubName = idString)
            }
            // A posted value of 1 marks the post as posted, 2 as posted manually, and any other
            // value as neither; modifiedAt defaults to 0.
            val l = ScheduledPost(
                idAndTimePerAccount = mapOf((account to scheduleTime) to id),
                accounts = mutableSetOf(account),
                times = mutableSetOf(scheduleTime),
                pinTarget = if (boardInfo != null) mutableSetOf(boardInfo) else mutableSetOf(),
                link = additionalData.optString("link"),
                caption = additionalData.optString("caption"),
                text = additionalData.optString("text"),
                modifiedAt = jo.optLong("modified_at"),
                postImage = jo.getString("post_image"),
                projectId = jo.getString("project_id"),
                designId = designId,
                designDimensions = designDimensions,
                posted = jo.optInt("posted") == 1,
                postedManually = jo.optInt("posted") == 2
            )

            l
        } catch (e: Throwable) {
            // Cancellation is rethrown so it propagates instead of being logged as a parse error.
            if (e is CancellationException)
                throw e

            logException(6, e)
            null
        }
    }
}
