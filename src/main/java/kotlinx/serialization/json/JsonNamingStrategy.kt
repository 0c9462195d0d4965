package kotlinx.serialization.json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Name mapping strategy that transforms serial names of the serialized classes into
 * JSON keys during serialization and deserialization.
 */
@ExperimentalSerializationApi
public interface JsonNamingStrategy {

    /**
     * Returns the JSON name for the element with the given [serialName]
     * at [elementIndex] in the [descriptor].
     */
    public fun serialNameForJson(descriptor: SerialDescriptor, elementIndex: Int, serialName: String): String

    @ExperimentalSerializationApi
    public companion object {

        /**
         * Well-known strategy for transforming Pascal/Camel case identifiers into snake case,
         * e.g. `verifiedEmailAddress` will be transformed into `verified_email_address`.
         * Also transforms PascalCase identifiers into snake case
         * e.g. `HttpError500` will be transformed into `http_error500`.
         */
        @ExperimentalSerializationApi
        public val SnakeCase: JsonNamingStrategy = object : JsonNamingStrategy {
            override fun serialNameForJson(descriptor: SerialDescriptor, elementIndex: Int, serialName: String): String {
                // Capacity is only a size hint, doubled because underscores may be inserted; the
                // builder still grows past it.
                return buildString(serialName.length * 2) {
                    var lastSeenUppercase: Char? = null
                    var uppercaseCounter = 0

                    for (i in serialName.indices) {
                        val char = serialName[i]
                        if (char.isUpperCase()) {
                            // An underscore only opens a new uppercase run, never at the very
                            // start or right after an existing '_', so "_Foo" stays "_foo".
                            if (uppercaseCounter == 0 && isNotEmpty() && last() != '_') {
                                append('_')
                            }
                            uppercaseCounter++
                            lastSeenUppercase?.let { append(it) }
                            lastSeenUppercase = char.lowercaseChar()
                        } else {
                            lastSeenUppercase?.let {
                                // Have uppercase characters sequence, append appropriate names
                                // Double uppercase, e.g. AABc -> aa_bc
                                // <uppercase subsequence> <lowercase> case, e.g. ABc -> a_bc
                                if (uppercaseCounter > 1 && char.isLetter()) append('_')
                                append(it)
                                lastSeenUppercase = null
                                uppercaseCounter = 0
                            }
                            append(char)
                        }
                    }
                    // Flushes a held trailing uppercase char, e.g. "userID" -> "user_id".
                    lastSeenUppercase?.let { append(it) }
                }
            }

            override fun toString(): String = "kotlinx.serialization.json.JsonNamingStrategy.SnakeCase"
        }
    }
}
