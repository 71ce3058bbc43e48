/*
 * Fetches matches, highlights, actualities, standings, seasons, leagues and live channels from a
 * remote API and turns the JSON into model objects. Each GET endpoint runs on Dispatchers.IO,
 * sends a URL built from BASE_URL through httpClient, reads one named array from the top-level
 * JSON object and maps each element (through a private parse method, or as a string), returning
 * Result.success or Result.failure. The live-channel call instead posts JSON with the OkHttp
 * client to BASE_URL_LIVE and returns a plain list that is empty on any failure. Between calls the
 * instance keeps only its two clients and Gson.
 */
package com.example.new_sonic

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SportsApiService {
    /**
     * Used by every GET endpoint here; getDiwanLive does not use it and goes through the OkHttp
     * client below instead.
     */
    val httpClient = SimpleHttpClient() // Plain HTTP client

    /**
     * Serves only getDiwanLive; each 30-second limit applies separately to connecting, reading and
     * writing.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Only serializes the POST body of getDiwanLive; responses everywhere are parsed with
     * org.json, not Gson.
     */
    private val gson = Gson()

    companion object {
        // A computed property, so ServerSetting.url is called on every access and nothing is
        // cached. Paths are appended by plain string concatenation, so the value must end in a
        // slash.
        val BASE_URL: String get() = ServerSetting.url("https://api.sportsfeed.example/diwan/")
        // Page numbers start at 1; this is used when a caller passes no page.
        private const val DEFAULT_PAGE = 1
        private const val DEFAULT_LIMIT = 10
        // Base for the live-channel POST only; it is also recomputed on every access.
        val BASE_URL_LIVE: String get() = ServerSetting.url("https://api.sportsfeed.example/")

        // 🔧 Factory method for easy instantiation
        fun create(): SportsApiService {
            // Returns a new instance on each call, with its own clients; nothing is shared between
            // instances.
            return SportsApiService()
        }
    }


    /**
     * Returns one page of matches; any network or JSON error, including a single malformed match,
     * turns the whole result into a failure.
     */
    suspend fun getMatches(
        season: String? = null,
        league: String? = null,
        team: String? = null,
        page: Int = DEFAULT_PAGE
    ): Result<MatchesResponse> = withContext(Dispatchers.IO) {
        try {
            val url = "${BASE_URL}matches?" +
                    "page=$page"
            // Use plain HTTP client (no token)
            val responseBody = httpClient.get(url)
            // Throws if the body is not a JSON object or lacks a matches array; the catch below
            // converts that into Result.failure.
            val json = JSONObject(responseBody)
            val matchesArray = json.getJSONArray("matches")

            val matches = mutableListOf<Match>()
            for (i in 0 until matchesArray.length()) {
                val matchJson = matchesArray.getJSONObject(i)
                matches.add(parseMatch(matchJson,))
            }
            // The guard is needed because first() throws on an empty list; an empty page still
            // succeeds.
            if (matches.isNotEmpty()) {
                Log.d("first team",matches.first().id)
            }
            Result.success(MatchesResponse(matches))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Like getMatches, but adds each non-null filter as a query parameter; null filters are left
     * out of the URL entirely.
     */
    suspend fun getFilteredMatches(
        season: String? = null,
        league: String? = null,
        team: String? = null,
        page: Int = DEFAULT_PAGE
    ): Result<MatchesResponse> = withContext(Dispatchers.IO) {
        try {
            Log.d("DiwanDebug", "-----------------------------")
            Log.d("DiwanDebug", "🔹 Starting getFilteredMatches()")
            Log.d("DiwanDebug", "Parameters:")
            Log.d("DiwanDebug", "   ↳ season = $season")
            Log.d("DiwanDebug", "   ↳ league = $league")
            Log.d("DiwanDebug", "   ↳ team   = $team")
            Log.d("DiwanDebug", "   ↳ page   = $page")

            // BASE_URL is a well-formed URL, so the non-null assertion cannot
            // fail here. Because the base ends in "/", OkHttp fills that empty last segment,
            // giving ".../diwan/matches" rather than a doubled slash.
            val baseUrl = BASE_URL.toHttpUrlOrNull()!!
            val urlBuilder = baseUrl.newBuilder()
                .addPathSegment("matches")
                .addQueryParameter("page", page.toString())

            // Filters follow page in this fixed order and are percent-encoded by the builder; e.g.
            // league = "A B" with page 2 and no other filters gives the query
            // ?page=2&league=A%20B.
            season?.let { urlBuilder.addQueryParameter("season", it) }
            league?.let { urlBuilder.addQueryParameter("league", it) }
            team?.let { urlBuilder.addQueryParameter("team", it) }


            val finalUrl = urlBuilder.build().toString()

            val responseBody = httpClient.get(finalUrl)
            // Logs at most the first 300 characters; the ellipsis is added even when the body is
            // shorter.
            Log.d("DiwanDebug", "🔹 Raw Response: ${responseBody.take(300)}...")

            val json = JSONObject(responseBody)
            val matchesArray = json.getJSONArray("matches")

            Log.d("DiwanDebug", "🔹 Found ${matchesArray.length()} matches in response")

            val matches = mutableListOf<Match>()
            for (i in 0 until matchesArray.length()) {
                val matchJson = matchesArray.getJSONObject(i)
                // parseMatch throws on a missing required field, which ends the loop and fails the
                // whole call through the catch below.
                val match = parseMatch(matchJson)
                matches.add(match)

                Log.d(
                    "DiwanDebug",
                    "   ↳ Parsed Match #$i: id=${match.id}, teams=${match.homeTeam} vs ${match.awayTeam}"
                )
            }

            Log.d("DiwanDebug", "✅ Total parsed matches: ${matches.size}")
            Log.d("DiwanDebug", "-----------------------------")

            Result.success(MatchesResponse(matches))
        } catch (e: Exception) {
            Log.e("DiwanDebug", "🚨 Error in getFilteredMatches: ${e.message}", e)
            Result.failure(e)
        }
    }


    /**
     * Every field of each highlight is required, so one incomplete item fails the call.
     */
    suspend fun getHighlights(): Result<HighlightsResponse> = withContext(Dispatchers.IO) {
        try {
            val responseBody = httpClient.get("${BASE_URL}highlights")
            val json = JSONObject(responseBody)
            val highlightsArray = json.getJSONArray("highlights")

            val highlights = mutableListOf<Highlight>()
            for (i in 0 until highlightsArray.length()) {
                val highlightJson = highlightsArray.getJSONObject(i)
                highlights.add(parseHighlight(highlightJson))
            }
            Result.success(HighlightsResponse(highlights))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A null page falls back to DEFAULT_PAGE; e.g. getActualities() requests ?page=1&limit=10.
     */
    suspend fun getActualities(page: Int? = null, limit: Int = DEFAULT_LIMIT): Result<ActualityResponse> = withContext(Dispatchers.IO) {
        try {
            val pageNumber = page ?: DEFAULT_PAGE
            val url = "${BASE_URL}actualities" +
                    "?page=$pageNumber" +
                    "&limit=$limit"

            val responseBody = httpClient.get(url)
            val json = JSONObject(responseBody)

            val actualitiesArray = json.getJSONArray("actualities")
            // Takes the page the server reports and falls back to the requested one when the key
            // is absent or not an integer; e.g. asking for page 3 and getting no page key gives
            // currentPage 3.
            val currentPage = json.optInt("page", pageNumber)

            val actualities = mutableListOf<Actuality>()
            for (i in 0 until actualitiesArray.length()) {
                val actualityJson = actualitiesArray.getJSONObject(i)
                actualities.add(parseActuality(actualityJson))
            }

            Result.success(ActualityResponse(actualities, currentPage))
        } catch (e: Exception) {
            Result.failure(e)
        }

    }

    /**
     * Each standing needs nested team, all, home and away objects and every scalar field; a gap
     * anywhere fails the result.
     */
    suspend fun getStandings(): Result<StandingsResponse> = withContext(Dispatchers.IO) {
        try {
            val responseBody = httpClient.get("${BASE_URL}standings")
            val json = JSONObject(responseBody)
            val standingsArray = json.getJSONArray("standings")

            val standings = mutableListOf<Standing>()
            for (i in 0 until standingsArray.length()) {
                val standingJson = standingsArray.getJSONObject(i)
                standings.add(parseStanding(standingJson))
            }
            Result.success(StandingsResponse(standings))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Seasons arrive as a flat array read element by element as strings, with no parse method
     * involved.
     */
    suspend fun getSeasons(): Result<SeasonsResponse> = withContext(Dispatchers.IO) {
        try {
            val responseBody = httpClient.get("${BASE_URL}seasons")
            val json = JSONObject(responseBody)
            val seasonsArray = json.getJSONArray("seasons")

            val seasons = mutableListOf<String>()
            for (i in 0 until seasonsArray.length()) {
                seasons.add(seasonsArray.getString(i))
            }
            Result.success(SeasonsResponse(seasons))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Unlike the other calls, this returns a bare list: a non-2xx status, a thrown exception or a
     * non-array body all give an empty list, so callers cannot tell a failure from an empty
     * category.
     */
    suspend fun getDiwanLive(username: String, password: String, categoryId: Int): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        try {
            // Build POST body JSON
            val bodyMap = mutableMapOf<String, Any>(
                "category_id" to categoryId,
                "username" to username,
                "password" to password
            )
            // mutableMapOf keeps insertion order, so Gson writes category_id first, e.g.
            // {"category_id":3,"username":"u","password":"p"}.
            val json = gson.toJson(bodyMap)

            val request = Request.Builder()
                .url("${BASE_URL_LIVE}channels_by_category")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks the thread until a response arrives or a timeout hits, which is why
            // the body runs on Dispatchers.IO.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body is treated as an empty array, giving an empty list rather than an
                // error.
                val responseBody = response.body?.string() ?: "[]"
                val array = JSONArray(responseBody)
                val list = mutableListOf<Map<String, Any>>()
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i).toMap()
                    println("   ↳ [DEBUG] Item $i: $item")
                    list.add(item)
                }
                list
            } else {
                // The error body is read only for this log line; the function still returns an
                // empty list.
                println("❌ Failed to get channels: code=${response.code}, message=${response.body?.string()}")
                emptyList()
            }
        } catch (e: Exception) {
            println("🚨 [ERROR] Exception in getDiwanLive: ${e.message}")
            e.printStackTrace()
            emptyList()
        }
    }


    /**
     * Same shape as getSeasons, but reads a flat leagues array.
     */
    suspend fun getLeagues(): Result<LeaguesResponse> = withContext(Dispatchers.IO) {
        try {
            val responseBody = httpClient.get("${BASE_URL}leagues")
            val json = JSONObject(responseBody)
            val leaguesArray = json.getJSONArray("leagues")

            val leagues = mutableListOf<String>()
            for (i in 0 until leaguesArray.length()) {
                leagues.add(leaguesArray.getString(i))
            }
            Result.success(LeaguesResponse(leagues))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Parsing methods
    private fun parseMatch(json: JSONObject): Match {
        // id, date, both scores, both team objects, league info, season info and sourceUrl are
        // required and throw JSONException when absent; score and thumbnail default to an empty
        // string.
        return Match(
            id = json.getString("id"),
            date = json.getString("date"),
            homeScore = json.getInt("homeScore"),
            awayScore = json.getInt("awayScore"),
            score = json.optString("score", ""),
            thumbnail = json.optString("thumbnail", ""),
            homeTeam = parseTeam(json.getJSONObject("homeTeam")),
            awayTeam = parseTeam(json.getJSONObject("awayTeam")),
            leagueInfo = parseLeagueInfo(json.getJSONObject("leagueInfo")),
            seasonInfo = parseSeasonInfo(json.getJSONObject("seasonInfo")),
            sourceUrl = json.getString("sourceUrl")
        )
    }

    /**
     * All three fields are required; parseMatch and parseStanding both use this.
     */
    private fun parseTeam(json: JSONObject): Team {
        return Team(
            id = json.getString("id"),
            name = json.getString("name"),
            logo = json.getString("logo")
        )
    }

    private fun parseLeagueInfo(json: JSONObject): LeagueInfo {
        return LeagueInfo(
            id = json.getString("id"),
            name = json.getString("name")
        )
    }

    /**
     * Reads the key _id, whereas the team and league parsers read id.
     */
    private fun parseSeasonInfo(json: JSONObject): SeasonInfo {
        return SeasonInfo(
            id = json.getString("_id"),
            name = json.getString("name")
        )
    }

    private fun parseHighlight(json: JSONObject): Highlight {
        return Highlight(
            id = json.getString("id"),
            title = json.getString("title"),
            thumbnail = json.getString("thumbnail"),
            duration = json.getString("duration"),
            url = json.getString("url")
        )
    }

    /**
     * id is read as an integer here, unlike the string ids of the other models; every field is
     * required.
     */
    private fun parseActuality(json: JSONObject): Actuality {
        return Actuality(
            id = json.getInt("id"),
            title = json.getString("title"),
            summary = json.getString("summary"),
            img = json.getString("img"),
            type = json.getInt("type"),
            status = json.getInt("status"),
            views = json.getInt("views"),
            published = json.getString("published")
        )
    }

    /**
     * Also keyed by _id; the all, home and away objects each go through parseTeamStats.
     */
    private fun parseStanding(json: JSONObject): Standing {
        return Standing(
            id = json.getString("_id"),
            rank = json.getInt("rank"),
            points = json.getInt("points"),
            goalsDiff = json.getInt("goalsDiff"),
            team = parseTeam(json.getJSONObject("team")),
            all = parseTeamStats(json.getJSONObject("all")),
            home = parseTeamStats(json.getJSONObject("home")),
            away = parseTeamStats(json.getJSONObject("away")),
            group = json.getString("group"),
            form = json.getString("form"),
            status = json.getString("status"),
            description = json.getString("description"),
            update = json.getString("update")
        )
    }

    private fun parseTeamStats(json: JSONObject): TeamStats {
        // goals is a nested object holding for and against; for needs backticks in Kotlin because
        // it is a keyword.
        val goalsJson = json.getJSONObject("goals")
        return TeamStats(
            played = json.getInt("played"),
            win = json.getInt("win"),
            draw = json.getInt("draw"),
            lose = json.getInt("lose"),
            goals = Goals(
                `for` = goalsJson.getInt("for"),
                against = goalsJson.getInt("against")
            )
        )
    }
}
