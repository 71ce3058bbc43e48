/*
 * Turns remote-control key presses into actions on a bottom control bar with nine button slots. It
 * is a (KeyEvent) -> Boolean, so it can serve as a Compose key handler. Two shared states drive
 * it: isSliderFocusedState switches between the slider and the button row, and focusedIndexState
 * picks a button from 0 to 8. Left and Right move that index only while the slider is unfocused,
 * and center or Enter then runs the callback mapped to it. Returning true consumes the key.
 */
package com.example.new_sonic

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

internal class EpisodesBottomControlsKeyHandler(
    private val restartUITimer: () -> Unit,
    private val exitFocusRequester: FocusRequester,
    private val onExit: () -> Unit,
    private val onEpisodeMenuClick: () -> Unit,
    private val onBackward10s: () -> Unit,
    private val onPlayPause: () -> Unit,
    private val onForward10s: () -> Unit,
    private val spacetoon: Boolean,
    private val showQualityButton: Boolean,
    private val onQualityButtonSelected: () -> Unit,
    private val onTrackSelection: () -> Unit,
    private val onAspectRatioChange: () -> Unit,
    private val onPipClick: () -> Unit,
    private val onPlaybackSpeedClick: () -> Unit,
    private val onBackPressed: () -> Unit,
    private val isSliderFocusedState: MutableState<Boolean>,
    private val focusedIndexState: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        // Only ACTION_DOWN is handled and ACTION_UP returns false, so a press acts on its down
        // event; auto-repeat downs from a held key act again.
        if (nativeEvent.action != AndroidKeyEvent.ACTION_DOWN) return false

        when (nativeEvent.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                isSliderFocusedState.value = true
                restartUITimer()
                return true
            }
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down leaves the slider and hands focus to exitFocusRequester, but it keeps
                // focusedIndexState, so the row returns to its last button.
                isSliderFocusedState.value = false
                exitFocusRequester.requestFocus()
                return true
            }
            AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                restartUITimer()
                if (!isSliderFocusedState.value) {
                    val current = focusedIndexState.value
                    // Clamped at 0, so Left on index 0 stays at 0 but is still consumed.
                    focusedIndexState.value = (current - 1).coerceAtLeast(0)
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                restartUITimer()
                if (!isSliderFocusedState.value) {
                    val current = focusedIndexState.value
                    // Clamped at 8, the last slot, so Right on index 8 stays at 8.
                    focusedIndexState.value = (current + 1).coerceAtMost(8)
                }
                return true
            }
            AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER -> {
                restartUITimer()
                if (!isSliderFocusedState.value) {
                    // Indices outside 0 to 8 match no branch. While the slider is focused, Enter
                    // runs nothing but is still consumed.
                    when (focusedIndexState.value) {
                        0 -> onExit()
                        1 -> onEpisodeMenuClick()
                        2 -> onBackward10s()
                        3 -> onPlayPause()
                        4 -> onForward10s()
                        5 -> {
                            // Slot 5 is shared: it opens quality selection only when spacetoon and
                            // showQualityButton are both true, and track selection otherwise.
                            if (spacetoon && showQualityButton) {
                                onQualityButtonSelected()
                            } else {
                                onTrackSelection()
                            }
                        }
                        6 -> onAspectRatioChange()
                        7 -> onPipClick()
                        8 -> onPlaybackSpeedClick()
                    }
                }
                restartUITimer()
                return true
            }
            AndroidKeyEvent.KEYCODE_BACK -> {
                onBackPressed()
                return true
            }
        }
        // Keys not listed here go unconsumed to other handlers.
        return false
    }
}
