/*
 * Hands out one ApiService per base URL. Each access re-reads the system property and returns the
 * cached service while the URL is unchanged. Otherwise it builds a new Retrofit client with Gson
 * conversion.
 */
package com.example.myapplication.network

import com.example.myapplication.api.ApiService
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * API 的 Retrofit 客户端。基础地址取自系统属性 api.base.url（以 "/" 结尾），
 * 属性改变时重新建立客户端。
 */
object RetrofitClient {
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"
    private var current: Pair<String, ApiService>? = null

    val baseUrl: String
        get() = System.getProperty("api.base.url") ?: DEFAULT_BASE_URL

    val apiService: ApiService
        @Synchronized get() {
            val url = baseUrl
            // This returns from the getter. Switching the property from one URL to another builds
            // a new service and drops the old one.
            current?.let { (cachedUrl, service) -> if (cachedUrl == url) return service }
            val service = Retrofit.Builder()
                .baseUrl(url)
                .client(OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
            current = url to service
            return service
        }
}
