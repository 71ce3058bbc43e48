/*
 * Translates remote-control key presses on a TV into player-screen actions by reading and writing
 * the shared Compose state holders passed in through the constructor. The instance is itself a
 * (KeyEvent) -> Boolean function, so it can be handed straight to a key-event modifier, and
 * returning true marks a key as consumed. Back steps the overlay state down and finally leaves the
 * screen. Up and down switch channels, centre or enter toggles the overlays, and left or right
 * move focus and audio between tiles in multi-screen mode.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.KeyEvent
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All state lives in caller-owned MutableState and snapshot containers, so every write here
 * recomposes whatever reads it; screenPlayers is indexed by the same position that
 * focusedScreenIndex and activeAudioIndex hold.
 */
class ComposePlayerScreenKeyHandler(
    private val isTvDevice : Boolean,
    private val screenPlayers : SnapshotStateList<ScreenPlayerState>,
    private val navController : NavController,
    private val uiState:MutableState<UIState>,
    private val coroutineScope : CoroutineScope,
    private val hideUiJob: MutableState<Job?>,
    private val currentChannels : MutableState<List<ChannelItem>>,
    private val selectedIndex: MutableState<Int>,
    private val currentChannel:MutableState<ChannelItem?>,
    private val videoUrl: MutableState<String?>,
    private val context : Context,
    private val epgFullList:MutableState<List<EpgItem>>,
    private val epgShortList : MutableState<List<EpgItem>?>,
    private val multiScreenMode: MutableState<Boolean>,
    private val focusedScreenIndex : MutableState<Int>,
    private val activeAudioIndex : MutableState<Int>,
    private val multiScreenCount : MutableState<Int>


) : (KeyEvent) -> Boolean{
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Off a TV device every key is returned unhandled, so other handlers still receive it.
        if (!isTvDevice) return false
        Log.d("Root", "DPAD_LEFT pressed")
        val nativeEvent = keyEvent.nativeKeyEvent
        // Only ACTION_DOWN is acted on; a held key arrives as repeated ACTION_DOWN events and
        // repeats the action, while key-up falls through to return false.
        if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {

                AndroidKeyEvent.KEYCODE_BACK -> {
                    // Back unwinds one layer at a time: side menu to bottom overlay, either
                    // overlay to nothing shown, and only with nothing shown does it leave the
                    // screen.
                    when (uiState.value) {
                        UIState.SIDE_MENU -> {
                            uiState.value = UIState.BOTTOM_OVERLAY
                            restartHideUiTimer(coroutineScope, hideUiJob, uiState)
                        }


                        UIState.BOTTOM_OVERLAY -> {
                            uiState.value = UIState.NONE
                        }

                        UIState.FULL_EPG -> {
                            uiState.value = UIState.NONE

                        }

                        UIState.NONE -> {
                            navController.popBackStack()
                        }
                    }
                    // Back is consumed in every UI state, including after popBackStack.
                    return true
                }



                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    // Channel switching happens only with no overlay visible; in any overlay state
                    // the key is still consumed but does nothing here.
                    if(uiState.value==UIState.NONE) {
                        uiState.value = UIState.BOTTOM_OVERLAY
                        playNextChannel(
                            currentChannels,
                            selectedIndex,
                            coroutineScope,
                            currentChannel,
                            videoUrl,
                            context,
                            epgFullList,
                            epgShortList,
                            hideUiJob,
                            uiState
                        )

                        // The overlay is set first, so the restarted timer acts on the overlay
                        // just opened for the new channel.
                        restartHideUiTimer(coroutineScope,hideUiJob,uiState)
                    }



                    return true
                }

                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Mirror of DPAD_UP, stepping to the previous channel instead.
                    if(uiState.value==UIState.NONE) {
                        uiState.value = UIState.BOTTOM_OVERLAY
                        playPreviousChannel(
                            currentChannels,
                            selectedIndex,
                            coroutineScope,
                            currentChannel,
                            videoUrl,
                            context,
                            epgFullList,
                            epgShortList,
                            hideUiJob,
                            uiState
                        )

                        restartHideUiTimer(coroutineScope,hideUiJob,uiState)
                    }

                    return true
                }

                AndroidKeyEvent.KEYCODE_DPAD_CENTER ,
                AndroidKeyEvent.KEYCODE_ENTER -> {
                    // From the bottom overlay, confirm closes it; from any other state the
                    // transition is delegated to cycleUiState.
                    if (uiState.value == UIState.BOTTOM_OVERLAY) {
                        uiState.value = UIState.NONE
                        restartHideUiTimer(coroutineScope,hideUiJob,uiState)
                    } else {
                        cycleUiState(uiState, coroutineScope, hideUiJob)
                    }
                    return true
                }
                // ── Multi-screen left/right navigation ──────────────────────────────
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left and right are handled only in multi-screen mode with no overlay,
                    // otherwise the when finds no return and the method returns false.
                    if (multiScreenMode.value && uiState.value == UIState.NONE) {  // ← only when overlay hidden
                        // Clamped at the first tile, for example focus 0 gives -1 coerced back to
                        // 0, so nothing changes.
                        val newLeft = (focusedScreenIndex.value - 1).coerceAtLeast(0)
                        // At an edge no state is written, yet the key is still consumed below.
                        if (newLeft != focusedScreenIndex.value) {
                            focusedScreenIndex.value = newLeft
                            activeAudioIndex.value = newLeft
                            // Audio follows focus: the focused tile gets full volume on whichever
                            // player it holds (1f for ExoPlayer, 100 for VLC) and every other tile
                            // is muted.
                            screenPlayers.forEachIndexed { i, state ->
                                state.exoPlayer?.volume = if (i == newLeft) 1f else 0f
                                state.vlcPlayer?.setVolume(if (i == newLeft) 100 else 0)
                            }
                        }
                        return true
                    }
                }

                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (multiScreenMode.value&& uiState.value == UIState.NONE) {
                        // Clamped at the last tile, for example with four tiles and focus 3, 4 is
                        // coerced down to 3 and nothing changes.
                        val newRight = (focusedScreenIndex.value + 1).coerceAtMost(multiScreenCount.value- 1)
                        if (newRight != focusedScreenIndex.value) {
                            focusedScreenIndex.value = newRight
                            activeAudioIndex.value = newRight
                            screenPlayers.forEachIndexed { i, state ->
                                state.exoPlayer?.volume = if (i == newRight) 1f else 0f
                                state.vlcPlayer?.setVolume(if (i == newRight) 100 else 0)
                            }
                        }
                        return true
                    }
                }
            }
        }
        // Keys not matched above, key-up events and unhandled left or right fall through as
        // unconsumed.
        return false
    }
}
