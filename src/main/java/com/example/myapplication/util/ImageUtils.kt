/*
 * Turns server paths for images and videos into full addresses for image loaders and intents.
 */
package com.example.myapplication.util

import com.example.myapplication.network.RetrofitClient

object ImageUtils {
    /**
     * 把服务器给的相对路径补成完整地址；完整地址原样返回，空白时返回 null。
     */
    fun resolveRemotePath(url: String?): String? {
        if (url.isNullOrBlank()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        // For example "/img/a.png" becomes baseUrl + "img/a.png"; the leading slash is removed so
        // it does not double a slash that baseUrl ends with.
        return RetrofitClient.baseUrl + url.removePrefix("/")
    }
}
