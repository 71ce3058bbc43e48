/*
 * Builds a playback engine for one screen slot, either ExoPlayer or libVLC, and keeps that slot's
 * loading flag in the shared SnapshotStateList up to date. The same slot is rebuilt whenever its
 * player reports an error, and for libVLC also when the stream ends. collectStreamInfo and
 * collectStreamInfoVlc turn each engine's track data into a StreamInfo, which StreamInfoDisplay
 * shows as chips inside BottomOverlay. The overlay cycle runs cycleUiState, then
 * restartHideUiTimer, then hideUI; these share one uiState and one hideUiJob, so at most one hide
 * timer is pending. The favourites and side-menu helpers are thin readers and writers over
 * MutableState, so writing through them recomposes whatever reads the same state.
 */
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
import com.google.android.exoplayer2.Format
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
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.ui.unit.Dp

// Player screen helpers: starting and tearing down the ExoPlayer and VLC players,
// the auto-hiding UI state, and collecting stream details.

internal fun initializePlayerForScreen(
    screenPlayers: SnapshotStateList<ScreenPlayerState>,
    context: Context,
    activeAudioIndex: MutableState<Int>,
    playerType: MutableState<PlayerType>,
    index: Int,
    channel: ChannelItem
) {
    // Release any existing player first
    releasePlayerAtIndex(screenPlayers, index)

    // The player for this slot is built later in the matching branch, so the URL is read once here
    // and captured by the error listeners that rebuild the slot.
    val url = channel.sourceUrl
    // Only the slot whose index equals activeAudioIndex is audible; for example, with
    // activeAudioIndex 1 the slot at index 0 gets volume 0 and the slot at index 1 gets full
    // volume.
    val isAudioEnabled = index == activeAudioIndex.value // Based on activeAudioIndex

    // Each branch first writes the new channel with isLoading = true so the UI shows a loading
    // state while the engine is built, then clears the flag in both the success and the exception
    // path.
    when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            // Set loading state BEFORE attempting playback
            screenPlayers[index] = screenPlayers[index].copy(channel = channel, isLoading = true)

            // Any exception while building the player leaves the slot with the new channel but no
            // player object, and isLoading is reset to false by the catch block.
            try {
                val renderersFactory = DefaultRenderersFactory(context)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

                // Durations are in milliseconds: keep at least 30 s buffered and at most 60 s,
                // start playback once 2.5 s is buffered, and resume after a stall once 5 s is
                // buffered. Prioritising time over size lets these durations win over the
                // byte-size limit.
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

                // The live configuration lets ExoPlayer speed playback up or slow it down by at
                // most 2 percent (0.98 to 1.02) to keep its distance from the live edge.
                val mediaItemBuilder = MediaItem.fromUri(url).buildUpon()
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setMaxPlaybackSpeed(1.02f)
                            .setMinPlaybackSpeed(0.98f)
                            .build()
                    )

                player.setMediaItem(mediaItemBuilder.build())
                // With REPEAT_MODE_ONE, playback restarts the same item when it reaches its end
                // instead of stopping.
                player.repeatMode = Player.REPEAT_MODE_ONE
                player.playWhenReady = true
                player.prepare()
                // The volume is set after prepare so that a muted slot still buffers and decodes;
                // only its audio output is silenced.
                player.volume = if (isAudioEnabled) 1.0f else 0.0f

                // Add listener to update loading state
                player.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        // Every state other than READY, including IDLE, BUFFERING and ENDED, marks
                        // the slot as loading, so the indicator returns during any stall.
                        val isBuffering = state != Player.STATE_READY
                        // isLoading becomes true if buffering/not ready, and false if ready
                        screenPlayers[index] = screenPlayers[index].copy(isLoading = isBuffering)
                        if (state == Player.STATE_READY) {
                            screenPlayers[index] = screenPlayers[index].copy()
                        }
                    }

                    // Rebuilding calls initializePlayerForScreen for the same index and channel,
                    // which starts by calling releasePlayerAtIndex on this slot and then builds a
                    // fresh player; this happens each time an error is reported.
                    override fun onPlayerError(error: PlaybackException) {
                        // Recreate the player on any playback error
                        initializePlayerForScreen(screenPlayers, context, activeAudioIndex, playerType, index, channel)
                    }
                })

                // The new player is stored in the slot together with isLoading = false; after
                // this, the listener above drives the loading flag from the player's state
                // changes.
                screenPlayers[index] = screenPlayers[index].copy(exoPlayer = player, isLoading = false)

            } catch (e: Exception) {
                // Ensure loading is false if initialization fails
                screenPlayers[index] = screenPlayers[index].copy(isLoading = false)
            }
        }

        PlayerType.VLC_PLAYER -> {
            // Set loading state BEFORE attempting playback
            screenPlayers[index] = screenPlayers[index].copy(channel = channel, isLoading = true)

            try {
                // The caching values are in milliseconds (3 s for network and live streams); the
                // remaining flags request MediaCodec hardware decoding and let the decoder drop or
                // skip frames that arrive late.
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

                // The LibVLC instance is kept in the slot next to the MediaPlayer built from it,
                // because both are needed when the slot is torn down.
                val vlc = LibVLC(context, options)
                val player = MediaPlayer(vlc).apply {
                    setVideoTrackEnabled(true)
                }

                // The volume call runs inside the Media apply block but acts on the MediaPlayer,
                // so it takes effect before the media is attached. The per-media options repeat
                // the 3 s caching and turn off clock jitter handling and clock synchronisation for
                // this stream.
                val media = Media(vlc, android.net.Uri.parse(url)).apply {
                    // Apply audio state
                    player.setVolume(if (isAudioEnabled) 100 else 0)
                    setHWDecoderEnabled(true, true)
                    addOption(":network-caching=3000")
                    addOption(":live-caching=3000")
                    addOption(":clock-jitter=0")
                    addOption(":clock-synchro=0")
                    parse()
                }

                player.setMedia(media)

                // Both the end of the stream and a playback error rebuild the whole slot, so a
                // live stream that closes is reopened with a new LibVLC instance; all other events
                // are ignored.
                player.setEventListener { event ->
                    when (event.type) {
                        // Restart playback when the stream ends or fails
                        MediaPlayer.Event.EndReached,
                        MediaPlayer.Event.EncounteredError -> {
                            initializePlayerForScreen(screenPlayers, context, activeAudioIndex, playerType, index, channel)
                        }
                        else -> {}
                    }
                }

                // Playback starts before the slot is updated, and unlike the ExoPlayer path no
                // listener later switches isLoading back to true while buffering.
                player.play()
                screenPlayers[index] = screenPlayers[index].copy(vlcPlayer = player, libVLC = vlc, isLoading = false)
            } catch (e: Exception) {
                // Ensure loading is false if initialization fails
                screenPlayers[index] = screenPlayers[index].copy(isLoading = false)
            }
        }
    }
}

