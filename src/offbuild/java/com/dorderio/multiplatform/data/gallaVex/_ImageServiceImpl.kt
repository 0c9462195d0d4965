/*
 * Implements each ImageService call by building a request-configuration lambda and passing it to
 * KtorfitConverterHelper, which sends the request and converts the reply. Every method takes the
 * same steps: set POST, join the Ktorfit base URL, the encoded baseUrl, a fixed route and the
 * encoded companyId, attach the body with its type info, then request the declared return type.
 * The only shared state is a converter helper built once from the injected Ktorfit.
 */
package com.dorderio.multiplatform.data.gallaVex

import androidx.compose.runtime.internal.StabilityInferred
import de.jensklingenberg.ktorfit.Ktorfit
import de.jensklingenberg.ktorfit.Response
import de.jensklingenberg.ktorfit.converter.TypeData
import de.jensklingenberg.ktorfit.internal.KtorfitConverterHelper
import gallavex.model.GenerationResponse
import gallavex.model.ImageGenerationRequest
import gallavex.model.LogoGenerationRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.encodeURLPath
import io.ktor.http.takeFrom
import io.ktor.util.InternalAPI
import io.ktor.util.reflect.typeInfo

/**
 * The opt-in is required because assigning body and bodyType directly on HttpRequestBuilder is
 * Ktor internal API.
 */
@OptIn(InternalAPI::class)
@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier", "NONE_APPLICABLE", "UNUSED_PARAMETER")
@StabilityInferred(parameters = 0)
internal class _ImageServiceImpl(
  private val ktorfit: Ktorfit
) : ImageService {
  /**
   * Built once from the injected Ktorfit and shared by all four methods.
   */
  private val converterHelper: KtorfitConverterHelper = KtorfitConverterHelper(ktorfit)

  public override suspend fun generateImage(
    baseUrl: String,
    companyId: Long,
    imageGenerationRequest: ImageGenerationRequest,
  ): Response<String> {
    val requestBody: ImageGenerationRequest = imageGenerationRequest
    // The lambda only describes the request. It runs later, on the builder that converterHelper
    // creates.
    val reqData: (HttpRequestBuilder.() -> Unit) = {
      this.method = HttpMethod.Companion.parse("POST")
      url {
        // No slash is added between the Ktorfit base URL and baseUrl, so any separator has to come
        // from one of them. For example, B + "v1" + "/brand/companies/" + "42" + "/ai".
        takeFrom(ktorfit.baseUrl + baseUrl.encodeURLPath() + "/brand/companies/" + companyId.toString().encodeURLPath() + "/ai")
      }
      if (requestBody == null) {
        this.body = NullBody
        this.bodyType = typeInfo<ImageGenerationRequest>()
      } else {
        this.body = requestBody
        // bodyType tells the client's serializer which type to encode the body as.
        this.bodyType = typeInfo<ImageGenerationRequest>()
      }
    }
    // The TypeData for Response<String> picks how the reply is converted. The !! throws
    // NullPointerException if the helper returns null.
    return converterHelper.suspendRequest(TypeData.createTypeData(typeInfo = typeInfo<Response<String>>()), reqData)!!
  }

  public override suspend fun generateImageDetachedApi(
    baseUrl: String,
    companyId: Long,
    imageGenerationRequest: ImageGenerationRequest,
  ): Response<GenerationResponse> {
    val requestBody: ImageGenerationRequest = imageGenerationRequest
    val reqData: (HttpRequestBuilder.() -> Unit) = {
      this.method = HttpMethod.Companion.parse("POST")
      url {
        // For example, B + "v1/api/ai-generator/companies/42/image".
        takeFrom(ktorfit.baseUrl + baseUrl.encodeURLPath() + "/api/ai-generator/companies/" + companyId.toString().encodeURLPath() + "/image")
      }
      if (requestBody == null) {
        this.body = NullBody
        this.bodyType = typeInfo<ImageGenerationRequest>()
      } else {
        this.body = requestBody
        this.bodyType = typeInfo<ImageGenerationRequest>()
      }
    }
    // Asking for Response<GenerationResponse> deserializes the reply body into GenerationResponse
    // instead of keeping it as text.
    return converterHelper.suspendRequest(TypeData.createTypeData(typeInfo = typeInfo<Response<GenerationResponse>>()), reqData)!!
  }

  public override suspend fun generateLogo(
    baseUrl: String,
    companyId: Long,
    logoGenerationRequest: LogoGenerationRequest,
  ): Response<String> {
    val requestBody: LogoGenerationRequest = logoGenerationRequest
    val reqData: (HttpRequestBuilder.() -> Unit) = {
      this.method = HttpMethod.Companion.parse("POST")
      url {
        // For example, B + "v1/brand/companies/42/ai/logo".
        takeFrom(ktorfit.baseUrl + baseUrl.encodeURLPath() + "/brand/companies/" + companyId.toString().encodeURLPath() + "/ai/logo")
      }
      if (requestBody == null) {
        this.body = NullBody
        this.bodyType = typeInfo<LogoGenerationRequest>()
      } else {
        this.body = requestBody
        this.bodyType = typeInfo<LogoGenerationRequest>()
      }
    }
    return converterHelper.suspendRequest(TypeData.createTypeData(typeInfo = typeInfo<Response<String>>()), reqData)!!
  }

  public override suspend fun generateLogoDetachedApi(
    baseUrl: String,
    companyId: Long,
    logoGenerationRequest: LogoGenerationRequest,
  ): Response<GenerationResponse> {
    val requestBody: LogoGenerationRequest = logoGenerationRequest
    val reqData: (HttpRequestBuilder.() -> Unit) = {
      this.method = HttpMethod.Companion.parse("POST")
      url {
        // For example, B + "v1/api/ai-generator/companies/42/logo".
        takeFrom(ktorfit.baseUrl + baseUrl.encodeURLPath() + "/api/ai-generator/companies/" + companyId.toString().encodeURLPath() + "/logo")
      }
      if (requestBody == null) {
        this.body = NullBody
        this.bodyType = typeInfo<LogoGenerationRequest>()
      } else {
        this.body = requestBody
        this.bodyType = typeInfo<LogoGenerationRequest>()
      }
    }
    return converterHelper.suspendRequest(TypeData.createTypeData(typeInfo = typeInfo<Response<GenerationResponse>>()), reqData)!!
  }
}
