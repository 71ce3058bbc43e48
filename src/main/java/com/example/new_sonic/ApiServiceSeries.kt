/*
 * Loads a series' seasons and episodes. getEpisodesBySeries returns an empty list when either
 * stored credential is null or empty; otherwise it builds the JSON body and runs
 * fetchEpisodesBySeries on Dispatchers.IO. Any exception the fetch throws is logged and becomes an
 * empty list, including its error for a non-2xx status and JSON errors.
 */
package com.example.new_sonic

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ApiServiceSeries {
    suspend fun getEpisodesBySeries(serieId: Int, context: Context): List<SeasonItem> {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val username = sharedPreferences.getString("username", null)
        val password = sharedPreferences.getString("password", null)
        // -1 is sent as "url" when no URL was selected.
        val selectedUrlId = sharedPreferences.getInt("selected_url_id", -1)
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return emptyList()
        return try {
            val backendUrl = ServerSetting.url("https://api.backend.example/load_episodes")
            // Credentials are JSON-quoted so that quotes or backslashes cannot break the body
            val requestBody = """
                {
                    "serie_id": $serieId,
                    "username": ${JSONObject.quote(username)},
                    "password": ${JSONObject.quote(password)},
                    "url": $selectedUrlId
                }
            """.trimIndent()
            withContext(Dispatchers.IO) {
                fetchEpisodesBySeries(backendUrl, requestBody)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}

/**
 * Posts [requestBody] to [backendUrl] and reads its `seasons`, each with its `seasonName` and
 * `episodes` (`title`, `source_url`). A failed request throws.
 */
fun fetchEpisodesBySeries(backendUrl: String, requestBody: String): List<SeasonItem> {
    val request = Request.Builder()
        .url(backendUrl)
        .post(requestBody.toRequestBody("application/json".toMediaType()))
        .build()
    // A new OkHttpClient is built for each call rather than shared.
    val body = OkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException("load_episodes failed: ${response.code}")
        // A missing body becomes "", which JSONObject rejects, so the caller returns an empty
        // list.
        response.body?.string() ?: ""
    }
    // No "seasons" array gives an empty list rather than an error.
    val seasons = JSONObject(body).optJSONArray("seasons") ?: return emptyList()
    return List(seasons.length()) { i ->
        val season = seasons.getJSONObject(i)
        val episodes = season.optJSONArray("episodes")
        SeasonItem(
            seasonName = season.optString("seasonName"),
            episodes = List(episodes?.length() ?: 0) { j ->
                val episode = episodes!!.getJSONObject(j)
                // optString without a default gives "" for a missing title or source_url.
                EpisodeItem(title = episode.optString("title"), sourceUrl = episode.optString("source_url"))
            }
        )
    }
}
