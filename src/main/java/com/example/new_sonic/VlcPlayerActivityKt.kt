package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// Player screen helpers: starting and tearing down the ExoPlayer and VLC players,
// the auto-hiding UI state, and collecting stream details.

private fun initializePlayerForScreen(
    screenPlayers: SnapshotStateList<ScreenPlayerState>,
    context: Context,
    activeAudioIndex: MutableState<Int>,
    playerType: MutableState<PlayerType>,
    index: Int,
    channel: ChannelItem
) {
    // Release any existing player first
    composePlayerScreenReleasePlayerAtIndex(screenPlayers, index)

    val url = channel.sourceUrl
    val currentPlayer = playerType.value
    val isAudioEnabled = index == activeAudioIndex.value // Based on activeAudioIndex

    when (currentPlayer) {
        PlayerType.EXO_PLAYER -> {
            // Set loading state BEFORE attempting playback
            screenPlayers[index] = screenPlayers[index].copy(currentChannel = channel, isLoading = true)

            try {
                // Extension renderers are tried before the built-in ones.
                val renderersFactory = DefaultRenderersFactory(context)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

                // Playback starts once 2.5 s is buffered and resumes after 5 s on a rebuffer. The
                // buffer is kept between 30 and 60 s, and these time limits take precedence over
                // the byte-size target.
                val loadControl = DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        30000,  // Min buffer
                        60000,  // Max buffer
                        2500,   // Buffer to start playback
                        5000    // Buffer playback after rebuffering
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build()

                val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

                val player = ExoPlayer.Builder(context)
                    .setRenderersFactory(renderersFactory)
                    .setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter)
                    .build()

                // For live streams, playback speed may drift between 0.98x and 1.02x to hold the
                // live offset.
                val mediaItemBuilder = MediaItem.fromUri(url).buildUpon()
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setMaxPlaybackSpeed(1.02f)
                            .setMinPlaybackSpeed(0.98f)
                            .build()
                    )

                player.setMediaItem(mediaItemBuilder.build())
                // A finite item restarts from the beginning when it ends.
                player.repeatMode = Player.REPEAT_MODE_ONE
                player.playWhenReady = true
                player.prepare()
                // Only the screen at activeAudioIndex is audible; the others keep playing muted.
                player.volume = if (isAudioEnabled) 1.0f else 0.0f

                // Add listener to update loading state
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Any state other than READY, including IDLE and ENDED, counts as loading.
                        val isBuffering = state != Player.STATE_READY
                        // isLoading becomes true if buffering/not ready, and false if ready
                        screenPlayers[index] = screenPlayers[index].copy(isLoading = isBuffering)
                        if (state == Player.STATE_READY) {
                            screenPlayers[index] = screenPlayers[index].copy()
                        }
                    }

                    // Every error rebuilds the player for the same slot and channel through the
                    // full init path, once per error.
                    override fun onPlayerError(error: PlaybackException) {
                        // Recreate the player on any playback error
                        initializePlayerForScreen(screenPlayers, context, activeAudioIndex, playerType, index, channel)
                    }
                })

                screenPlayers[index] = screenPlayers[index].copy(exoPlayer = player, isLoading = false)

            } catch (e: Exception) {
                // Ensure loading is false if initialization fails
                screenPlayers[index] = screenPlayers[index].copy(isLoading = false)
            }
        }

        PlayerType.VLC_PLAYER -> {
            // Set loading state BEFORE attempting playback
            screenPlayers[index] = screenPlayers[index].copy(currentChannel = channel, isLoading = true)

            try {
                val options = ArrayList<String>().apply {
                    // Essential VLC options
                    add("--network-caching=3000")
                    add("--live-caching=3000")
                    add("--avcodec-codec=h264")
                    add("--avcodec-hw=mediacodec")
                    add("--avcodec-fast")
                    add("--drop-late-frames")
                    add("--skip-frames")
                }

                val vlc = LibVLC(context, options)
                val player = MediaPlayer(vlc).apply {
                    setVideoTrackEnabled(true)
                }

                val media = Media(vlc, android.net.Uri.parse(url)).apply {
                    // Apply audio state
                    player.setVolume(if (isAudioEnabled) 100 else 0)
                    setHWDecoderEnabled(true, true)
                    // Options with ':' apply to this media only; the '--' list above applies to
                    // the whole LibVLC instance.
                    addOption(":network-caching=3000")
                    addOption(":live-caching=3000")
                    addOption(":clock-jitter=0")
                    addOption(":clock-synchro=0")
                    parse()
                }

                player.setMedia(media)

                // Reaching the end is handled like an error: both build a fresh LibVLC and player
                // for this slot.
                player.setEventListener { event ->
                    when (event.type) {
                        // Restart playback when the stream ends or fails
                        org.videolan.libvlc.MediaPlayer.Event.EndReached,
                        org.videolan.libvlc.MediaPlayer.Event.EncounteredError -> {
                            initializePlayerForScreen(screenPlayers, context, activeAudioIndex, playerType, index, channel)
                        }
                        else -> {}
                    }
                }

                player.play()
                // The player and its LibVLC are stored together so both can be released for this
                // slot.
                screenPlayers[index] = screenPlayers[index].copy(mediaPlayer = player, libVLC = vlc, isLoading = false)
            } catch (e: Exception) {
                // Ensure loading is false if initialization fails
                screenPlayers[index] = screenPlayers[index].copy(isLoading = false)
            }
        }
    }
}

