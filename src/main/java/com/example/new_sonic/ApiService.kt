/*
 * Wraps the streaming backend's HTTP endpoints in suspend functions that build OkHttp requests,
 * run the blocking call on the IO dispatcher and turn JSON replies into Kotlin maps and lists.
 * Every request shares one OkHttpClient, one Gson instance and a base URL fixed at construction.
 * The private "AppPrefs" store supplies the saved username, password and selected_url_id that most
 * content calls put into their bodies, and this class only reads those keys, never writes them.
 * Replies are parsed either by the org.json-based toMap extension or by Gson. Each method that
 * sends a request itself catches its exceptions and returns an empty map, an empty list or null
 * instead, while several others only switch to Dispatchers.IO and hand this instance to top-level
 * fetch helpers.
 */
package com.example.new_sonic

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is used only to open the preferences store, since it is private and nothing else
 * here touches it; call the suspend functions from a coroutine.
 */
class ApiService(private val context: Context) {
    /**
     * One client per ApiService instance, reused by every request below, so they share its
     * connection pool; a connect, read or write step that exceeds 30 seconds throws, and the
     * calling method catches that like any other failure.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Serializes request payload maps and parses some replies; when asked for Map::class.java,
     * Gson builds nested maps and lists and reads every JSON number as a Double, unlike toMap,
     * which keeps the number objects org.json produced.
     */
    internal val gson = Gson()

    /**
     * Evaluated once when the instance is built; every endpoint assembled in this class except
     * getParentCategories appends its path to this value.
     */
    internal val BASE_URL = ServerSetting.url("https://api.streaming.example") // API base URL
    /**
     * Keys read in this class are username and password as strings and selected_url_id as an int,
     * which falls back to 0 when absent.
     */
    internal val sharedPreferences: SharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    // Helper function to recursively convert JSONObject to Map
    fun JSONObject.toMap(): Map<String, Any> {
        // Only nested JSONObject values are converted recursively; JSONArray values are stored as
        // JSONArray, and JSON null stays as the JSONObject.NULL sentinel because get never returns
        // a Kotlin null, so callers must handle both themselves. Example: {"a":1,"b":{"c":[2]}}
        // becomes a→1, b→(c→JSONArray [2]).
        val map = mutableMapOf<String, Any>()
        // mutableMapOf keeps insertion order, so entries follow the order in which keys() yields
        // them.
        keys().forEach { key ->
            val value = get(key)
            map[key] = when (value) {
                is JSONObject -> value.toMap()
                else -> value ?: return@forEach
            }
        }
        return map
    }

    /**
     * Posts the credentials as a form-encoded body to /login and returns the top-level reply
     * object as a map. A non-2xx status, an unparseable body and a network error all yield an
     * empty map, so callers cannot tell a failed login from a successful reply of {}.
     */
    suspend fun login(username: String, password: String): Map<String, Any> {
        return try {
            val formBody = FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build()

            val request = Request.Builder()
                .url("$BASE_URL/login")
                .post(formBody)
                .build()

            // Only the blocking execute and parsing run on the IO dispatcher; the request itself
            // is built on the caller's context, and use closes the response even when parsing
            // throws.
            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A missing body is treated as "{}", which parses to an empty map; a body
                        // that is a JSON array or not JSON makes the JSONObject constructor throw,
                        // and the catch below turns that into an empty map.
                        val responseBody = response.body?.string() ?: "{}"
                        val jsonObject = JSONObject(responseBody)
                        
                        jsonObject.toMap() // Return the parsed JSONObject as a Map
                    } else {
                        Log.e("ApiService", "Failed to login: ${response.code} ${response.message}")
                        emptyMap<String, Any>()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Error during login: $e")
            emptyMap<String, Any>()
        }
    }

    /**
     * Sends every entry of params as a form field to /login_code in the map's iteration order,
     * with no fixed field names; parsing and the empty-map failure rule are the same as in login.
     */
    suspend fun loginWithCode(params: Map<String, String>): Map<String, Any> {
        return try {
            val formBodyBuilder = FormBody.Builder()
            params.forEach { (key, value) -> formBodyBuilder.add(key, value) }

            val formBody = formBodyBuilder.build()

            val request = Request.Builder()
                .url("$BASE_URL/login_code")
                .post(formBody)
                .build()

            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string() ?: "{}"
                        val jsonObject = JSONObject(responseBody)
                        jsonObject.toMap() // Return the parsed JSONObject as a Map
                    } else {
                        Log.e("ApiService", "Failed to login with code: ${response.code} ${response.message}")
                        emptyMap<String, Any>()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Error during loginWithCode: $e")
            emptyMap<String, Any>()
        }
    }

