/*
 * Serializes JsonObject as a String-keyed map of JsonElement values, handing encoding and decoding
 * to a MapSerializer once verify has checked the encoder or decoder.
 */
package kotlinx.serialization.json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@PublishedApi
internal object JsonObjectSerializer : KSerializer<JsonObject> {

    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    // Same descriptor as a String-to-JsonElement map, but with the JsonObject serial name
    private object JsonObjectDescriptor : SerialDescriptor by MapSerializer(String.serializer(), JsonElementSerializer).descriptor {
        /**
         * Overriding only the serial name keeps the map's structure while letting this descriptor
         * be told apart from a plain map.
         */
        @ExperimentalSerializationApi
        override val serialName: String = "kotlinx.serialization.json.JsonObject"
    }

    override fun deserialize(decoder: Decoder): JsonObject {
        // The check runs before any input is read.
        verify(decoder)
        // Decoded entries become the object's content; an empty JSON object gives an empty map.
        return JsonObject(MapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder))
    }

    override fun serialize(encoder: Encoder, value: JsonObject) {
        verify(encoder)
        // The value goes straight to the map serializer because JsonObject is a Map of String to
        // JsonElement.
        MapSerializer(String.serializer(), JsonElementSerializer).serialize(encoder, value)
    }
}
