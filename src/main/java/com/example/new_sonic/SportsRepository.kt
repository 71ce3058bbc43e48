/*
 * Each method forwards its arguments unchanged and returns whatever `SportsApiService` returns, so
 * it adds no caching, retry or mapping of its own.
 */
package com.example.new_sonic

/** What the sports screens ask of the feed, handed on to SportsApiService. */
class SportsRepository(private val apiService: SportsApiService) {
    suspend fun getFilteredMatches(season: String?, league: String?, team: String?, page: Int) =
        apiService.getFilteredMatches(season, league, team, page)

    suspend fun getHighlights() = apiService.getHighlights()

    suspend fun getActualities(page: Int) = apiService.getActualities(page)

    suspend fun getStandings() = apiService.getStandings()

    suspend fun getSeasons() = apiService.getSeasons()

    suspend fun getLeagues() = apiService.getLeagues()

    suspend fun getDiwanLive(username: String, password: String, categoryId: Int) =
        apiService.getDiwanLive(username, password, categoryId)
}
