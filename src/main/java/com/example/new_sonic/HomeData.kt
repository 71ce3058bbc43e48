package com.example.new_sonic

import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** One ad of the ads server, shown over home at most displayTimes times, for duration seconds. */
data class Ad(val id: Int, val imageUrl: String, val displayTimes: Int, val duration: Int)

/** What the account check answers; a refusal holds no exp_date. */
data class UserInfo(val exp_date: String?)

data class MainPageMovie(val tmdbId: Int)

data class MainPageSerie(val id: Int)

data class MainPageChannel(val number: Int)

/** An expiry in epoch seconds as a date, or null when there is none. */
fun String?.formatTimestamp(): String? =
    this?.toLongOrNull()?.let { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(it * 1000)) }

suspend fun ApiService.getMainPageMovies(apiKey: String): List<MainPageMovie> =
    fetchMainPage("main_page_movies", apiKey, MainPageMovie::class.java)

suspend fun ApiService.getMainPageSeries(apiKey: String): List<MainPageSerie> =
    fetchMainPage("main_page_series", apiKey, MainPageSerie::class.java)

suspend fun ApiService.getChannels(apiKey: String): List<MainPageChannel> =
    fetchMainPage("channels", apiKey, MainPageChannel::class.java)

private suspend fun <T> ApiService.fetchMainPage(path: String, apiKey: String, type: Class<T>): List<T> =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/$path?api_key=$apiKey")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Failed to load $path: ${response.code}")
            gson.fromJson(response.body?.string() ?: "[]", TypeToken.getParameterized(List::class.java, type).type)
        }
    }
