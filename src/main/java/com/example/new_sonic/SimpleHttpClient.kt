package com.example.new_sonic

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Plain GET client of the sports feed (no token). A non-2xx status throws, so the caller's
 * Result carries it as a failure.
 */
class SimpleHttpClient {
    private val client = OkHttpClient()

    fun get(url: String): String {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return response.body?.string() ?: ""
        }
    }
}
