/*
 * Fetches channel-style item lists and a channel's programme guide from the backend by JSON POST,
 * using the username, password and selected URL id stored in the "AppPrefs" preferences. Each
 * public suspend function reads the credentials and builds a JSON body. It then runs the blocking
 * request on Dispatchers.IO, where post returns the body text and a parse function turns it into
 * ChannelItem or EpgItem objects. Exceptions from building, sending or parsing are caught there
 * and become an empty list, so callers never see a failure.
 */
package com.example.new_sonic

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiServicePlayer {
    /**
     * One client is shared by every call in this object, so its connection pool is reused.
     */
    private val client = OkHttpClient()

    // POSTs the JSON body; a failed request gives null.
    private fun post(serverUrl: String, requestBody: String): String? {
        val request = Request.Builder()
            .url(serverUrl)
            .post(requestBody.toRequestBody("application/json".toMediaType()))
            .build()
        // A non-2xx status gives null, but a network error throws from execute; the public callers
        // catch that. The body is read inside use, before the response is closed.
        client.newCall(request).execute().use { response ->
            return if (response.isSuccessful) response.body?.string() else null
        }
    }

    /**
     * A null or empty body becomes an empty list in parseItemsJson.
     */
    private fun fetchItemsByCategory(serverUrl: String, requestBody: String): List<ChannelItem> =
        parseItemsJson(post(serverUrl, requestBody))

    /**
     * A body that is not a JSON object throws JSONException here, which getChannelEpg turns into
     * an empty list.
     */
    private fun fetchEpgByChannel(serverUrl: String, requestBody: String): List<EpgItem> =
        post(serverUrl, requestBody)?.let { parseEpgJson(JSONObject(it)) } ?: emptyList()

    /**
     * type picks the endpoint. Null or empty credentials, or an unknown type, return an empty list
     * before any request is built.
     */
    suspend fun getItemsByCategory(type: String, categoryId: Int, channelIds: List<Int>, context: Context): List<ChannelItem> {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val username = sharedPreferences.getString("username", null)
        val password = sharedPreferences.getString("password", null)
        // -1 means no URL was chosen; it is still sent as the "url" field.
        val selectedUrlId = sharedPreferences.getInt("selected_url_id", -1)

        if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
            return emptyList()
        }

        // Only "channels", "movies" and "series" lead to a request; any other type returns
        // immediately.
        val serverUrl = when (type) {
            "channels" -> ServerSetting.url("https://api.backend.example/channels_by_category")
            "movies" -> ServerSetting.url("https://api.backend.example/channels_by_category")
            "series" -> ServerSetting.url("https://placeholder-api.example/get_series")
            else -> return emptyList()
        }

        return try {
            // Credentials are JSON-quoted so that quotes or backslashes cannot break the body
            val requestBody = """{
                "category_id": $categoryId,
                "username": ${JSONObject.quote(username)},
                "password": ${JSONObject.quote(password)},
                "url": $selectedUrlId
            }""".trimIndent()
            // execute blocks, so it must stay off the caller's thread.
            withContext(Dispatchers.IO) {
                fetchItemsByCategory(serverUrl, requestBody)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so an error looks the same as an empty category.
            e.printStackTrace()
            emptyList()
        }
    }

    @Throws(JSONException::class)
    private fun parseItemsJson(json: String?): List<ChannelItem> {
        if (json.isNullOrEmpty()) return emptyList()
        val jsonArray = JSONArray(json)
        val items = mutableListOf<ChannelItem>()
        for (i in 0 until jsonArray.length()) {
            val itemJson = jsonArray.getJSONObject(i)
            val id = itemJson.optInt("id", -1)
            val displayName = itemJson.optString("displayName", "Unknown")
            val icon = itemJson.optString("icon", null)
            val sourceUrl = itemJson.optString("source_url", "")
            items.add(ChannelItem(id, displayName, icon, sourceUrl))
        }
        return items
    }

    /**
     * Only null credentials stop the request here, so empty stored strings are still sent.
     */
    suspend fun getChannelEpg(channelId: Int, context: Context): List<EpgItem> {
        return try {
            val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val username = sharedPreferences.getString("username", null)
            val password = sharedPreferences.getString("password", null)
            // Without stored credentials no request is made, as for the items.
            if (username == null || password == null) return emptyList()
            val serverUrl = ServerSetting.url("https://api.backend.example/get_epg")
            // Credentials are JSON-quoted so that quotes or backslashes cannot break the body
            val requestBody = """{
                "channel_id": $channelId,
                "username": ${JSONObject.quote(username)},
                "password": ${JSONObject.quote(password)}
            }""".trimIndent()
            withContext(Dispatchers.IO) {
                fetchEpgByChannel(serverUrl, requestBody)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Reads the "epg" array; a missing array gives an empty list. Fresh formatters on each call
     * mean no SimpleDateFormat is shared across threads. Times are read in the default locale and
     * time zone.
     */
    @Throws(JSONException::class)
    private fun parseEpgJson(json: JSONObject): List<EpgItem> {
        val epgItems = mutableListOf<EpgItem>()
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val outputFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val epgArray = json.optJSONArray("epg") ?: JSONArray()

        for (i in 0 until epgArray.length()) {
            val epgObj = epgArray.getJSONObject(i)
            val startStr = epgObj.optString("start", "").trim()
            val endStr = epgObj.optString("end", "").trim()
            var startDate: Date? = null
            var endDate: Date? = null
            // Each time is parsed on its own, so a bad value drops only that time, not the entry.
            try { if (startStr.isNotEmpty()) startDate = inputFormat.parse(startStr) } catch (e: Exception) { }
            try { if (endStr.isNotEmpty()) endDate = inputFormat.parse(endStr) } catch (e: Exception) { }

            val title = epgObj.optString("title", "Unknown Title")
            val description = epgObj.optString("description", "No description")
            // A start whose time part is 21:05:00 shows as "21:05"; a missing or unparseable one
            // shows "--:--" with a null Date.
            val start = startDate?.let { outputFormat.format(it) } ?: "--:--"
            val end = endDate?.let { outputFormat.format(it) } ?: "--:--"

            // Both the display strings and the parsed Dates are kept; either Date may be null.
            epgItems.add(EpgItem(title, description, start, end, startDate, endDate))
        }
        return epgItems
    }

}
