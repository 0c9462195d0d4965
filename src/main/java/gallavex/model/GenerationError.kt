/*
 * Serializable error payload holding one message; its serial name stays fixed regardless of Kotlin
 * package.
 */
package gallavex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorderio.multiplatform.data.gallaVex.model.GenerationError")
data class GenerationError(
    @SerialName("message")
    val message: String
)
