/*
 * Sends an uncached HEAD request with five-second timeouts; 2xx and 3xx codes count as reachable.
 */
package com.example.new_sonic

import java.net.HttpURLConnection
import java.net.URL

fun isUrlReachable(url: String): Boolean {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "HEAD"
    connection.connectTimeout = 5000
    connection.readTimeout = 5000
    connection.useCaches = false

    // The finally block disconnects even when the read throws, and the exception still reaches the
    // caller.
    val responseCode = try { connection.responseCode } finally { connection.disconnect() }

    return responseCode in 200..399  // HTTP OK or redirect
}