    /**
     * Each null argument is left out of the form entirely rather than sent empty, while app=sonic
     * is always added; with all three null, the body carries only that one field.
     */
    suspend fun restoreWithDeviceId(deviceId: String?, macAddress: String?, macAddress2: String?): Map<String, Any> {
        return try {
            val formBodyBuilder = FormBody.Builder()
            deviceId?.let { formBodyBuilder.add("device_id", it) }
            macAddress?.let { formBodyBuilder.add("mac_adress", it) }
            macAddress2?.let { formBodyBuilder.add("mac_adress2", it) }
            formBodyBuilder.add("app", "sonic")

            val formBody = formBodyBuilder.build()

            // This request sets a fixed User-Agent header; the other requests in this class send
            // whatever OkHttp sets by default.
            val request = Request.Builder()
                .url("$BASE_URL/restore")
                .post(formBody)
                .header("User-Agent", "okhttp/4.9.0")
                .build()

            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string() ?: "{}"
                        val jsonObject = JSONObject(responseBody)
                        jsonObject.toMap() // Return the parsed JSONObject as a Map
                    } else {
                        // The error body is read here only for the log line, and the method still
                        // returns an empty map.
                        Log.e("ApiService", "Restore failed: ${response.code} ${response.body?.string()}")
                        emptyMap<String, Any>()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Error during restore: $e")
            emptyMap<String, Any>()
        }
    }

    /**
     * The ids are joined with commas straight into the query string, so [3, 7] gives
     * bouquet?ids=3,7 and an empty list gives bouquet?ids= with no value; the reply must be a JSON
     * object.
     */
    suspend fun getBouquets(ids: List<Int>): Map<String, Any> {
        return try {
            val idsParam = ids.joinToString(",")
            val request = Request.Builder()
                .url("$BASE_URL/bouquet?ids=$idsParam")
                .get()
                .build()

            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string() ?: "{}"
                        val jsonObject = JSONObject(responseBody)
                        jsonObject.toMap() // Return the parsed JSONObject as a Map
                    } else {
                        Log.e("ApiService", "Failed to get bouquets: ${response.code} ${response.message}")
                        emptyMap<String, Any>()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Error getting bouquets: $e")
            emptyMap<String, Any>()
        }
    }

