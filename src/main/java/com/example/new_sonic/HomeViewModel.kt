/*
 * Holds the home screen's state as Compose state and fills it either from a SharedPreferences
 * cache or, on a cache miss, from five network requests started together, whose results are
 * written back to that cache. loadData is the entry point: it returns early when data is already
 * loaded or the cache holds all three id lists; otherwise it launches a coroutine that awaits each
 * result in turn and steps progress from 0.33 to 1.0. A separate ad flow fetches ads once and
 * keeps those with displays left in "AdsPrefs". The overlay then steps through them by
 * currentAdIndex, lowering each ad's stored count as it is dismissed.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class HomeViewModel : ViewModel() {

    var moviesIds by mutableStateOf<List<Int>>(emptyList())
    var seriesIds by mutableStateOf<List<Int>>(emptyList())
    var channelsIds by mutableStateOf<List<Int>>(emptyList())
    var specialServices by mutableStateOf<List<Map<String, Any>>>(emptyList())
    var isLoading by mutableStateOf(true)
    var progress by mutableFloatStateOf(0f)
    /**
     * Set only after a successful cache read or a complete network load; it is not Compose state,
     * so the UI never observes it.
     */
    private var isDataLoaded = false
    var expDate by mutableStateOf("")
    var hideMatureContent by mutableStateOf(false)
    
    // Ads state
    var adsToShow by mutableStateOf<List<Ad>>(emptyList())
    /**
     * Index into adsToShow for the overlay; it is reset to 0 when the last ad is dismissed.
     */
    var currentAdIndex by mutableStateOf(0)
    var showAdsOverlay by mutableStateOf(false)
    /**
     * Set before the request starts, so a failed or empty fetch is not retried while this
     * ViewModel lives.
     */
    private var adsFetched = false

    // The stored login's username, sent as the key by the account check and the home loaders.
    private var apiKey = ""

    fun loadData(apiService: ApiService, context: Context) {
        android.util.Log.d("HomeViewModel", "loadData called. isDataLoaded=$isDataLoaded, isLoading=$isLoading")
        
        // Repeated calls, for example when the screen is shown again, only clear the spinner and
        // make no new requests.
        if (isDataLoaded) {
            android.util.Log.d("HomeViewModel", "Data already loaded, skipping. Setting isLoading=false")
            isLoading = false
            return
        }
        
        // The cache read runs synchronously on the caller's thread, so a hit fills every list
        // before this call returns.
        if (loadFromCache(context)) {
            android.util.Log.d("HomeViewModel", "Loaded from cache")
            isDataLoaded = true
            isLoading = false
            return
        }

        android.util.Log.d("HomeViewModel", "No cache found, loading from API...")
        // Must be assigned before the coroutine starts, because the account check and the service
        // calls read this field; with no stored username it becomes an empty string.
        apiKey = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("username", null).orEmpty()
        viewModelScope.launch {
            try {
                isLoading = true
                val startTime = System.currentTimeMillis()

                // Parallel Loading
                val userInfoDeferred = async { validateApiKey() }
                // All five requests start before any await, so the wait is set by the slowest
                // request, not the sum. If seriesDeferred fails, moviesIds has already been
                // replaced while seriesIds and channelsIds keep their old values, and nothing is
                // cached.
                val moviesDeferred = async { apiService.getMainPageMovies(apiKey) }
                val seriesDeferred = async { apiService.getMainPageSeries(apiKey) }
                val channelsDeferred = async { apiService.getChannels(apiKey) }
                val specialServicesDeferred = async { apiService.getKidsSpecialService() }

                // Await Results
                val userInfo = userInfoDeferred.await()
                // A null result from the account check does not fail the load; expDate falls back
                // to "Unknown" when the formatted value is null.
                expDate = userInfo?.exp_date.formatTimestamp() ?: "Unknown"

                val moviesResult = moviesDeferred.await()
                moviesIds = moviesResult.map { it.tmdbId }
                // Progress moves in thirds as each list arrives, because the awaits run in a fixed
                // order.
                progress = 0.33f

                val seriesResult = seriesDeferred.await()
                seriesIds = seriesResult.map { it.id }
                progress = 0.66f

                val channelsResult = channelsDeferred.await()
                channelsIds = channelsResult.map { it.number }
                progress = 1.0f

                specialServices = specialServicesDeferred.await()
                // Special services are cached here on their own as a JSONArray; loadFromCache
                // treats them as optional, so a cache hit never depends on them.
                saveSpecialServicesToCache(context, specialServices)

                // Calculate remaining time to show progress at least once
                val elapsedTime = System.currentTimeMillis() - startTime
                // If everything arrives in 120 ms, this waits another 80 ms, so the progress state
                // stays visible for at least 200 ms; past 200 ms there is no wait.
                if (elapsedTime < 200) {
                    kotlinx.coroutines.delay(200 - elapsedTime)
                }

                // Reached only when every await succeeded, so the three cached lists always come
                // from one complete load.
                saveToCache(context)
                isDataLoaded = true

            } catch (e: Exception) {
                e.printStackTrace()
                // Leaves the flag false, so a later loadData call tries the network again.
                isDataLoaded = false
                android.widget.Toast.makeText(context, "Failed to load data: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            } finally {
                // Runs on success and failure alike, after the Toast, so the spinner never stays
                // on.
                isLoading = false
            }
        }
    }

    /**
     * Returns true only when all three id lists are stored and parse. A parse failure part way
     * leaves earlier lists replaced, and the network load that follows overwrites them.
     */
    private fun loadFromCache(context: Context): Boolean {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        val gson = Gson()
        
        val moviesJson = prefs.getString("moviesIds", null)
        val seriesJson = prefs.getString("seriesIds", null)
        val channelsJson = prefs.getString("channelsIds", null)
        val specialServicesJson = prefs.getString("specialServices", null)

        if (moviesJson == null || seriesJson == null || channelsJson == null) {
            return false
        }

        try {
            moviesIds = gson.fromJson(moviesJson, object : TypeToken<List<Int>>() {}.type)
            seriesIds = gson.fromJson(seriesJson, object : TypeToken<List<Int>>() {}.type)
            channelsIds = gson.fromJson(channelsJson, object : TypeToken<List<Int>>() {}.type)
            if (specialServicesJson != null) {
                // When this entry is absent, specialServices keeps its current value. Gson reads
                // untyped numbers as Double, so numeric values here may differ in type from those
                // the network returned.
                specialServices = gson.fromJson(specialServicesJson, object : TypeToken<List<Map<String, Any>>>() {}.type)
            }
            return true
        } catch (e: Exception) {
            android.util.Log.e("HomeViewModel", "Error loading from cache", e)
            return false
        }
    }

    private fun saveToCache(context: Context) {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        val gson = Gson()
        val editor = prefs.edit()
        
        editor.putString("moviesIds", gson.toJson(moviesIds))
        editor.putString("seriesIds", gson.toJson(seriesIds))
        editor.putString("channelsIds", gson.toJson(channelsIds))
        // apply writes to disk in the background, but later reads of these preferences in this
        // process already see the new values.
        editor.apply()
        android.util.Log.d("HomeViewModel", "Data saved to cache")
    }
    
    private fun saveSpecialServicesToCache(context: Context, services: List<Map<String, Any>>) {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        // JSONArray turns each map into a JSON object, giving the array of objects that the Gson
        // read in loadFromCache expects.
        prefs.edit().putString("specialServices", JSONArray(services).toString()).apply()
    }
    
    /**
     * Clears every key in HomeCache, special services included, but leaves the current lists in
     * memory; the next loadData goes to the network.
     */
    fun clearCache(context: Context) {
        val prefs = context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        isDataLoaded = false
        android.util.Log.d("HomeViewModel", "Cache cleared")
    }
    
    fun fetchAds(context: Context) {
        if (adsFetched) return
        adsFetched = true
        
        viewModelScope.launch {
            try {
                val ads = fetchAdsFromApi()
                // With no ads, or none with displays left, the overlay stays hidden and adsToShow
                // is unchanged.
                if (ads.isNotEmpty()) {
                    // Filter ads based on display count
                    val filteredAds = filterAdsBasedOnDisplayCount(context, ads)
                    if (filteredAds.isNotEmpty()) {
                        adsToShow = filteredAds
                        currentAdIndex = 0
                        showAdsOverlay = true
                        android.util.Log.d("HomeViewModel", "Showing ${filteredAds.size} ads")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("HomeViewModel", "Error fetching ads", e)
            }
        }
    }
    
    /**
     * Returns an empty list on a non-200 response or any exception, so the catch in fetchAds sees
     * only failures outside this call.
     */
    private suspend fun fetchAdsFromApi(): List<Ad> = withContext(Dispatchers.IO) {
        try {
            val url = java.net.URL(ServerSetting.url("https://ads.example/getAdsForApp"))
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                parseAdsResponse(response)
            } else {
                android.util.Log.e("HomeViewModel", "Ads API returned code: $responseCode")
                emptyList()
            }
        } catch (e: Exception) {
            android.util.Log.e("HomeViewModel", "Error fetching ads from API", e)
            emptyList()
        }
    }
    
    private fun parseAdsResponse(jsonResponse: String): List<Ad> {
        return try {
            val jsonArray = JSONArray(jsonResponse)
            val ads = mutableListOf<Ad>()
            
            // An entry with id 0 or no image_url is skipped; a missing display_times counts as 1,
            // a missing duration as 5. A non-object element throws and the whole result becomes
            // empty, not partial.
            for (i in 0 until jsonArray.length()) {
                val jsonAd = jsonArray.getJSONObject(i)
                val ad = Ad(
                    id = jsonAd.optInt("id", 0),
                    imageUrl = jsonAd.optString("image_url", ""),
                    displayTimes = jsonAd.optInt("display_times", 1),
                    duration = jsonAd.optInt("duration", 5)
                )
                if (ad.id > 0 && ad.imageUrl.isNotEmpty()) {
                    ads.add(ad)
                }
            }
            ads
        } catch (e: Exception) {
            android.util.Log.e("HomeViewModel", "Error parsing ads response", e)
            emptyList()
        }
    }
    
    /**
     * The stored remaining count wins over the ad's displayTimes once it exists. With displayTimes
     * 3, after three displays the stored value is 0 and the ad is dropped, even if the server
     * later raises display_times.
     */
    private fun filterAdsBasedOnDisplayCount(context: Context, ads: List<Ad>): List<Ad> {
        val prefs = context.getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE)
        val filteredAds = mutableListOf<Ad>()
        
        for (ad in ads) {
            val key = "ad_remaining_${ad.id}"
            val remainingDisplays = if (prefs.contains(key)) {
                prefs.getInt(key, 0)
            } else {
                ad.displayTimes
            }
            
            if (remainingDisplays > 0) {
                filteredAds.add(ad)
            }
        }
        
        return filteredAds
    }
    
    /**
     * On the first display no key exists yet, so the count starts from displayTimes; for an id not
     * in adsToShow it starts from 1 and becomes 0. coerceAtLeast keeps the stored value from going
     * below 0.
     */
    fun onAdDisplayed(context: Context, adId: Int) {
        val prefs = context.getSharedPreferences("AdsPrefs", Context.MODE_PRIVATE)
        val key = "ad_remaining_$adId"
        
        val ad = adsToShow.find { it.id == adId }
        val currentRemaining = if (prefs.contains(key)) {
            prefs.getInt(key, 0)
        } else {
            ad?.displayTimes ?: 1
        }
        
        val newRemaining = (currentRemaining - 1).coerceAtLeast(0)
        prefs.edit().putInt(key, newRemaining).apply()
        android.util.Log.d("HomeViewModel", "Ad $adId displayed. Remaining: $newRemaining")
    }
    
    /**
     * Records the current ad as shown, then advances. With two ads, the first dismiss moves to
     * index 1; the second hides the overlay and resets the index to 0.
     */
    fun onAdDismissed(context: Context) {
        if (currentAdIndex < adsToShow.size) {
            val ad = adsToShow[currentAdIndex]
            onAdDisplayed(context, ad.id)
        }
        
        if (currentAdIndex < adsToShow.size - 1) {
            currentAdIndex++
        } else {
            showAdsOverlay = false
            currentAdIndex = 0
        }
    }
    
    /**
     * A click is handled the same way as a dismiss: it counts as a display and moves on.
     */
    fun onAdClicked(context: Context) {
        onAdDismissed(context)
    }
    
    /**
     * The account check: the user info holding exp_date, or null when it cannot be read. A refusal
     * carries no exp_date.
     */
    private suspend fun validateApiKey(): UserInfo? = withContext(Dispatchers.IO) {
        try {
            val url = java.net.URL(ServerSetting.url("https://api.streaming.example/user_info") + "?api_key=$apiKey")
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Any status other than 200 gives null, which the caller turns into the "Unknown"
            // expiry.
            if (connection.responseCode == 200) {
                Gson().fromJson(connection.inputStream.bufferedReader().use { it.readText() }, UserInfo::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("HomeViewModel", "Error checking the account", e)
            null
        }
    }

    /**
     * Returns null when adsToShow is empty or the index is past the end, so callers must handle
     * there being no ad.
     */
    fun getCurrentAd(): Ad? {
        return if (currentAdIndex < adsToShow.size) adsToShow[currentAdIndex] else null
    }
}