// Function to hide all UI elements
internal fun hideUI(uiState: MutableState<UIState>) {
    // NONE removes the side menu, the bottom overlay and the full EPG at once, because all of them
    // are values of the same uiState.
    uiState.value = UIState.NONE
}

/**
 * Starts a 5 second countdown after which the bottom overlay is closed; calling it again restarts
 * the countdown from zero, which is how user activity keeps the overlay open.
 */
fun restartHideUiTimer(
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>,
    uiState: MutableState<UIState>
) {
    // The previous job is cancelled first, so repeated calls leave exactly one pending hide in
    // hideUiJob instead of several overlapping timers.
    hideUiJob.value?.cancel()
    hideUiJob.value = coroutineScope.launch {
        delay(5000)
        // The state is checked again when the timer fires: if the user has moved to the side menu
        // or the EPG within those 5 seconds, the timer does nothing.
        if (uiState.value == UIState.BOTTOM_OVERLAY) { // Only hide if bottom overlay is active
            hideUI(uiState)
        }
    }
}

/**
 * Cycles the UI state: none, side menu, bottom overlay, then none again; the full EPG closes.
 */
fun cycleUiState(
    uiState: MutableState<UIState>,
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>
) {
    // Each state has exactly one successor; for example, pressing from SIDE_MENU moves to
    // BOTTOM_OVERLAY and starts the hide timer, and pressing again moves to NONE.
    val nextState = when (uiState.value) {
        UIState.NONE -> UIState.SIDE_MENU
        UIState.SIDE_MENU -> UIState.BOTTOM_OVERLAY
        UIState.BOTTOM_OVERLAY -> UIState.NONE
        // FULL_EPG is left straight to NONE rather than continuing the cycle, so closing the EPG
        // never opens another panel.
        UIState.FULL_EPG -> UIState.NONE
    }
    uiState.value = nextState
    // Only the bottom overlay hides itself automatically; the side menu stays open until the next
    // cycle or an explicit hide.
    if (uiState.value == UIState.BOTTOM_OVERLAY) {
        restartHideUiTimer(coroutineScope, hideUiJob, uiState)
    }
}

// Flips the flag so observers notice a changed URL
internal fun urlChanged(urlChanged: MutableState<Boolean>) {
    // The Boolean value has no meaning of its own, only the change does: for example false becomes
    // true, and the next call turns it back to false, and each flip counts as a new event for
    // anything observing it.
    urlChanged.value = !urlChanged.value
}

