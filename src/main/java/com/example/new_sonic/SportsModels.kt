/*
 * Plain data holders for the sports feed, with no logic. `Match` and `Standing` nest `Team`,
 * league, season and per-venue stats values. The response wrappers carry lists, and
 * `ActualityResponse` adds the page number.
 */
package com.example.new_sonic

/** The sports feed's answers as SportsApiService parses them. */
data class Match(
    val id: String,
    val date: String,
    val homeScore: Int,
    val awayScore: Int,
    val score: String,
    val thumbnail: String,
    val homeTeam: Team,
    val awayTeam: Team,
    val leagueInfo: LeagueInfo,
    val seasonInfo: SeasonInfo,
    val sourceUrl: String
)

data class Team(val id: String, val name: String, val logo: String)

data class LeagueInfo(val id: String, val name: String)

data class SeasonInfo(val id: String, val name: String)

data class Highlight(val id: String, val title: String, val thumbnail: String, val duration: String, val url: String)

data class Actuality(
    val id: Int,
    val title: String,
    val summary: String,
    val img: String,
    val type: Int,
    val status: Int,
    val views: Int,
    val published: String
)

/**
 * `all`, `home` and `away` carry the same stats shape, split by venue.
 */
data class Standing(
    val id: String,
    val rank: Int,
    val points: Int,
    val goalsDiff: Int,
    val team: Team,
    val all: TeamStats,
    val home: TeamStats,
    val away: TeamStats,
    val group: String,
    val form: String,
    val status: String,
    val description: String,
    val update: String
)

data class TeamStats(val played: Int, val win: Int, val draw: Int, val lose: Int, val goals: Goals)

/**
 * The field is named `for`, which is a Kotlin keyword, so it must be written in backticks wherever
 * it is used.
 */
data class Goals(val `for`: Int, val against: Int)

data class MatchesResponse(val matches: List<Match>)

data class HighlightsResponse(val highlights: List<Highlight>)

/**
 * `SportsViewModel` stores `currentPage` and asks for the page after it on the next load.
 */
data class ActualityResponse(val actualities: List<Actuality>, val currentPage: Int)

data class StandingsResponse(val standings: List<Standing>)

data class SeasonsResponse(val seasons: List<String>)

data class LeaguesResponse(val leagues: List<String>)
