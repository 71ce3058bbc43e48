package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The paging rule search results rest on: the page advances after results, an empty page ends it. */
@RunWith(AndroidJUnit4::class)
class SearchPagingTest {
    @get:Rule
    val server = ReplacementServerRule(loggedIn = true)

    @Test
    fun pageAdvancesOnlyAfterResultsAndAnEmptyPageEndsPaging() {
        val apiService = ApiService(ApplicationProvider.getApplicationContext<Context>())
        // The search state is written in a snapshot of the test's own, which no composition sees.
        val snapshot = Snapshot.takeMutableSnapshot()
        snapshot.enter {
            val viewModel = SearchViewModel()
            runBlocking {
                repeat(4) {
                    fetchMoreResults("a", listOf(1, 2, 3), "movies", null, apiService,
                        viewModel.page, viewModel.searchResults, viewModel.hasMoreResults, viewModel.isFetchingMore)
                }
            }
            // Pages of five: 1 and 2 hold the eight movies, 3 is empty, and nothing is asked after it.
            assertEquals(listOf(1L, 2L, 3L), server.requests("api.streaming.example", "/search").map { it.json()["page"] })
            assertEquals(8, viewModel.searchResults.size)
            assertEquals(3, viewModel.page.value)
            assertFalse(viewModel.hasMoreResults.value)
            assertFalse(viewModel.isFetchingMore.value)
        }
        snapshot.dispose()
    }
}
