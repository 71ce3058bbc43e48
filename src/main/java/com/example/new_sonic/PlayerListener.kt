/*
 * Turns ExoPlayer callbacks into Compose state. Errors set the error message and the failure flag,
 * buffering and ready states drive the loading flag, and track changes rebuild the audio and
 * subtitle choice lists. A ready state clears the failure flag and resets retryCount, so a later
 * error starts from a clean count. Network errors are passed to retryPlayback in a coroutine, and
 * a true result flips shouldRetry to signal a new attempt.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerListener(
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val playerInitializationFailed: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
    private val isNetworkAvailable: MutableState<Boolean>,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val shouldRetry: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
    private val audioTracks: MutableState<List<TrackInfo>>,
    private val subtitleTracks: MutableState<List<TrackInfo>>,
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        Log.e("ExoPlayer", "Playback error: ${error.errorCodeName}", error)
        errorMessage.value = "Playback error: ${error.errorCodeName}"
        playerInitializationFailed.value = true
        // Every error stops the loading indicator, including errors that are later retried.
        isLoading.value = false

        // Retry only when the network connection failed or timed out
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            // launch returns at once, so the player callback is not held up while the retry check
            // runs.
            coroutineScope.launch {
                val retry = retryPlayback(
                    coroutineScope = coroutineScope,
                    context = context,
                    errorMessage = errorMessage,
                    isNetworkAvailable = isNetworkAvailable,
                    selectedEpisode = selectedEpisode
                )
                if (retry) {
                    // Toggling rather than setting true makes each successful retry a new change
                    // of value, even if the earlier one was never reset.
                    shouldRetry.value = !shouldRetry.value
                }
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_IDLE -> Log.d("ExoPlayer", "Player idle")
            Player.STATE_BUFFERING -> {
                Log.d("ExoPlayer", "Buffering...")
                isLoading.value = true
            }
            Player.STATE_READY -> {
                Log.d("ExoPlayer", "Player ready")
                isLoading.value = false
                playerInitializationFailed.value = false
                retryCount.value = 0
            }
            Player.STATE_ENDED -> Log.d("ExoPlayer", "Playback ended")
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val audioTracksList = mutableListOf<TrackInfo>()
        val subtitleTracksList = mutableListOf<TrackInfo>()

        // The counters number only supported groups of one type, so groupIndex is a position among
        // those groups, not within tracks.groups. With the groups audio, text, unsupported audio,
        // audio, the two usable audio groups get 0 and 1.
        var audioGroupIndex = 0
        var subtitleGroupIndex = 0

        tracks.groups.forEach { group ->
            if (group.isSupported) {
                val mediaTrackGroup = group.mediaTrackGroup
                for (i in 0 until mediaTrackGroup.length) {
                    val format = mediaTrackGroup.getFormat(i)
                    when (group.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            audioTracksList.add(
                                TrackInfo(
                                    groupIndex = audioGroupIndex,
                                    trackIndex = i,
                                    label = format.label ?: format.language ?: "Audio ${audioTracksList.size + 1}"
                                )
                            )
                        }
                        C.TRACK_TYPE_TEXT -> {
                            subtitleTracksList.add(
                                TrackInfo(
                                    groupIndex = subtitleGroupIndex,
                                    trackIndex = i,
                                    label = format.label ?: format.language ?: "Subtitle ${subtitleTracksList.size + 1}"
                                )
                            )
                        }
                    }
                }
                // The counter moves on only after the inner loop, so every track of one group
                // shares the same groupIndex.
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> audioGroupIndex++
                    C.TRACK_TYPE_TEXT -> subtitleGroupIndex++
                }
            }
        }

        // The lists are replaced whole, so tracks from earlier media do not linger.
        audioTracks.value = audioTracksList
        subtitleTracks.value = subtitleTracksList
    }
}