/**
 * Tears down whichever engine the current playerType names, saves the new type through
 * PlayerPreferences and clears the stream details. No new player is built here; only the type
 * changes.
 */
internal fun switchPlayer(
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
    // Only the engine of the current type is released, so the objects of the other type are left
    // as they are.
    when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            exoPlayer.value?.release()
            exoPlayer.value = null
            playerView.value = null
        }
        PlayerType.VLC_PLAYER -> {
            // The VLC objects are torn down in dependency order: stop playback, detach the video
            // views, release the MediaPlayer, and only then release the LibVLC instance it was
            // created from.
            mediaPlayer.value?.stop()
            mediaPlayer.value?.detachViews()
            mediaPlayer.value?.release()
            mediaPlayer.value = null
            libVLC.value?.release()
            libVLC.value = null
            vlcVideoLayout.value = null
        }
    }

    // The new type is persisted before the in-memory state changes, so the choice is stored even
    // if the screen is rebuilt right after the switch.
    PlayerPreferences.setPlayerTypeForChannels(context, newType)
    playerType.value = newType
    showPlayerSwitchDialog.value = false
    // StreamInfo is cleared so that details from the engine that was just released are not shown
    // for the new one.
    streamInfo.value = null
}

/**
 * Builds a StreamInfo from libVLC's current video track; values that are not read from the stream
 * are filled with fixed defaults.
 */
internal fun collectStreamInfoVlc(mediaPlayer: MediaPlayer): StreamInfo {
    val videoTrack = mediaPlayer.currentVideoTrack

    var videoCodec: String? = null
    var videoBitrate = -1
    var videoResolution: String? = null
    var frameRate = -1f

    if (videoTrack != null) {
        // When a video track exists, the codec is this fixed string and is not read from the
        // track; bitrate, size and frame rate do come from the track.
        videoCodec = "avc1.4D401E" // Generic H.264
        videoBitrate = videoTrack.bitrate
        videoResolution = "${videoTrack.width}x${videoTrack.height}"
        // The frame rate is a fraction taken from the track, for example 30000 / 1001 gives about
        // 29.97. A denominator of 0 gives -1, the same value used when there is no track.
        frameRate = if (videoTrack.frameRateDen != 0)
            videoTrack.frameRateNum.toFloat() / videoTrack.frameRateDen
        else -1f
    }

    // These two values are the same for every stream, so the displayed channel count and sample
    // rate do not depend on what libVLC decodes.
    val audioChannels = 2 // Assumed, not read from the stream
    val audioSamplingRate = 44100 // Assumed, not read from the stream

    // The result is 0 when the player has no media or the media has no statistics.
    val bufferSize = mediaPlayer.media?.stats?.let { stats ->
        val bitrate = stats.inputBitrate
        ((8 * bitrate) / (bitrate.coerceAtLeast(1f) * 1000)).toInt()
    } ?: 0

    // The codec string is mapped through codecMap if it has an entry and is otherwise shown as it
    // is; null stays null when there is no video track.
    val videoMime = StreamInfo.codecMap[videoCodec] ?: videoCodec
    // The audio codec is looked up with a fixed key and has no fallback, so it is null whenever
    // codecMap has no entry for that key.
    val audioMime = StreamInfo.codecMap["mp4a.40.2"] // Generic AAC

    return StreamInfo(
        videoCodec = videoMime,
        videoResolution = videoResolution,
        videoBitrate = StreamInfo.formatBitrate(videoBitrate),
        frameRate = StreamInfo.formatFrameRate(frameRate),

        audioCodec = audioMime,
        audioChannels = StreamInfo.formatChannels(audioChannels),
        audioSampleRate = StreamInfo.formatSampleRate(audioSamplingRate),

        bufferLength = "${bufferSize}ms"
    )
}

/**
 * Builds a StreamInfo from ExoPlayer's current tracks and buffer position. Fields stay at -1 or
 * null when no track of that type is found, and the StreamInfo format helpers turn those values
 * into display text.
 */
