/*
 * Sends a blocking OkHttp POST with a Gson-serialized body and turns the reply into typed results.
 * post gives the body text, or null on a non-2xx status. The list and map helpers parse that text
 * with org.json and fall back to an empty result on any exception. Each public fetch function only
 * builds its payload, sometimes adding the stored credentials, and picks the parser. execute()
 * blocks the calling thread, so these calls belong off the main thread.
 */
package com.example.new_sonic

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/*
 * The endpoints ApiService reaches through these helpers, each on ApiService.BASE_URL, with a JSON
 * body like its other calls. The credentials and the chosen server come from AppPrefs.
 */

private fun ApiService.post(path: String, payload: Map<String, Any?>): String? {
    val request = Request.Builder()
        .url("$BASE_URL/$path")
        .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
        .build()
    // use closes the response on both branches. A network failure throws out of execute, and every
    // caller of post in this file catches that in its try block.
    return client.newCall(request).execute().use { response ->
        if (response.isSuccessful) response.body?.string()
        else {
            Log.e("ApiService", "$path failed: ${response.code}")
            null
        }
    }
}

private fun ApiService.postForList(path: String, payload: Map<String, Any?>): List<Map<String, Any>> = try {
    // A null body becomes "[]", so a failed request gives an empty list without raising. If any
    // element is not an object, getJSONObject throws and the whole list is replaced by emptyList.
    val array = JSONArray(post(path, payload) ?: "[]")
    List(array.length()) { i -> array.getJSONObject(i).toMap() }
} catch (e: Exception) {
    Log.e("ApiService", "Error in $path: $e")
    emptyList()
}

private fun ApiService.postForMap(path: String, payload: Map<String, Any?>): Map<String, Any> = try {
    // A body that is not a JSON object, for example an array, makes JSONObject throw and ends in
    // emptyMap.
    post(path, payload)?.let { JSONObject(it).toMap() } ?: emptyMap()
} catch (e: Exception) {
    Log.e("ApiService", "Error in $path: $e")
    emptyMap()
}

/**
 * Keys that are not stored are sent with a null value rather than being left out of the map.
 */
private fun ApiService.credentials(): Map<String, Any?> = mapOf(
    "username" to sharedPreferences.getString("username", null),
    "password" to sharedPreferences.getString("password", null)
)

/**
 * Each value goes through toString, so a numeric or nested value arrives as its string form, keyed
 * by whatever the server sends.
 */
private fun ApiService.categoryNames(path: String, ids: List<Int>, parentCategories: List<String>, customOrder: Boolean): Map<String, String> =
    postForMap(path, mapOf("ids" to ids, "parent_categories" to parentCategories, "custom_order" to customOrder))
        .mapValues { it.value.toString() }

/**
 * With map +, the right-hand entries replace same-named keys from the credentials. selected_url_id
 * falls back to 0 when nothing is stored.
 */
fun fetchSeriesDetails(serieId: Int, ids: List<Int>, isFromTmdb: Boolean, apiService: ApiService): Map<String, Any> =
    apiService.postForMap("series_info", apiService.credentials() + mapOf(
        "serie_id" to serieId, "ids" to ids, "tmdb_state" to isFromTmdb,
        "url" to apiService.sharedPreferences.getInt("selected_url_id", 0)
    ))

fun fetchMoreItems(categoryName: String, type: String, ids: List<Int>, page: Int, apiService: ApiService): List<Map<String, Any>> =
    apiService.postForList("more_items", mapOf("category_name" to categoryName, "type" to type, "ids" to ids, "page" to page))

/**
 * Unlike the movie and series calls, this one takes the credentials as arguments instead of
 * reading them from preferences, and url may be null.
 */
fun fetchChannelsByCategory(categoryId: Int, ids: List<Int>, username: String, password: String, url: Int?, apiService: ApiService): List<Map<String, Any>> =
    apiService.postForList("channels_by_category", mapOf(
        "category_id" to categoryId, "ids" to ids, "username" to username, "password" to password, "url" to url
    ))

fun fetchMoviesByCategory(categoryId: Int, ids: List<Int>, url: Int?, apiService: ApiService): List<Map<String, Any>> =
    apiService.postForList("movies_by_category", apiService.credentials() + mapOf("category_id" to categoryId, "ids" to ids, "url" to url))

fun fetchSeriesByCategory(categoryId: Int, ids: List<Int>, url: Int?, apiService: ApiService): List<Map<String, Any>> =
    apiService.postForList("series_by_category", apiService.credentials() + mapOf("category_id" to categoryId, "ids" to ids, "url" to url))

fun fetchChannelCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean, apiService: ApiService): Map<String, String> =
    apiService.categoryNames("channel_categories", ids, parentCategories, customOrder)

fun fetchMovieCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean, apiService: ApiService): Map<String, String> =
    apiService.categoryNames("movie_categories", ids, parentCategories, customOrder)

fun fetchSeriesCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean, apiService: ApiService): Map<String, String> =
    apiService.categoryNames("series_categories", ids, parentCategories, customOrder)

// Read with Gson, so that "genres" holds its "movies"/"series" lists as Lists.
@Suppress("UNCHECKED_CAST")
fun fetchGenresByProvider(watchProvider: String, apiService: ApiService): Map<String, Any> = try {
    // Gson reads JSON numbers in an untyped Map as Double, so a numeric field here arrives as 12.0
    // rather than 12. A null body gives emptyMap.
    apiService.post("genres_by_provider", mapOf("watch_provider" to watchProvider))
        ?.let { apiService.gson.fromJson(it, Map::class.java) as Map<String, Any> } ?: emptyMap()
} catch (e: Exception) {
    Log.e("ApiService", "Error in genres_by_provider: $e")
    emptyMap()
}

/**
 * Only the message is sent, with no credentials attached.
 */
fun fetchSendMessage(message: String, apiService: ApiService): Map<String, Any> =
    apiService.postForMap("send_message", mapOf("message" to message))
