/*
 * Sends a HEAD request with five-second connect and read timeouts and treats any 2xx or 3xx status
 * as reachable.
 */
package com.example.new_sonic

import java.net.HttpURLConnection
import java.net.URL

suspend fun checkUrlReachable(url: String): Boolean {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "HEAD"
    connection.connectTimeout = 5000
    connection.readTimeout = 5000
    connection.useCaches = false
    // The connection is closed even when reading the status throws, and that exception still
    // reaches the caller.
    val responseCode = try { connection.responseCode } finally { connection.disconnect() }
    return responseCode in 200..399
}
