package com.zenlaren.audio.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** 默认接口服务器地址 */
    const val DEFAULT_SERVER = "https://api-server.example"

    @Volatile
    var baseUrl: String = ""

    private var built: Pair<String, ApiService>? = null

    /**
     * Built on first access and again whenever baseUrl has changed since, so requests always go to
     * the current baseUrl.
     */
    val service: ApiService
        @Synchronized get() {
        // Read once, so the service is stored under the address it was built for.
        val baseUrl = baseUrl
        built?.let { if (it.first == baseUrl) return it.second }
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val retrofit = Retrofit.Builder()
            .baseUrl(base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(ApiService::class.java).also { built = baseUrl to it }
    }
}
