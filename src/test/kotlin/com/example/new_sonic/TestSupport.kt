package com.example.new_sonic

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.mediarouter.media.MediaRouter
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import stubs.server.ReplacementServer

/**
 * Launches the real MainActivity. Its coroutines run on the main thread, as on a device (the test
 * default would resume them on whichever thread finished the network call).
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Waits for [condition] while the main looper's clock moves on, so posted and delayed work runs. */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

/** The URL that the first ExoPlayer view under [v] plays, or null. */
fun playing(v: View): String? =
    (v as? PlayerView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playing(g.getChildAt(it)) } }

/** Starts the replacement server on 127.0.0.1 and points the app's one server setting at it. */
class ReplacementServerRule(
    private val loggedIn: Boolean = false,
    private val demo: Boolean = false,
    private val newerVersion: Boolean = false
) : ExternalResource() {
    lateinit var server: ReplacementServer

    override fun before() {
        server = startReplacementServer(newerVersion)
        System.setProperty(ServerSetting.PROPERTY, server.baseUrl())
        if (loggedIn) storeLogin(demo)
        // The live player's cast helper uses the app-wide media router, a static that would keep
        // the previous test's (reset) framework: each test starts with none.
        MediaRouter::class.java.getDeclaredField("sGlobal").run { isAccessible = true; set(null, null) }
    }

    override fun after() {
        server.stop()
        System.clearProperty(ServerSetting.PROPERTY)
    }

    /** The requests made to `path` on `host`, oldest first. */
    fun requests(host: String, path: String) =
        server.requests().filter { it.host() == host && it.path() == path }

    /** True when [url] is the server's own address for the CDN's [path] and the server was asked for it. */
    fun served(url: String?, path: String) =
        url == "${server.baseUrl()}/cdn.example$path" && requests("cdn.example", path).isNotEmpty()
}

/**
 * Starts the replacement server, which serves the app's own version; with [newerVersion] it serves
 * a newer one (from a copy of its data), so the start offers the update.
 */
fun startReplacementServer(newerVersion: Boolean, port: Int = 0): ReplacementServer {
    if (!newerVersion) return ReplacementServer.start(port)
    val data = Files.createTempDirectory("data").toFile()
    File("stubs/data").copyRecursively(data)
    val version = File(data, "version.json")
    version.writeText(version.readText().replace("\"version_code\": 9", "\"version_code\": 10").replace("1.1.9", "1.2.0"))
    System.setProperty("stubs.data", data.path)
    try {
        return ReplacementServer.start(port)
    } finally {
        System.clearProperty("stubs.data")
    }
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