fun collectStreamInfo(player: ExoPlayer): StreamInfo {
    val tracks = player.currentTracks
    var videoCodec: String? = null
    var audioCodec: String? = null
    var frameRate = -1f
    var videoBitrate = -1
    var audioChannels = -1
    var audioSamplingRate = -1
    var resolution: String? = null

    // Only the first format of each track group is read, and a later group of the same type
    // overwrites an earlier one, so the last video group and the last audio group decide the
    // values shown.
    tracks.groups.forEach { group ->
        val format = group.getMediaTrackGroup().getFormat(0)
        when (group.type) {
            C.TRACK_TYPE_VIDEO -> {
                videoCodec = format.codecs
                videoBitrate = format.bitrate
                frameRate = format.frameRate
                // The resolution is set only when both width and height are known; otherwise it
                // stays null and StreamInfoDisplay shows no resolution icon.
                if (format.width != Format.NO_VALUE && format.height != Format.NO_VALUE) {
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
    // The buffered time ahead of the playhead is in milliseconds; for example, buffered 12000 and
    // current 9500 give "2500ms".
    val bufferSize = player.bufferedPosition - player.currentPosition

    // Convert MIME types to abbreviations
    val videoMime = StreamInfo.codecMap.get(videoCodec) ?: videoCodec
    // Unlike the VLC path, both codecs fall back to the raw codec string when codecMap has no
    // entry for it.
    val audioMime = StreamInfo.codecMap.get(audioCodec) ?: audioCodec
    return StreamInfo(
        videoCodec = videoMime,
        videoResolution = resolution,
        videoBitrate = StreamInfo.formatBitrate(videoBitrate),
        frameRate = StreamInfo.formatFrameRate(frameRate),
        audioCodec = audioMime,
        audioChannels = StreamInfo.formatChannels(audioChannels),
        audioSampleRate = StreamInfo.formatSampleRate(audioSamplingRate),
        bufferLength = "${bufferSize}ms",
    )
}

/**
 * Registers the cleanup that runs when the player screen leaves the composition. The slot players
 * are released first, then the single ExoPlayer, MediaPlayer and LibVLC held in their own states.
 */
private fun DisposableEffectScope.ComposePlayerScreenOnDispose(screenPlayers: SnapshotStateList<ScreenPlayerState>, multiScreenMode: MutableState<MultiScreenMode>, exoPlayer: MutableState<ExoPlayer?>, mediaPlayer: MutableState<MediaPlayer?>, libVLC: MutableState<LibVLC?>): DisposableEffectResult {
    return onDispose {
        // Release all players when the composable leaves the composition
        if (multiScreenMode.value == MultiScreenMode.SINGLE) {
            // In SINGLE mode every slot in the list is released; in any other mode only the slots
            // at index 0 and 1 are released.
            for (index in screenPlayers.indices) {
                releasePlayerAtIndex(screenPlayers, index)
            }
        } else {
            releasePlayerAtIndex(screenPlayers, 0)
            releasePlayerAtIndex(screenPlayers, 1)
        }
        // These standalone players are released but their states are not set to null, because this
        // runs only as the screen goes away.
        exoPlayer.value?.release(); mediaPlayer.value?.release(); libVLC.value?.release()
    }
}

// -- Side menu state accessors --
internal fun sideMenuManualFocusIndex(manualFocusIndex: MutableState<Int>) = manualFocusIndex.value

internal fun setSideMenuManualFocusIndex(
    manualFocusIndex: MutableState<Int>,
    value: Int,
) {
    // Writing the state recomposes every reader of it, so the focused row in the side menu moves
    // as soon as this value changes.
    manualFocusIndex.value = value
}

// -- Interaction State --
private fun sideMenuLongPressJob(longPressJob: MutableState<Job?>): Job? = longPressJob.value

private fun setSideMenuLongPressJob(
    longPressJob: MutableState<Job?>,
    value: Job?,
) {
    longPressJob.value = value
}

private fun sideMenuIsLongPressPerformed(isLongPressPerformed: MutableState<Boolean>): Boolean = isLongPressPerformed.value

private fun setSideMenuIsLongPressPerformed(
    isLongPressPerformed: MutableState<Boolean>,
    value: Boolean,
) {
    isLongPressPerformed.value = value
}

internal fun sideMenuMenuOpenedAt(menuOpenedAt: MutableState<Long>): Long = menuOpenedAt.value

private fun setSideMenuMenuOpenedAt(
    menuOpenedAt: MutableState<Long>,
    value: Long,
) {
    menuOpenedAt.value = value
}

internal fun sideMenuPressStartTime(pressStartTime: MutableState<Long>): Long = pressStartTime.value

internal fun setSideMenuPressStartTime(
    pressStartTime: MutableState<Long>,
    value: Long,
) {
    pressStartTime.value = value
}

// -- Data Wrappers --
internal fun sideMenuFavList(favList: MutableState<List<String>>): List<String> = favList.value

// -- Favorites Logic --
// Adds or removes the id, stores the list as a JSON array and updates the state.
internal fun sideMenuToggleFavorite(
    prefs: SharedPreferences,
    favoritesKey: String,
    favList: MutableState<List<String>>,
    channelName: String,
) {
    // The current list is copied into a new mutable list so that the list held by the state is
    // never changed in place, and assigning the new list is seen as a change.
    val currentList = sideMenuFavList(favList).toMutableList()
    // Toggling works on exact name matches: for example, ["A","B"] toggled with "B" becomes ["A"],
    // and toggled with "C" becomes ["A","B","C"].
    if (currentList.contains(channelName)) {
        currentList.remove(channelName)
    } else {
        currentList.add(channelName)
    }
    val jsonArray = JSONArray(currentList)
    // The whole list is stored as one JSON array string under favoritesKey.
    // SharedPreferences.apply writes to disk in the background, and the in-memory state is updated
    // right after it.
    prefs.edit().putString(favoritesKey, jsonArray.toString()).apply()
    setSideMenuFavList(favList, currentList)
}

private fun setSideMenuFavList(
    favList: MutableState<List<String>>,
    value: List<String>,
) {
    favList.value = value
}

// -- UI Components --
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelRow(
    channel: ChannelItem,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    isSelected: Boolean,
    isFocused: Boolean,
    isTvDevice: Boolean,
    onChannelClick: () -> Unit,
) {
    // Shows one channel in the side menu. The same composable covers touch screens, where gestures
    // and an IconButton handle input, and TV devices, where the row only reflects the isFocused
    // and isSelected it is given.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(if (isTvDevice) 60.dp else 40.dp)
                .background(
                    when {
                        // The first matching case decides the background: TV focus wins over
                        // selection, and a row that is neither focused nor selected is
                        // transparent.
                        isTvDevice && isFocused -> Color.White.copy(alpha = 0.7f)
                        isSelected -> Color(0xFF3A506B)
                        else -> Color.Transparent
                    },
                ).then(
                    // Touch devices: long press toggles the favourite, tap selects the channel.
                    Modifier.pointerInput(isTvDevice) {
                        // The pointerInput block is keyed on isTvDevice, so the gesture detector
                        // restarts if that value changes. On TV no gestures are registered at all.
                        if (!isTvDevice) {
                            detectTapGestures(
                                onLongPress = {
                                    onToggleFavorite()
                                },
                                onTap = {
                                    Log.d("ChannelRow", "Tapped on: ${channel.displayName}")
                                    onChannelClick()
                                },
                            )
                        }
                    },
                ).padding(horizontal = 8.dp, vertical = if (isTvDevice) 10.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Touch devices get a clickable favourite button; TV devices get a larger icon that only
        // shows the state.
        if (!isTvDevice) {
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    painter = painterResource(if (isFavorite) R.drawable.favorite_on else R.drawable.favorite_off),
                    contentDescription = "Favorite",
                    tint = Color.White,
                )
            }
        } else {
            Icon(
                painter = painterResource(if (isFavorite) R.drawable.favorite_on else R.drawable.favorite_off),
                contentDescription = "Favorite",
                modifier = Modifier.size(if (isTvDevice) 48.dp else 24.dp),
                tint = Color.White,
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        // Text colour follows the same order as the background: black on the light TV focus
        // highlight, yellow for the selected channel, and white otherwise.
        Text(
            text = channel.displayName,
            color =
                if (isTvDevice && isFocused) {
                    Color.Black
                } else if (isSelected) {
                    Color.Yellow
                } else {
                    Color.White
                },
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (isTvDevice) 18.sp else 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).then(if (isFocused) Modifier.basicMarquee() else Modifier),
        )
    }
}

/**
 * The button row is reached through one focusable Box that takes all key events, not through the
 * buttons' own focus. focusedIndex is the position of the highlighted button, 0 to 4, and starts
 * on Menu.
 */
@Composable
fun BottomOverlay(channelNumber:String,focusRequester: FocusRequester, channelTitle: String, channelIcon:String?, epgShortList: List<EpgItem>?, onBackPressed: () -> Unit, onAspectRatioClick:()->Unit,onPipClick: () -> Unit,onPlayerClick: () -> Unit,onNextChannel: () -> Unit, onPreviousChannel: () -> Unit,streamInfo: StreamInfo?,
                  onEpgClick:()->Unit,
                  onMenuClick:() ->Unit,
                  cancelHideUI: () -> Unit,
                  isTvDevice: Boolean, modifier: Modifier = Modifier
)
{
    val aspectRatioFocusRequester = remember() { FocusRequester() }
    val menuFocusRequester = remember() { FocusRequester() }
    val pipFocusRequester = remember() { FocusRequester() }
    val playerFocusRequester = remember() { FocusRequester() }
    val epgFocusRequester = remember() { FocusRequester() }
    var focusedIndex by remember { mutableStateOf(4) }
    var currentTime by remember { mutableStateOf(getCurrentTime()) }

    // Responsive sizing based on device type
    val responsivePadding = if (isTvDevice) 16.dp else 8.dp
    val responsiveSpacing = if (isTvDevice) 24.dp else 16.dp
    val responsiveIconSize = if (isTvDevice) 75.dp else 60.dp
    val responsiveTextSize = if (isTvDevice) 22.sp else 16.sp
    val responsiveTitleSize = if (isTvDevice) 24.sp else 18.sp
    val responsiveProgressBarWidth = if (isTvDevice) 400.dp else 350.dp

    // Update time every minute
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves the composition, because LaunchedEffect
        // cancels its coroutine then.
        while (true) {
            delay(60000) // 1 minute
            currentTime = getCurrentTime()
        }
    }
    // Focus is requested once on the first composition, which makes the details Box below receive
    // D-pad and back key events without any touch.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Box(modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top
            , horizontalAlignment = Alignment.Start
        ){
            // Channel info section
            Box(modifier = Modifier.padding(start = 48.dp), contentAlignment = Alignment.TopStart) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The channel logo box and the spacer after it are left out when the icon URL
                    // is null or empty, so the title box moves left.
                    if (!channelIcon.isNullOrEmpty()) {
                        Box(
                            modifier = Modifier
                                .background(
                                    brush = Brush.radialGradient(
                                        colors = listOf(
                                            Color(0xFF4A90E2).copy(alpha = 0.8f),
                                            Color.Transparent
                                        ),
                                        center = Offset(0.3f, 0.3f),
                                        radius = 1.8f
                                    ),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = Color.White.copy(alpha = 0.4f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                        ) {
                            val context = LocalContext.current
                            val painter = rememberAsyncImagePainter(
                                ImageRequest.Builder(context)
                                    .data(channelIcon)
                                    .crossfade(true)
                                    .build()
                            )
                            Image(
                                painter = painter,
                                contentDescription = null,
                                modifier = Modifier.size(responsiveIconSize)
                                    .clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                    }

                    Box(
                        modifier = Modifier
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0x900A1E3A).copy(alpha = 0.8f),
                                        Color(0xFF051225).copy(alpha = 0.95f)
                                    ),
                                    startY = 0f,
                                    endY = 120f
                                ),
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = 20.dp,
                                    bottomEnd = 12.dp
                                )
                            )
                            .border(
                                width = 1.5.dp,
                                color = Color(0xFF4A90E2).copy(alpha = 0.7f),
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = 20.dp,
                                    bottomEnd = 12.dp
                                )
                            )
                            .shadow(
                                elevation = 12.dp,
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = 20.dp,
                                    bottomEnd = 12.dp
                                ),
                                ambientColor = Color(0xFF4A90E2).copy(alpha = 0.3f),
                                spotColor = Color(0xFF4A90E2).copy(alpha = 0.2f)
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                    {
                        Row(
                            modifier = Modifier
                                .background(
                                    brush = Brush.horizontalGradient(
                                        colors = listOf(
                                            Color(0x334A90E2),
                                            Color(0x664A90E2),
                                            Color(0x334A90E2)
                                        )
                                    ),
                                    shape = RoundedCornerShape(24.dp)
                                )
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = channelNumber,
                                modifier = Modifier.shadow(
                                    elevation = 4.dp,
                                    shape = CircleShape,
                                    ambientColor = Color.Blue.copy(alpha = 0.4f)
                                ),
                                color = Color.White,
                                fontSize = responsiveTextSize,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))

                            Text(
                                text = channelTitle,
                                modifier = Modifier.shadow(
                                    elevation = 4.dp,
                                    shape = CircleShape,
                                    ambientColor = Color.Blue.copy(alpha = 0.4f)
                                ),
                                color = Color.White,
                                fontSize = responsiveTitleSize,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            // Channel details section
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
                    .height(
                        when {
                            // Height is chosen from two conditions: for example, a TV with EPG
                            // entries gets 180.dp, a phone with EPG entries gets 150.dp, and
                            // without EPG entries TV and phone get 160.dp and 130.dp.
                            !epgShortList.isNullOrEmpty() && isTvDevice -> 180.dp
                            !epgShortList.isNullOrEmpty() && !isTvDevice -> 150.dp
                            isTvDevice -> 160.dp
                            else -> 130.dp
                        }
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0x40051225),
                                Color(0x60051225),
                                Color(0x90051225),
                                Color(0xC0051225),
                                Color(0xE0051225),
                                Color(0xFF051225)
                            )
                        ),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .border(
                        2.dp,
                        Color.White,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .focusRequester(focusRequester)
                    .focusable()
                    .onKeyEvent { event ->

                        if (event.nativeKeyEvent.action == NativeKeyEvent.ACTION_DOWN) {
                            // Only ACTION_DOWN is handled, so each press acts once; key-up events
                            // return false.
                            when (event.nativeKeyEvent.keyCode) {
                                NativeKeyEvent.KEYCODE_BACK -> {
                                    onBackPressed()
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                                    cancelHideUI()
                                    // Left and right move the highlight between 0 and 4 and stop
                                    // at the ends, for example Left at 0 stays at 0. Both also
                                    // call cancelHideUI.
                                    focusedIndex = (focusedIndex - 1).coerceAtLeast(0)
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    focusedIndex = (focusedIndex + 1).coerceAtMost(4)
                                    cancelHideUI()
                                    true
                                }

                                // Up and down change the channel directly instead of moving focus,
                                // so the overlay never moves focus vertically.
                                NativeKeyEvent.KEYCODE_DPAD_UP -> {
                                    onNextChannel()
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                                    onPreviousChannel()
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_CENTER,
                                NativeKeyEvent.KEYCODE_ENTER -> {
                                    // The index order matches the buttons from left to right: 0
                                    // Player, 1 Aspect, 2 PiP, 3 EPG, 4 Menu. Returning true
                                    // consumes the key so it is not passed on.
                                    when (focusedIndex) {
                                        0 -> onPlayerClick()// Trigger click action
                                        1 -> onAspectRatioClick()
                                        2 -> onPipClick()
                                        3 -> onEpgClick()
                                        4 -> onMenuClick()
                                    }
                                    true
                                }

                                else -> false
                            }
                        } else {
                            // Returning false for unhandled keys and key-up events lets them reach
                            // other handlers.
                            false
                        }
                    }
            ) {
                // With SpaceBetween, the clock and stream section sits at the top of the
                // fixed-height box and the button row at the bottom.
                Column(
                    verticalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(responsivePadding),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Top part: clock in right corner, with StreamInfo on the left when EPG is shown
                    if (!epgShortList.isNullOrEmpty()) {

                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(8.dp)
                            ,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Left side: StreamInfo
                            streamInfo?.let {
                                StreamInfoDisplay(
                                    streamInfo = it,
                                    modifier = Modifier.weight(1f)
                                )
                                Spacer(modifier = Modifier.width(responsiveSpacing))
                            }
                            // Right side: DigitalClock
                            DigitalClock(
                                modifier = Modifier
                                    .padding(2.dp)
                                    .height(44.dp)
                            )
                        }
                    } else {
                        // Without EPG entries, the top row shows only the clock, and only when
                        // stream info exists; the stream chips then move to the bottom row.
                        if (streamInfo != null) {

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                DigitalClock(
                                    modifier = Modifier
                                        .padding(2.dp)
                                        .height(44.dp)
                                )
                            }
                        }
                    }
                    // Bottom part: EpgNowNextRow (if not null) and all buttons row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The left side of the bottom row shows the EPG when there are entries,
                        // otherwise the stream chips. When neither exists, the Spacer's weight
                        // pushes the buttons to the right edge.
                        if (!epgShortList.isNullOrEmpty()) {
                            EpgNowNextRow(
                                epgShortList = epgShortList,
                                modifier = Modifier.width(responsiveProgressBarWidth) // Responsive width for TV
                            )
                        } else if (streamInfo != null) {
                            StreamInfoDisplay(
                                streamInfo = streamInfo,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                        // Each button's isFocused comes from focusedIndex, so the ring follows the
                        // D-pad index that the key handler above changes.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {

                            // Player Button
                            FocusableIconButton(
                                isFocused = (focusedIndex == 0) && isTvDevice,
                                icon = R.drawable.settings_icon,
                                contentDescription = "Palyer",
                                onClick = onPlayerClick,
                                focusRequester = playerFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,
                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // Aspect Ratio Button
                            FocusableIconButton(
                                isFocused = (focusedIndex == 1) && isTvDevice,
                                icon = R.drawable.aspect_ratio,
                                contentDescription = "Aspect",
                                onClick = onAspectRatioClick,
                                focusRequester = aspectRatioFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,
                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // PiP Button
                            FocusableIconButton(
                                isFocused = focusedIndex == 2,
                                icon = R.drawable.picture_in_picture,
                                contentDescription = "PiP",
                                onClick = onPipClick,
                                focusRequester = pipFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,

                                )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // EPG Button
                            FocusableIconButton(
                                isFocused =  focusedIndex == 3,
                                icon = R.drawable.epg_icon,
                                contentDescription = "EPG",
                                onClick = onEpgClick,
                                focusRequester = epgFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,

                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // Menu Button
                            FocusableIconButton(
                                isFocused = focusedIndex == 4,
                                icon = R.drawable.menu,
                                contentDescription = "Menu",
                                onClick = onMenuClick,
                                focusRequester = menuFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,

                            )
                        }
                    }
                }
            }
        }

    }
}

