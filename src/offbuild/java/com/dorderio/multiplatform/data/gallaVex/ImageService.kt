/*
 * Declares four suspending POST calls that generate an image or a logo for a company. Each route
 * template fills {base} from baseUrl and {companyId} from companyId, and sends the given request
 * as the body. The brand routes return the reply as a String. The api/ai-generator routes parse
 * the reply into GenerationResponse. Both are wrapped in Ktorfit's Response.
 */
package com.dorderio.multiplatform.data.gallaVex

import de.jensklingenberg.ktorfit.Response
import de.jensklingenberg.ktorfit.http.Body
import de.jensklingenberg.ktorfit.http.POST
import de.jensklingenberg.ktorfit.http.Path
import gallavex.model.GenerationResponse
import gallavex.model.ImageGenerationRequest
import gallavex.model.LogoGenerationRequest

/**
 * {base} is not a host. The implementation appends it after the Ktorfit base URL. With Ktorfit
 * base B, baseUrl "v1" and companyId 42, generateImage posts to B + "v1/brand/companies/42/ai".
 */
interface ImageService {
    /////////////////////////////////////Brand API///////////////////////////////////////////

    @POST("{base}/brand/companies/{companyId}/ai")
    suspend fun generateImage(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body imageGenerationRequest: ImageGenerationRequest
    ): Response<String>


    /////////////////////////////////////// Api  /////////////////////////////////////////////

    @POST("{base}/api/ai-generator/companies/{companyId}/image")
    suspend fun generateImageDetachedApi(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body imageGenerationRequest: ImageGenerationRequest
    ): Response<GenerationResponse>


    /////////////////////////////////////Brand API///////////////////////////////////////////

    @POST("{base}/brand/companies/{companyId}/ai/logo")
    suspend fun generateLogo(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body logoGenerationRequest: LogoGenerationRequest
    ): Response<String>


    /////////////////////////////////////// Api  /////////////////////////////////////////////

    @POST("{base}/api/ai-generator/companies/{companyId}/logo")
    suspend fun generateLogoDetachedApi(
        @Path("base") baseUrl: String,
        @Path("companyId") companyId: Long,
        @Body logoGenerationRequest: LogoGenerationRequest
    ): Response<GenerationResponse>



}
