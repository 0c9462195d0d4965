/*
 * Fetches the account's expense records and rebuilds the cached list of owned brand template ids
 * from them. The result reports whether the fetch succeeded and whether the cached list changed.
 */
package com.dorderio.app.network

import com.dorderio.app.Credentials
import com.dorderio.app.model.Cache
import com.dorderio.app.network.model.ExpensesResult
import com.dorderio.app.utilities.shouldSkipExpenses
import com.dorderio.app.utilities.mapJsonArrayNotNullTo
import com.dorderio.core.util.Logs
import com.dorderio.core.util.differ
import dispatchers.DispatcherProvider
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Singleton
class ExpensesRepository @Inject constructor(
    private val api: Api,
    @Named("Dispatchers") private val dispatchers: DispatcherProvider
) {
    suspend fun fetchExpenses(): ExpensesResult {
        // When the skip check holds, this reports success with no change and sends no request.
        if (shouldSkipExpenses())
            return ExpensesResult(true, false)

        val response: ApiResponse<JSONArray> = api.request("affiliation/expense", null, Credentials.token())

        return withContext(dispatchers.io) {
            // A 204 response counts as success even without a parsed result.
            if (response.result != null || response.status == 204) {
                // The snapshot is copied before clearing, so the later comparison sees the old
                // ids.
                val originalIds = Cache.ownedTemplateIds.toList()

                Cache.ownedTemplateIds.clear()

                response.result.mapJsonArrayNotNullTo(ArrayList()) {
                    // Only brand_template purchases yield an id; other entries map to null and are
                    // dropped.
                    if (it.optString("purchase_type") == "brand_template") it.getLong("purchase_id")
                    else null
                }.let { newIds ->
                    if (newIds.isEmpty()) newIds += -1L // -1 placeholder so the list is never empty
                    Cache.ownedTemplateIds.addAll(newIds)
                }

                // The second flag is true when differ reports any difference between the snapshot
                // and the refreshed cache.
                ExpensesResult(
                    true,
                    differ(originalIds, Cache.ownedTemplateIds).isNotEmpty()
                )
            } else {
                // The response body is logged only when one exists; either way the result is a
                // failure with no change.
                if (response.data != null)
                    Logs.log(6, Exception("Weird result for affiliation/expense ${response.status}: ${formatJson(response.data)}"))

                ExpensesResult(false, false)
            }
        }
    }
}