    /**
     * Unlike the other endpoints, this one resolves its host through ServerSetting.url on every
     * call instead of using BASE_URL. A reply that is not an array, any element that is not an
     * object, or a host string that does not parse makes the whole call return an empty list.
     */
    suspend fun getParentCategories(
        type: String,
        custom: Boolean = true,
        kids: Boolean = false,
        specialService: Boolean = false,
        ids: List<Int> = emptyList()
    ): List<Map<String, Any>> {
        return try {

            // toHttpUrlOrNull gives null for an unparseable string, and the !! then throws into
            // the catch. Booleans become the strings true and false, so type "movies" with the
            // defaults ends in
            // get_categories?type=movies&app=sonic&custom=true&kids=false&special_service=false.
            val url = ServerSetting.url("http://203.0.113.10").toHttpUrlOrNull()!!.newBuilder()
                .addPathSegment("get_categories")
                .addQueryParameter("type", type)
                .addQueryParameter("app", "sonic")
                .addQueryParameter("custom", custom.toString())
                .addQueryParameter("kids", kids.toString())
                .addQueryParameter("special_service", specialService.toString())
                .build()

            // A non-empty ids list turns the request from a GET into a POST with the same query
            // string plus a JSON body; for example, ids [4, 9] sends {"ids":[4,9]}.
            val request = if (ids.isNotEmpty()) {
                val jsonBody = JSONObject().put("ids", JSONArray(ids)).toString()
                val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
                Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            } else {
                Request.Builder()
                    .url(url)
                    .get()
                    .build()
            }

            withContext(Dispatchers.IO) {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A missing body becomes "[]" and therefore an empty list.
                        val responseBody = response.body?.string() ?: "[]"
                        val jsonArray = JSONArray(responseBody)
                        // The cast requires every element to be an object; a single mismatch
                        // throws ClassCastException, which the catch turns into an empty list,
                        // discarding the elements already converted.
                        List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
                    } else {
                        Log.e("ApiService", "Failed to get categories: ${response.code} ${response.message}")
                        emptyList<Map<String, Any>>()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Error getting categories: $e")
            emptyList<Map<String, Any>>()
        }
    }

    /**
     * Posts movie_id with the saved credentials, selected_url_id, ids and the TMDB flag as JSON to
     * /movie_info. The whole body, credential check included, runs on the IO dispatcher, and
     * missing credentials throw into the catch, which returns an empty map.
     */
    suspend fun getMovieDetails(movieId: Int, ids: List<Int>, isFromTmdb: Boolean = false): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            try {
                val username = sharedPreferences.getString("username", null)
                val password = sharedPreferences.getString("password", null)
                val selectedUrl = sharedPreferences.getInt("selected_url_id", 0)

                if (username == null || password == null) {
                    throw Exception("Username or password not found in shared preferences")
                }

                val payload = mapOf(
                    "movie_id" to movieId,
                    "username" to username,
                    "password" to password,
                    "ids" to ids,
                    "url" to selectedUrl,
                    "tmdb_state" to isFromTmdb
                )

                // Gson writes ids as a JSON array and isFromTmdb as a boolean, so with no saved
                // URL id the body holds "url":0 and, with the default flag, "tmdb_state":false.
                val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$BASE_URL/movie_info")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // A null body makes fromJson return null, which fails the non-null cast and so
                    // reaches the catch as an empty map; a reply that is not a JSON object fails
                    // the same way.
                    gson.fromJson(response.body?.string(), Map::class.java) as Map<String, Any>
                } else {
                    println("Failed to get movie details: ${response.code} ${response.body?.string()}")
                    emptyMap<String, Any>()
                }
            } catch (e: Exception) {
                println("Error getting movie details: $e")
                emptyMap<String, Any>()
            }
        }
    }

    /**
     * Uses the same credential check and Gson parsing as getMovieDetails, posting channel_id and
     * the selected URL id to /channel_info.
     */
    suspend fun getChannelDetails(channelId: Int): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            try {
                val username = sharedPreferences.getString("username", null)
                val password = sharedPreferences.getString("password", null)
                val selectedUrl = sharedPreferences.getInt("selected_url_id", 0)

                if (username == null || password == null) {
                    throw Exception("Username or password not found in shared preferences")
                }

                val payload = mapOf(
                    "channel_id" to channelId,
                    "username" to username,
                    "password" to password,
                    "url" to selectedUrl
                )

                val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$BASE_URL/channel_info")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    gson.fromJson(response.body?.string(), Map::class.java) as Map<String, Any>
                } else {
                    println("Failed to get channel details: ${response.code} ${response.body?.string()}")
                    emptyMap<String, Any>()
                }
            } catch (e: Exception) {
                println("Error getting channel details: $e")
                emptyMap<String, Any>()
            }
        }
    }

    /**
     * Works like getChannelDetails but sends no selected_url_id; the /get_epg reply must be a JSON
     * object, because Gson is asked for a Map.
     */
    suspend fun getChannelEpg(channelId: Int): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            try {
                val username = sharedPreferences.getString("username", null)
                val password = sharedPreferences.getString("password", null)

                if (username == null || password == null) {
                    throw Exception("Username or password not found in shared preferences")
                }

                val payload = mapOf(
                    "channel_id" to channelId,
                    "username" to username,
                    "password" to password
                )

                val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$BASE_URL/get_epg")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    gson.fromJson(response.body?.string(), Map::class.java) as Map<String, Any>
                } else {
                    println("Failed to get channel epg: ${response.code} ${response.body?.string()}")
                    emptyMap<String, Any>()
                }
            } catch (e: Exception) {
                println("Error getting channel epg: $e")
                emptyMap<String, Any>()
            }
        }
    }

    /**
     * Switches to the IO dispatcher and passes this instance to fetchSeriesDetails, whose result
     * is returned as is.
     */
    suspend fun getSeriesDetails(serieId: Int, ids: List<Int>, isFromTmdb: Boolean = false): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            fetchSeriesDetails(serieId, ids, isFromTmdb, this@ApiService)
        }
    }



    /**
     * Missing credentials return early from the withContext block instead of throwing, which leads
     * to the same empty map as the throwing variants above.
     */
    suspend fun getEpisodesBySeries(serieId: Int): Map<String, Any> {
        return withContext(Dispatchers.IO) {
            try {
                val username = sharedPreferences.getString("username", null)
                val password = sharedPreferences.getString("password", null)
                val selectedUrl = sharedPreferences.getInt("selected_url_id", 0)

                if (username == null || password == null) {
                    println("Error: Missing username or password")
                    return@withContext emptyMap<String, Any>()
                }

                val payload = mapOf(
                    "serie_id" to serieId,
                    "username" to username,
                    "password" to password,
                    "url" to selectedUrl
                )

                val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$BASE_URL/load_episodes")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    gson.fromJson(response.body?.string(), Map::class.java) as Map<String, Any>
                } else {
                    println("Failed to get episodes: ${response.code} ${response.body?.string()}")
                    emptyMap<String, Any>()
                }
            } catch (e: Exception) {
                println("Error getting episodes by series: $e")
                emptyMap<String, Any>()
            }
        }
    }

    /**
     * Posts a paged search to /search with the saved credentials and the selected URL id. The
     * reply must be a JSON array of objects, each converted with toMap, and any other shape or
     * failure gives an empty list.
     */
    suspend fun search(query: String, ids: List<Int>, type: String, provider: String?, page: Int): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            try {
                val username = sharedPreferences.getString("username", null)
                val password = sharedPreferences.getString("password", null)
                val selectedUrl = sharedPreferences.getInt("selected_url_id", 0)

                if (username == null || password == null) {
                    println("Error: Missing username or password")
                    return@withContext emptyList() // Return an empty list if credentials are missing
                }

                // The mixed value types make this a MutableMap<String, Any>, which is what lets
                // provider be added after construction.
                val payload = mutableMapOf(
                    "query" to query,
                    "ids" to ids,
                    "type" to type,
                    "page" to page,
                    "username" to username,
                    "password" to password,
                    "url" to selectedUrl
                )
                // When provider is null the key is left out of the JSON altogether.
                if (provider != null) payload["provider"] = provider

                val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$BASE_URL/search")
                    .post(requestBody)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val jsonString = response.body?.string() ?: "[]"
                    val jsonArray = JSONArray(jsonString)
                    List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
                } else {
                    println("Failed to search: ${response.code} ${response.body?.string()}")
                    emptyList<Map<String, Any>>()
                }
            } catch (e: Exception) {
                println("Error during search: $e")
                emptyList<Map<String, Any>>()
            }
        }
    }

 
   /**
    * Runs fetchMoreItems on the IO dispatcher with this instance, passing all four arguments
    * through unchanged.
    */
   suspend fun moreItems(categoryName: String, type: String, ids: List<Int>, page: Int): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        fetchMoreItems(categoryName, type, ids, page, this@ApiService)
    }
}

    /**
     * Matches type case-insensitively, so "Movies" and "MOVIES" both reach getMoviesByCategory.
     * Only the channel branch needs the saved username and password, while movie and series
     * lookups pass just the selected URL id, which is 0 when none is saved. An unknown type
     * returns an empty list without sending a request. The preferences are read on the caller's
     * dispatcher, before the delegate switches to IO.
     */
    suspend fun getItemsByCategory(type: String, categoryId: Int, ids: List<Int>): List<Map<String, Any>> {
        val username = sharedPreferences.getString("username", null)
        val password = sharedPreferences.getString("password", null)
        val selectedUrl = sharedPreferences.getInt("selected_url_id", 0)

        return when (type.lowercase()) {
            "movies" -> getMoviesByCategory(categoryId, ids, selectedUrl)
            "series" -> getSeriesByCategory(categoryId, ids, selectedUrl)
            "channels" -> if (username != null && password != null) {
                getChannelsByCategory(categoryId, ids, username, password, selectedUrl)
            } else {
                println("Missing credentials for fetching channels")
                emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * Posts only actor_id, without credentials, to /actor_movies and expects a JSON array of
     * objects.
     */
    suspend fun getActorMovies(actorId: Int): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            try {
                val payload = gson.toJson(mapOf("actor_id" to actorId))
                val requestBody = payload.toRequestBody("application/json".toMediaType())

                val request = Request.Builder().url("$BASE_URL/actor_movies").post(requestBody).build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val jsonString = response.body?.string() ?: "[]"
                    val jsonArray = JSONArray(jsonString)
                    List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
                } else {
                    println("Failed to get actor movies: ${response.code}")
                    // The failure path closes the response explicitly; on the success path,
                    // OkHttp's string() consumes and closes the body.
                    response.close()
                    emptyList<Map<String, Any>>()
                }
            } catch (e: Exception) {
                println("Error in getActorMovies: $e")
                emptyList<Map<String, Any>>()
            }
        }
    }

    /**
     * Behaves like getActorMovies but targets /actor_series.
     */
    suspend fun getActorSeries(actorId: Int): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            try {
                val payload = gson.toJson(mapOf("actor_id" to actorId))
                val requestBody = payload.toRequestBody("application/json".toMediaType())

                val request = Request.Builder().url("$BASE_URL/actor_series").post(requestBody).build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val jsonString = response.body?.string() ?: "[]"
                    val jsonArray = JSONArray(jsonString)
                    List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
                } else {
                    println("Failed to get actor series: ${response.code}")
                    response.close()
                    emptyList<Map<String, Any>>()
                }
            } catch (e: Exception) {
                println("Error in getActorSeries: $e")
                emptyList<Map<String, Any>>()
            }
        }
    }

    /**
     * Hands the credentials and the nullable URL id unchanged to fetchChannelsByCategory and runs
     * it on the IO dispatcher.
     */
    suspend fun getChannelsByCategory(categoryId: Int, ids: List<Int>, username: String, password: String, url:Int?): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            fetchChannelsByCategory(categoryId, ids, username, password,url, this@ApiService)

        }
    }

    /**
     * Runs fetchMoviesByCategory on the IO dispatcher with this instance.
     */
    suspend fun getMoviesByCategory(categoryId: Int, ids: List<Int>, url:Int?): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            fetchMoviesByCategory(categoryId, ids, url, this@ApiService)
        }
    }

    /**
     * Runs fetchSeriesByCategory on the IO dispatcher with this instance.
     */
    suspend fun getSeriesByCategory(categoryId: Int, ids: List<Int>, url:Int?): List<Map<String, Any>> {
        return withContext(Dispatchers.IO) {
            fetchSeriesByCategory(categoryId, ids, url, this@ApiService)
        }
    }

    /**
     * Routes by lower-cased type to the matching category fetcher and returns its Map<String,
     * String> unchanged, or an empty map for any other type. Every call also prints
     * parentCategories to standard output.
     */
    suspend fun getCategories(ids: List<Int>, type: String, parentCategories: List<String>, customOrder: Boolean = false):Map<String, String>{
        println(parentCategories)
        return when (type.lowercase()) {
            "movies" -> getMovieCategories(ids,parentCategories, customOrder)
            "series" -> getSeriesCategories(ids,parentCategories, customOrder)
            "channels" -> getChannelCategories(ids, parentCategories,customOrder)
            else -> emptyMap()
        }
    } 
    
    /**
     * Runs fetchChannelCategories on the IO dispatcher with this instance.
     */
    suspend fun getChannelCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean = false): Map<String, String> {
        return withContext(Dispatchers.IO) {
            fetchChannelCategories(ids, parentCategories, customOrder, this@ApiService)
        }
    }

    
    /**
     * Runs fetchMovieCategories on the IO dispatcher with this instance.
     */
    suspend fun getMovieCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean = false): Map<String, String> {
        return withContext(Dispatchers.IO) {
            fetchMovieCategories(ids, parentCategories, customOrder, this@ApiService)
        }
    }
    
    /**
     * Runs fetchSeriesCategories on the IO dispatcher with this instance.
     */
    suspend fun getSeriesCategories(ids: List<Int>, parentCategories: List<String>, customOrder: Boolean = false): Map<String, String> {
        return withContext(Dispatchers.IO) {
            fetchSeriesCategories(ids, parentCategories, customOrder, this@ApiService)
        }
    }

 
     /**
      * Sends a GET to /sonic_native_version and parses the object with Gson, so any numeric fields
      * arrive as Double. A missing body becomes {} and therefore an empty map, which is also what
      * any error returns.
      */
     suspend fun getVersion(): Map<String, Any> {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/sonic_native_version")
                .get()
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "{}"
                gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
            } else {
                println("Failed to get version: ${response.code} ${response.body?.string()}")
                mapOf()
            }
        } catch (e: Exception) {
            println("Error getting version: $e")
            mapOf()
        }
    }
}

               
    
    
    /**
     * Asks /get_ads for the current ad and turns its value into an absolute image URL. Returns
     * null when the request fails, the body is missing or the reply has no ad key.
     */
    suspend fun fetchAd(): String? {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/get_ads")
                    .get()
                    .build()

                // Send the request and get the response
                val response = client.newCall(request).execute()

                // The ad value is appended without encoding, so a value of promo.png becomes
                // BASE_URL followed by /static/ads/promo.png.
                if (response.isSuccessful) {
                    // Parse the response body
                    val responseBody = response.body?.string() ?: "{}"
                    
                    // Assuming the API returns a JSON object like this:
                    // {
                    //   "ad": "image1.jpg"  // Just the image filename
                    // }
                    val adData = JSONObject(responseBody)
                    
                    // Check if the response contains the 'ad' field
                    if (adData.has("ad")) {
                        "$BASE_URL/static/ads/" + adData.getString("ad") // Return the full ad image URL
                    } else {
                        null // If no ad data found
                    }
                } else {
                    println("Failed to fetch ad: ${response.code} ${response.body?.string()}")
                    null
                }
            } catch (e: Exception) {
                println("Error fetching ad: $e")
                null
            }
        }
    }

