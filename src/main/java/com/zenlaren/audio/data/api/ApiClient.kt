package com.zenlaren.audio.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** 默认接口服务器地址 */
    const val DEFAULT_SERVER = "https://api-server.example"

    @Volatile
    var baseUrl: String = ""

    /**
     * Built once on first access, so baseUrl must be set before then; later changes never apply.
     */
    val service: ApiService by lazy {
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val retrofit = Retrofit.Builder()
            .baseUrl(base)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        retrofit.create(ApiService::class.java)
    }
}