/**
 * Returns without drawing anything when streamInfo is null, or when there is neither a resolution
 * icon nor any badge to show.
 */
@Composable
fun StreamInfoDisplay(
    streamInfo: StreamInfo?,
    modifier: Modifier = Modifier
) {
    if (streamInfo == null) return

    val resolutionIcon = getResolutionIconResource(streamInfo.videoResolution)

    // A value is left out when it is null or equals "Unknown". Codec names are mapped through
    // codecMap when it has an entry and are otherwise shown as they are.
    val videoBadges = listOfNotNull(
        streamInfo.videoCodec?.takeIf { it != "Unknown" }?.let { StreamInfo.codecMap[it] ?: it },
        streamInfo.videoBitrate?.takeIf { it != "Unknown" },
        streamInfo.frameRate?.takeIf { it != "Unknown" }
    )

    val audioBadges = listOfNotNull(
        streamInfo.audioCodec?.takeIf { it != "Unknown" }?.let { StreamInfo.codecMap[it] ?: it },
        streamInfo.audioChannels?.takeIf { it != "Unknown" },
        streamInfo.audioSampleRate?.takeIf { it != "Unknown" }
    )

    // This early return keeps an empty Row out of the layout, so the space goes to the sibling
    // elements.
    if (resolutionIcon == null && videoBadges.isEmpty() && audioBadges.isEmpty()) return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (resolutionIcon != null) {
            ResolutionChip(iconRes = resolutionIcon)
        }

        // Video badges use the darker chip colour and audio badges the lighter one, with video
        // first, so the two groups can be told apart.
        videoBadges.forEach { badge ->
            InfoChip(text = badge, color = Color(0xFF3A506B))
        }

        audioBadges.forEach { badge ->
            InfoChip(text = badge, color = Color(0xFF4A6FA5))
        }
    }
}

