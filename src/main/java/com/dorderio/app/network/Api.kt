package com.dorderio.app.network

import com.dorderio.app.AppConfig
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A response of the API: the parsed body, and the HTTP status, 0 when the server could not be reached.
 * The body of a refused call (its error) is in data, value and body; result holds only a successful one.
 */
class ApiResponse<T>(val data: T?, val status: Int, val success: Boolean = status in 200..299) {
    constructor(data: T?, success: Boolean, status: Int) : this(data, status, success)

    val result: T? get() = data.takeIf { success }
    val value: T? get() = data
    val body: T? get() = data
    val jsonObject: T? get() = data
    val statusCode: Int get() = status
    val code: Int get() = status
    val ok: Boolean get() = success
    val networkError: Boolean get() = status.isNetworkError()

    /**
     * The message the server gave: its error, else its message (such as a text it wrote), if any.
     */
    val message: String? get() = (data as? JSONObject)?.let { it.optString("error").ifEmpty { it.optString("message") } }?.ifEmpty { null }
}

/**
 * The status of a request that never reached the server.
 */
fun Int.isNetworkError(): Boolean = this == 0

/**
 * What a load that may fail gives: the value, or the failed response.
 */
sealed class LoadResult<out T> {
    class Success<T>(val value: T) : LoadResult<T>()
    class Failure(val response: ApiResponse<*>) : LoadResult<Nothing>()
}

enum class MethodType { GET, POST, PUT, PATCH, DELETE }

fun JSONObject.toJsonRequestBody(): RequestBody = toString().toRequestBody("application/json".toMediaType())

/**
 * Requests to the app's API at AppConfig.apiUrl, with the user's token; bodies are parsed as
 * JSONObject, JSONArray or String.
 */
class Api(private val client: OkHttpClient = OkHttpClient()) {
    suspend inline fun <reified T : Any> request(
        path: String,
        body: RequestBody?,
        token: String?,
        method: MethodType = if (body == null) MethodType.GET else MethodType.POST,
        host: String = AppConfig.apiUrl
    ): ApiResponse<T> = request(T::class, path, body, token, method, host)

    suspend fun <T : Any> request(type: KClass<T>, path: String, body: RequestBody?, token: String?, method: MethodType, host: String): ApiResponse<T> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(host + path).method(method.name, body).apply {
                if (token != null) header("Authorization", "Bearer $token")
            }.build()
            try {
                client.newCall(request).execute().use { response -> ApiResponse(parse(type, response.body?.string()), response.code) }
            } catch (e: IOException) {
                ApiResponse(null, 0)
            }
        }

    private fun <T : Any> parse(type: KClass<T>, text: String?): T? = try {
        type.javaObjectType.cast(
            when {
                text.isNullOrBlank() -> null
                type == JSONObject::class -> JSONObject(text)
                type == JSONArray::class -> JSONArray(text)
                else -> text
            }
        )
    } catch (e: JSONException) {
        null
    }
}