/**
 * Runs fetchGenresByProvider on the IO dispatcher with this instance.
 */
suspend fun getGenresByProvider(watchProvider: String): Map<String, Any> {
    return withContext(Dispatchers.IO) {
        fetchGenresByProvider(watchProvider, this@ApiService)
    }
}

/**
 * Builds the JSON with org.json rather than Gson. ids is included only when non-empty, so the
 * default call sends just watch_provider, genre and type, while ids [5] adds "ids":[5]. The reply
 * must be an array of objects.
 */
suspend fun getItemsByGenreAndProvider(
    watchProvider: String,
    genre: String,
    contentType: String,
    ids: List<Int> = emptyList()
): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("watch_provider", watchProvider)
                put("genre", genre)
                put("type", contentType)
                if (ids.isNotEmpty()) put("ids", JSONArray(ids))
            }

            val requestBody = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .url("$BASE_URL/items_by_genre_and_provider")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val itemArray = JSONArray(responseBody)
                List(itemArray.length()) { i -> (itemArray.get(i) as JSONObject).toMap() }
            } else {
                println("Failed to fetch items: ${response.code} ${response.body?.string()}")
                emptyList<Map<String, Any>>()
            }
        } catch (e: Exception) {
            println("Error fetching items by genre and provider: $e")
            emptyList<Map<String, Any>>()
        }
    }
}

