package com.example.new_sonic

/**
 * The one setting that points every server the app calls at another address. Unset (as on a
 * device), each URL stays the literal written where it is used. Set the system property
 * `new_sonic.server` (e.g. "http://127.0.0.1:8080") and `https://host/path` becomes
 * `http://127.0.0.1:8080/host/path`, so one replacement server can answer for every host.
 */
object ServerSetting {
    const val PROPERTY = "new_sonic.server"

    fun url(literal: String): String {
        val base = System.getProperty(PROPERTY)?.trimEnd('/') ?: return literal
        return "$base/${literal.substringAfter("://")}"
    }
}
