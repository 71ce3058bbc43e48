package com.example.new_sonic

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.rules.ExternalResource
import stubs.server.ReplacementServer

/** Starts the replacement server on 127.0.0.1 and points the app's one server setting at it. */
class ReplacementServerRule : ExternalResource() {
    lateinit var server: ReplacementServer

    override fun before() {
        server = ReplacementServer.start(0)
        System.setProperty(ServerSetting.PROPERTY, server.baseUrl())
    }

    override fun after() {
        server.stop()
        System.clearProperty(ServerSetting.PROPERTY)
    }

    /** The requests made to `path` on `host`, oldest first. */
    fun requests(host: String, path: String) =
        server.requests().filter { it.host() == host && it.path() == path }
}

/**
 * Stores what a successful login stores (the activation server always refuses, so tests begin
 * behind the login, as a device that has logged in before would).
 */
fun storeLogin(demo: Boolean = false, bouquets: Map<String, Int> = mapOf("Basic" to 1, "Sports" to 2, "Kids" to 3)) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
        .putInt("user_id", 7)
        .putString("exp_date", "1893456000")
        .putString("username", "u7")
        .putString("password", "p7")
        .putString("bouquet_names", JSONObject(bouquets as Map<*, *>).toString())
        .putStringSet("bouquet_ids", bouquets.values.map { it.toString() }.toSet())
        .putString("id_bool_map", JSONObject(bouquets.values.associate { it.toString() to true } as Map<*, *>).toString())
        .putBoolean("demo", demo)
        .commit()
}