/**
 * Sends a POST with an empty form body rather than a GET and converts the returned array of
 * objects with toMap.
 */
suspend fun getSpacetoonFeatured(): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val formBody = FormBody.Builder()
                .build()
            
            val request = Request.Builder()
                .url("$BASE_URL/featured_spacetoon")
                .post(formBody)
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val itemArray = JSONArray(responseBody)
                List(itemArray.length()) { i -> (itemArray.get(i) as JSONObject).toMap() }
            } else {
                println("Failed to fetch items: ${response.code} ${response.body?.string()}")
                emptyList<Map<String, Any>>()
            }
        } catch (e: Exception) {
            println("Error fetching Spacetoon Featured: $e")
            emptyList<Map<String, Any>>()
        }
    }
}

/**
 * Runs fetchSendMessage on the IO dispatcher with this instance and returns whatever map it
 * produces.
 */
suspend fun sendMessage(message: String): Map<String, Any> {
    return withContext(Dispatchers.IO) {
        fetchSendMessage(message, this@ApiService)
    }
}

/**
 * Sends the id list with the saved credentials but, unlike most credentialed calls, no
 * selected_url_id. Missing credentials return an empty list before any request is made.
 */
suspend fun getMoviesByIds(movieIds: List<Int>): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val username = sharedPreferences.getString("username", null)
            val password = sharedPreferences.getString("password", null)
            
            if (username == null || password == null) {
                println("Error: Missing username or password")
                return@withContext emptyList()
            }
            
            val payload = mapOf(
                "ids" to movieIds,
                "username" to username,
                "password" to password
            )
            
            val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url("$BASE_URL/movies_by_ids")
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(responseBody)
                List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
            } else {
                println("Failed to get movies by IDs: ${response.code} ${response.body?.string()}")
                emptyList<Map<String, Any>>()
            }
        } catch (e: Exception) {
            println("Error getting movies by IDs: $e")
            emptyList<Map<String, Any>>()
        }
    }
}