// Function to hide all UI elements
private fun hideUI(uiState: MutableState<UIState>) {
    uiState.value = UIState.NONE
}

fun composePlayerScreenRestartHideUiTimer(
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>,
    uiState: MutableState<UIState>
) {
    // Only one timer runs; each call pushes the hide back by a full 5 s.
    hideUiJob.value?.cancel()
    hideUiJob.value = coroutineScope.launch {
        delay(5000)
        // Checked after the delay, so a move to the side menu or EPG in the meantime is left
        // alone.
        if (uiState.value == UIState.BOTTOM_OVERLAY) { // Only hide if bottom overlay is active
            hideUI(uiState)
        }
    }
}

/**
 * Cycles the UI state: none, side menu, bottom overlay, then none again; the full EPG closes.
 */
fun composePlayerScreenCycleUiState(
    uiState: MutableState<UIState>,
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>
) {
    val nextState = when (uiState.value) {
        UIState.NONE -> UIState.SIDE_MENU
        UIState.SIDE_MENU -> UIState.BOTTOM_OVERLAY
        UIState.BOTTOM_OVERLAY -> UIState.NONE
        UIState.FULL_EPG -> UIState.NONE
    }
    uiState.value = nextState
    // Only the bottom overlay auto-hides; the other states stay until the next cycle.
    if (uiState.value == UIState.BOTTOM_OVERLAY) {
        composePlayerScreenRestartHideUiTimer(coroutineScope, hideUiJob, uiState)
    }
}

// Flips the flag so observers notice a changed URL
private fun urlChanged(urlChanged: MutableState<Boolean>) {
    // Only the change matters to observers, not whether the value is true or false.
    urlChanged.value = !urlChanged.value
}

private fun switchPlayer(
    context: Context,
    playerType: MutableState<PlayerType>,
    exoPlayer: MutableState<ExoPlayer?>,
    playerView: MutableState<PlayerView?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    libVLC: MutableState<LibVLC?>,
    vlcVideoLayout: MutableState<VLCVideoLayout?>,
    showPlayerSwitchDialog: MutableState<Boolean>,
    streamInfo: MutableState<StreamInfo?>,
    newType: PlayerType
) {
    // Releases whatever the current type holds before switching. For VLC, the player is stopped,
    // detached and released before the LibVLC it was built from.
    when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            exoPlayer.value?.release()
            exoPlayer.value = null
            playerView.value = null
        }
        PlayerType.VLC_PLAYER -> {
            mediaPlayer.value?.stop()
            mediaPlayer.value?.detachViews()
            mediaPlayer.value?.release()
            mediaPlayer.value = null
            libVLC.value?.release()
            libVLC.value = null
            vlcVideoLayout.value = null
        }
    }

    // The choice is saved before the state changes, so it persists for later screens.
    PlayerPreferences.setPlayerTypeForChannels(context, newType)
    playerType.value = newType
    showPlayerSwitchDialog.value = false
    // Cleared because it described the player that was just released.
    streamInfo.value = null
}

