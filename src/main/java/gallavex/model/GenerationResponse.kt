/*
 * Serializable response payload holding one url; its serial name stays fixed regardless of Kotlin
 * package.
 */
package gallavex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorderio.multiplatform.data.gallaVex.model.GenerationResponse")
data class GenerationResponse(
    @SerialName("url")
    val url: String
)