/**
 * Behaves like getMoviesByIds but targets /series_by_ids.
 */
suspend fun getSeriesByIds(seriesIds: List<Int>): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val username = sharedPreferences.getString("username", null)
            val password = sharedPreferences.getString("password", null)
            
            if (username == null || password == null) {
                println("Error: Missing username or password")
                return@withContext emptyList()
            }
            
            val payload = mapOf(
                "ids" to seriesIds,
                "username" to username,
                "password" to password
            )
            
            val requestBody = gson.toJson(payload).toRequestBody("application/json".toMediaType())
            
            val request = Request.Builder()
                .url("$BASE_URL/series_by_ids")
                .post(requestBody)
                .build()
            
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(responseBody)
                List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
            } else {
                println("Failed to get series by IDs: ${response.code} ${response.body?.string()}")
                emptyList<Map<String, Any>>()
            }
        } catch (e: Exception) {
            println("Error getting series by IDs: $e")
            emptyList<Map<String, Any>>()
        }
    }
}

/**
 * Sends a GET to /listUrls without credentials and converts the returned array of objects with
 * toMap.
 */
suspend fun listUrls(): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$BASE_URL/listUrls")
                .get()
                .build()
            
            val response = client.newCall(request).execute()
            
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "[]"
                val jsonArray = JSONArray(responseBody)
                List(jsonArray.length()) { i -> (jsonArray.get(i) as JSONObject).toMap() }
            } else {
                println("Failed to list URLs: ${response.code} ${response.body?.string()}")
                emptyList<Map<String, Any>>()
            }
        } catch (e: Exception) {
            println("Error listing URLs: $e")
            emptyList<Map<String, Any>>()
        }
    }
}