@Composable
fun ResolutionChip(iconRes: Int) {
    Image(
        painter = painterResource(id = iconRes),
        contentDescription = "Resolution Icon",
        modifier = Modifier.size(34.dp),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun InfoChip(text: String, color: Color) {
    Box(
        modifier = Modifier
            .shadow(2.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(color)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Matches by substring and the first match wins. For example, "1920x1080" and "1080p" both map to
 * the full HD icon, 1440 shares the 2160 icon, and an unlisted size such as "1024x576" gives null.
 */
fun getResolutionIconResource(resolution: String?): Int? {
    return when {
        resolution == null -> null
        // The order matters because matching uses contains: larger sizes are tested first, so a
        // string that matches several patterns gets the icon for the first one tested.
        resolution.contains("3840x2160") || resolution.contains("2160p") -> R.drawable.ultrahd
        resolution.contains("2560x1440") || resolution.contains("1440p") -> R.drawable.ultrahd
        resolution.contains("1920x1080") || resolution.contains("1080p") -> R.drawable.fullhd_quality
        resolution.contains("1280x720") || resolution.contains("720p") -> R.drawable.hd_quality
        resolution.contains("720x480") || resolution.contains("480p") -> R.drawable.sd_quality
        else -> null
    }
}

// UTILITY FUNCTION: Get current time
fun getCurrentTime(): String {
    // The time uses the 24-hour hour and minute pattern in the device's default locale. A new
    // formatter is created on each call, so the function can be called from any thread.
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
}

@Composable
fun FocusableIconButton(
    isFocused: Boolean,
    icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    iconSize: Dp
) {
    // The overlay moves the highlight itself, so the focused button is only drawn with a ring.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .focusRequester(focusRequester)
            .border(2.dp, if (isFocused) Color.White else Color.Transparent, CircleShape)
    ) {
        // The icon is sized by iconSize while the IconButton keeps its own touch target, so the
        // 48.dp TV icon is drawn at the full requested size.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = Color.White
        )
    }
}

/**
 * Shows the current hour and minute and refreshes them every 60 seconds.
 */
@Composable
fun DigitalClock(modifier: Modifier = Modifier) {
    var time by remember { mutableStateOf(getCurrentTime()) }
    LaunchedEffect(Unit) {
        while (true) {
            // The refresh counts from when the clock first entered the composition, not from the
            // turn of the minute, so the shown time can be up to a minute behind.
            delay(60000)
            time = getCurrentTime()
        }
    }
    Text(text = time, modifier = modifier, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}