private fun collectStreamInfoVlc(mediaPlayer: MediaPlayer): StreamInfo {
    val videoTracks = mediaPlayer.currentVideoTrack
    val audioTracks = mediaPlayer.audioTrack

    var videoCodec: String? = null
    var videoBitrate = -1
    var videoResolution: String? = null
    var frameRate = -1f

    if (videoTracks != null) {
        // The codec is a fixed H.264 string, not read from the track, so every VLC video stream
        // reports the same codec.
        videoCodec = "avc1.4D401E" // Generic H.264
        videoBitrate = videoTracks.bitrate
        videoResolution = "${videoTracks.width}x${videoTracks.height}"
        // A zero denominator leaves the rate at -1 instead of dividing by zero. For example,
        // 30000/1001 gives about 29.97.
        frameRate = if (videoTracks.frameRateDen != 0)
            videoTracks.frameRateNum.toFloat() / videoTracks.frameRateDen
        else -1f
    }

    val audioChannels = 2 // Assumed, not read from the stream
    val audioSamplingRate = 44000 // Assumed, not read from the stream

    val media = mediaPlayer.media
    val bufferSize = media?.stats?.let { stats ->
        val bitrate = stats.inputBitrate
        ((8 * bitrate) / (bitrate.coerceAtLeast(1f) * 1000)).toInt()
    } ?: 0

    // Falls back to the raw codec string when codecMap has no entry; a null codec stays null.
    val videoMime = StreamInfo.codecMap[videoCodec] ?: videoCodec
    val audioMime = StreamInfo.codecMap["mp4a.40.2"] // Generic AAC

    return StreamInfo(
        videoMime = videoMime,
        resolution = videoResolution,
        videoBitrate = StreamInfo.formatBitrate(videoBitrate),
        frameRate = StreamInfo.formatFrameRate(frameRate),

        audioMime = audioMime,
        channels = StreamInfo.formatChannels(audioChannels),
        samplingRate = StreamInfo.formatSampleRate(audioSamplingRate),

        bufferLength = "${bufferSize}ms"
    )
}

fun collectStreamInfo(player: ExoPlayer): StreamInfo {
    val tracks = player.currentTracks
    var videoCodec: String? = null
    var audioCodec: String? = null
    var frameRate = -1f
    var videoBitrate = -1
    var audioChannels = -1
    var audioSamplingRate = -1
    var resolution: String? = null

    // Only the first format of each group is read, and a later group of the same type overwrites
    // earlier values, so the last video and last audio group win.
    tracks.groups.forEach { group ->
        val format = group.getMediaTrackGroup().getFormat(0)
        when (group.type) {
            C.TRACK_TYPE_VIDEO -> {
                videoCodec = format.codecs
                videoBitrate = format.bitrate
                frameRate = format.frameRate
                // A width or height of -1 means it is unknown, and resolution then stays null.
                if (format.width != -1 && format.height != -1) {
                    resolution = "${format.width}x${format.height}"
                }
            }
            C.TRACK_TYPE_AUDIO -> {
                audioCodec = format.codecs
                audioChannels = format.channelCount
                audioSamplingRate = format.sampleRate
            }
        }
    }
    // Buffered time ahead of the playhead, in ms. For example, bufferedPosition 12000 and
    // currentPosition 9500 give "2500ms".
    val bufferSize = player.bufferedPosition - player.currentPosition

    // Convert MIME types to abbreviations
    val videoMime = StreamInfo.codecMap.get(videoCodec) ?: videoCodec
    val audioMime = StreamInfo.codecMap.get(audioCodec) ?: audioCodec
    return StreamInfo(
        videoMime = videoMime,
        resolution = resolution,
        videoBitrate = StreamInfo.formatBitrate(videoBitrate),
        frameRate = StreamInfo.formatFrameRate(frameRate),
        audioMime = audioMime,
        channels = StreamInfo.formatChannels(audioChannels),
        samplingRate = StreamInfo.formatSampleRate(audioSamplingRate),
        bufferLength = "${bufferSize}ms",
    )
}

private fun DisposableEffectScope.ComposePlayerScreenOnDispose(screenPlayers: SnapshotStateList<ScreenPlayerState>, multiScreenMode: MutableState<MultiScreenMode>, exoPlayer: MutableState<ExoPlayer?>, mediaPlayer: MutableState<MediaPlayer?>, libVLC: MutableState<LibVLC?>): DisposableEffectResult {
    return onDispose {
        // Release all players when the composable leaves the composition
        if (multiScreenMode.value == MultiScreenMode.SINGLE) {
            for (index in screenPlayers.indices) {
                composePlayerScreenReleasePlayerAtIndex(screenPlayers, index)
            }
        } else {
            composePlayerScreenReleasePlayerAtIndex(screenPlayers, 0)
            composePlayerScreenReleasePlayerAtIndex(screenPlayers, 1)
        }
        // The standalone players held outside screenPlayers are released as well.
        exoPlayer.value?.release(); mediaPlayer.value?.release(); libVLC.value?.release()
    }
}