/**
 * Builds a GET to /kids_special_service with each flag as a true or false query parameter, plus
 * app, external_fetch and the saved username. A username that was never saved is passed to
 * addQueryParameter as null. The URL is built on the caller's context, and only the call runs on
 * the IO dispatcher.
 */
suspend fun getKidsSpecialService(isKids: Boolean = false, enabled: Boolean = true, isPanda: Boolean = false): List<Map<String, Any>> {
    return try {
        val username = sharedPreferences.getString("username", null)

        // Construct the URL with query parameters
        val url = "$BASE_URL/kids_special_service".toHttpUrlOrNull()!!.newBuilder()
            .addQueryParameter("is_kids", isKids.toString())
            .addQueryParameter("enabled", enabled.toString())
            .addQueryParameter("ispanda", isPanda.toString())
            .addQueryParameter("app", "sonic")
            .addQueryParameter("username", username)
            .addQueryParameter("external_fetch", "true")
            .build()

        // Build the GET request
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: "[]"

                    // Parse the response into a List<Map<String, Any>>
                    val jsonArray = JSONArray(responseBody)
                    // getJSONObject throws for any element that is not an object, and the outer
                    // catch turns that into an empty list.
                    List(jsonArray.length()) { i -> jsonArray.getJSONObject(i).toMap() }
                } else {
                    Log.e("ApiService", "Failed to get kids special service: ${response.code} ${response.message}")
                    emptyList<Map<String, Any>>()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("ApiService", "Error during getKidsSpecialService: $e")
        emptyList<Map<String, Any>>()
    }
}


}
