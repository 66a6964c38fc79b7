/*
 * Retrofit endpoints reached through ApiClient.service. Login and register post JSON bodies and
 * return the user wrapped in ApiResult. The update check sends the client version code as a query
 * parameter.
 */
package com.zenlaren.audio.data.api

import com.zenlaren.audio.update.UpdateManager
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("api/auth/login")
    suspend fun login(@Body body: ApiLoginRequest): ApiResult<ApiUser>

    @POST("api/auth/register")
    suspend fun register(@Body body: ApiRegisterRequest): ApiResult<ApiUser>

    /** 检查是否有新版本 */
    @GET("api/app/latest")
    suspend fun checkUpdate(@Query("clientVersionCode") clientVersionCode: Int): ApiResult<UpdateManager.UpdateInfo>
}
