/*
 * Turns ExoPlayer callbacks into Compose state that the UI shares. Errors set the message and
 * failure flags, buffering and ready states toggle the loading flag, and track changes rebuild the
 * audio and subtitle lists. Connection failures and timeouts also start retryAfterPlayerError in
 * the given scope. Reaching the ready state sets retryCount back to zero, but nothing here
 * increases it.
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

class NewPlayerListener(
    private val coroutineScope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val playerInitializationFailed: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val videoUrl: String,
    private val context: Context,
    private val isNetworkAvailable: MutableState<Boolean>,
    private val shouldRetry: MutableState<Boolean>,
    private val retryCount: MutableState<Int>,
    private val audioTracks: MutableState<List<TrackInfo>>,
    private val subtitleTracks: MutableState<List<TrackInfo>>
) : Player.Listener {
    /**
     * Every error sets the message, marks initialization as failed and stops the loading indicator
     * before the retry check. Only the two network error codes go on to a retry.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e("ExoPlayer", "Playback error: ${error.errorCodeName}", error)
        errorMessage.value = "Playback error: ${error.errorCodeName}"
        playerInitializationFailed.value = true
        isLoading.value = false
        // Network failures and timeouts are handed to the retry logic
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        ) {
            // The retry runs in a new coroutine, so this callback returns at once.
            coroutineScope.launch {
                retryAfterPlayerError(
                    coroutineScope,
                    videoUrl,
                    context,
                    errorMessage,
                    isNetworkAvailable,
                    shouldRetry
                )
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                Log.d("ExoPlayer", "Buffering...")
                isLoading.value = true
            }

            // A successful load clears the failure flag left by any earlier error and sets
            // retryCount to 0.
            Player.STATE_READY -> {
                Log.d("ExoPlayer", "Player ready")
                isLoading.value = false
                playerInitializationFailed.value = false
                retryCount.value = 0
            }

            // Idle and ended only log and leave the loading and failure flags as they were.
            Player.STATE_IDLE -> Log.d("ExoPlayer", "Player idle")
            Player.STATE_ENDED -> Log.d("ExoPlayer", "Playback ended")
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        val newAudioTracks = mutableListOf<TrackInfo>()
        val newSubtitleTracks = mutableListOf<TrackInfo>()
        var audioGroupIndex = 0
        var subtitleGroupIndex = 0

        // Unsupported groups are skipped and do not advance either group counter, so a group index
        // is a position among supported groups of that type. For example, supported audio,
        // unsupported text, supported audio gives audio group indices 0 and 1 and no subtitles.
        tracks.groups.forEach { group ->
            if (group.isSupported) {
                val mediaTrackGroup = group.mediaTrackGroup
                // Each format in a group becomes its own entry, with its index inside that group.
                // Groups of other types, such as video, add nothing.
                for (index in 0 until mediaTrackGroup.length) {
                    val format = mediaTrackGroup.getFormat(index)
                    when (group.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            // A name falls back from label to language to a 1-based count of audio
                            // tracks so far. A third audio track with neither label nor language
                            // becomes "Audio 3".
                            val name = format.label ?: format.language ?: "Audio ${newAudioTracks.size + 1}"
                            newAudioTracks.add(TrackInfo(audioGroupIndex, index, name))
                        }
                        C.TRACK_TYPE_TEXT -> {
                            val name = format.label ?: format.language ?: "Subtitle ${newSubtitleTracks.size + 1}"
                            newSubtitleTracks.add(TrackInfo(subtitleGroupIndex, index, name))
                        }
                    }
                }
                // Group indices count only supported groups of each type
                if (group.type == C.TRACK_TYPE_AUDIO) audioGroupIndex++
                if (group.type == C.TRACK_TYPE_TEXT) subtitleGroupIndex++
            }
        }

        // Both lists are replaced whole, so tracks from earlier media do not linger. An update
        // with no matching groups leaves both lists empty.
        audioTracks.value = newAudioTracks
        subtitleTracks.value = newSubtitleTracks
    }
}
