package kotlinx.serialization.json

/**
 * Builder for the [JsonObject].
 */
@JsonDslMarker
public class JsonObjectBuilder @PublishedApi internal constructor() {

    @PublishedApi
    internal val content: MutableMap<String, JsonElement> = linkedMapOf()

    @PublishedApi
    internal fun build(): JsonObject = JsonObject(content)

    /**
     * Associates the specified [element] with the specified [key] in the object being built,
     * replacing the value in case of a repeating [key].
     * Returns the previous value associated with [key], or `null` if there was none.
     * The [JsonElement] could be [kotlinx.serialization.json.JsonNull] or [JsonPrimitive] to denote
     * primitive value or [JsonArray], or [JsonObject] for a composite object.
     */
    public fun put(key: String, element: JsonElement): JsonElement? = content.put(key, element)

}
