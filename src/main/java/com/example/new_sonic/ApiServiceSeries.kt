package com.example.new_sonic

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiServiceSeries {
    suspend fun getEpisodesBySeries(serieId: Int, context: Context): List<SeasonItem> {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val username = sharedPreferences.getString("username", null)
        val password = sharedPreferences.getString("password", null)
        // -1 means no URL has been selected and is still sent.
        val selectedUrlId = sharedPreferences.getInt("selected_url_id", -1)
        // Missing credentials skip the request and return no seasons.
        if (username.isNullOrEmpty() || password.isNullOrEmpty()) return emptyList()
        return try {
            val backendUrl = "https://api.backend.example/load_episodes"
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
            // Any failure gives an empty list, indistinguishable from a series with no episodes.
            e.printStackTrace()
            emptyList()
        }
    }
}
