package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Holds the sports screen's state: matches (filtered by season, league and team, paged),
 * highlights, news (paged), standings and the live sports channels. Everything loads once when
 * the view model is made; a failed call leaves its list as it was and sets `error`.
 */
class SportsViewModel(
    private val repository: SportsRepository,
    private val context: Context
) : ViewModel() {

    private val _matches = mutableStateOf<List<Match>>(emptyList())
    val matches: State<List<Match>> = _matches
    var highlights by mutableStateOf<List<Highlight>>(emptyList())
    var actualities by mutableStateOf<List<Actuality>>(emptyList())
    var standings by mutableStateOf<List<Standing>>(emptyList())
    var seasons by mutableStateOf<List<String>>(emptyList())
    var leagues by mutableStateOf<List<String>>(emptyList())
    // Team names seen in the loaded matches; the feed has no list of teams.
    var teams by mutableStateOf<List<String>>(emptyList())
    var liveChannels by mutableStateOf<List<Map<String, Any>>>(emptyList())
    var selectedSeason by mutableStateOf<String?>(null)
    var selectedLeague by mutableStateOf<String?>(null)
    var selectedTeam by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    private var matchesPage = 1
    private var actualitiesPage = 1

    init {
        loadMatches(1)
        loadActualities(1)
        viewModelScope.launch {
            repository.getSeasons().onSuccess { seasons = it.seasons }.onFailure { error = it.message }
            repository.getLeagues().onSuccess { leagues = it.leagues }.onFailure { error = it.message }
            repository.getHighlights().onSuccess { highlights = it.highlights }.onFailure { error = it.message }
            repository.getStandings().onSuccess { standings = it.standings }.onFailure { error = it.message }
            // The live channels are asked for with the account's stored credentials.
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            liveChannels = repository.getDiwanLive(
                prefs.getString("username", "") ?: "",
                prefs.getString("password", "") ?: "",
                SPORTS_CATEGORY_ID
            )
        }
    }

    /** Page 1 replaces the list, a later page is added to its end. */
    fun loadMatches(page: Int) {
        viewModelScope.launch {
            repository.getFilteredMatches(selectedSeason, selectedLeague, selectedTeam, page)
                .onSuccess { response ->
                    _matches.value = if (page == 1) response.matches else _matches.value + response.matches
                    matchesPage = page
                    teams = (teams + response.matches.flatMap { listOf(it.homeTeam.name, it.awayTeam.name) }).distinct()
                }
                .onFailure { error = it.message }
        }
    }

    fun loadNextMatches() = loadMatches(matchesPage + 1)

    /** Each filter is set (or cleared with null) and the matches reload from page 1. */
    fun selectSeason(season: String?) {
        selectedSeason = season
        loadMatches(1)
    }

    fun selectLeague(league: String?) {
        selectedLeague = league
        loadMatches(1)
    }

    fun selectTeam(team: String?) {
        selectedTeam = team
        loadMatches(1)
    }

    fun loadActualities(page: Int) {
        viewModelScope.launch {
            repository.getActualities(page)
                .onSuccess { response ->
                    actualities = if (page == 1) response.actualities else actualities + response.actualities
                    actualitiesPage = response.currentPage
                }
                .onFailure { error = it.message }
        }
    }

    fun loadNextActualities() = loadActualities(actualitiesPage + 1)

    companion object {
        // The "Sports" live category.
        const val SPORTS_CATEGORY_ID = 11
    }
}
