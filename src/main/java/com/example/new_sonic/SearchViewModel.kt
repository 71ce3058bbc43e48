package com.example.new_sonic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Search state of one search destination: the query, its results so far and the next page to ask
 * for (pages start at 1).
 */
class SearchViewModel : ViewModel() {
    var searchText by mutableStateOf("")
        private set
    var isHeaderVisible by mutableStateOf(true)
        private set
    var isLoading by mutableStateOf(false)
        private set
    val searchResults = mutableStateListOf<Map<String, Any>>()
    val hasMoreResults = mutableStateOf(true)
    val isFetchingMore = mutableStateOf(false)
    val page = mutableStateOf(1)
    private var searchJob: Job? = null

    fun updateSearchText(text: String) {
        searchText = text
    }

    fun updateHeaderVisibility(visible: Boolean) {
        isHeaderVisible = visible
    }

    /** Starts the query over from its first page; an empty query only clears the results. */
    fun search(query: String, ids: List<Int>, type: String, provider: String?, apiService: ApiService) {
        searchJob?.cancel()
        searchResults.clear()
        page.value = 1
        hasMoreResults.value = true
        isLoading = false
        if (query.isBlank()) return
        searchJob = viewModelScope.launch {
            isLoading = true
            fetchMoreResults(query, ids, type, provider, apiService, page, searchResults, hasMoreResults, isFetchingMore)
            isLoading = false
        }
    }
}

/** Typing search: waits for a pause in typing (the caller cancels this on the next keystroke). */
suspend fun searchSuggestions(
    viewModel: SearchViewModel,
    query: String,
    ids: List<Int>,
    type: String,
    provider: String?,
    apiService: ApiService
) {
    delay(500)
    viewModel.search(query, ids, type, provider, apiService)
}
