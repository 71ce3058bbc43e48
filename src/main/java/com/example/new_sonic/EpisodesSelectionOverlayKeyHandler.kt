/*
 * Handles remote-control keys for an episode list overlay on TV devices only; on other devices
 * every key returns false. manualFocusIndexState holds the highlighted position in
 * season.episodes. Up and Down move it and launch animated scrolls in scope. Left and Right ask
 * for the neighbouring season through onSeasonChange, and center or Enter passes the highlighted
 * episode to onEpisodeSelected.
 */
package com.example.new_sonic

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EpisodesSelectionOverlayKeyHandler(
    private val isTvDevice: Boolean,
    private val currentSeasonIndex: Int,
    private val onSeasonChange: (Int) -> Unit,
    private val allSeasons: List<SeasonItem>,
    private val scope: CoroutineScope,
    private val season: SeasonItem,
    private val listState: LazyListState,
    private val onEpisodeSelected: (EpisodeItem) -> Unit,
    private val onBackPressed: () -> Unit,
    private val manualFocusIndexState: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        if (!isTvDevice) return false
        if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    // At index 0, Up does nothing but is still consumed.
                    if (manualFocusIndexState.value > 0) {
                        manualFocusIndexState.value = manualFocusIndexState.value - 1
                        scope.launch { 
                            // Read when the coroutine runs, so it sees the decremented value, or a
                            // later one if more presses came first.
                            val index = manualFocusIndexState.value
                            listState.animateScrollToItem(index) 
                        }
                    }
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    // On the last episode, or in an empty season where size - 1 is -1, this test
                    // fails. The branch then falls out of the when to return false, leaving Down
                    // unconsumed.
                    if (manualFocusIndexState.value < season.episodes.size - 1) {
                        manualFocusIndexState.value = manualFocusIndexState.value + 1
                        val lastVisible =
                            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                        // Scrolls only near the bottom of the viewport. With last visible index
                        // 10, moving to 8 or above scrolls, and moving to 5 does not.
                        if (manualFocusIndexState.value >= lastVisible - 2) {
                            scope.launch { 
                                val index = manualFocusIndexState.value
                                listState.animateScrollToItem(index, scrollOffset = 100) 
                            }
                        }
                        return true
                    }
                }
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    // currentSeasonIndex is fixed at construction, so this handler only requests
                    // the change and never updates the index itself.
                    if (currentSeasonIndex > 0) onSeasonChange(currentSeasonIndex - 1)
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (currentSeasonIndex < allSeasons.size - 1) onSeasonChange(currentSeasonIndex + 1)
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> {
                    // An index outside season.episodes, as in an empty season, selects nothing.
                    val selectedEp = season.episodes.getOrNull(manualFocusIndexState.value)
                    selectedEp?.let(onEpisodeSelected)
                    return true
                }
                AndroidKeyEvent.KEYCODE_BACK -> {
                    onBackPressed()
                    return true
                }
            }
        }
        return false
    }
}
