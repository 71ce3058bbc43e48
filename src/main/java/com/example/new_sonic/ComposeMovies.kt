/*
 * Plays one video from an item map in an ExoPlayer, resuming at the position saved under a key
 * built from the item's id. One effect keyed on the URL builds and prepares the player with
 * NewPlayerListener. That listener fills the shared states for loading, errors, retries and
 * tracks. A second effect saves progress, and a Boolean flip of shouldRetry re-prepares the
 * player. The track list, track selection and network check here are internal helpers that
 * ComposeEpisodes reuses too.
 */
package com.example.new_sonic

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/** One audio or subtitle track: the n-th supported group of its type and the track within it. */
data class TrackInfo(val groupIndex: Int, val trackIndex: Int, val label: String)

/**
 * Plays a movie (or a match video) full screen from its `source_url`, resuming at the position
 * saved under `movies_progress_<id>` and saving it there again on leaving.
 */
@Composable
fun ComposeMovies(itemMap: HashMap<String, Any>, navController: NavHostController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    /**
     * A missing or non-String URL becomes "", which is still handed to the player.
     */
    val videoUrl = itemMap["source_url"] as? String ?: ""
    val sharedPrefs = remember { context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE) }
    /**
     * The key depends only on what idText makes of the item's "id".
     */
    val progressKey = "movies_progress_${idText(itemMap["id"])}"

    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val libVlc = remember { mutableStateOf<LibVLC?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val playerInitializationFailed = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val isNetworkAvailable = remember { mutableStateOf(true) }
    val shouldRetry = remember { mutableStateOf(false) }
    val retryCount = remember { mutableStateOf(0) }
    val audioTracks = remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    val showTracks = remember { mutableStateOf(false) }

    /**
     * Keyed on the URL, so another URL disposes this player and builds a new one.
     */
    DisposableEffect(videoUrl) {
        val player = ExoPlayer.Builder(context).build()
        player.addListener(
            NewPlayerListener(
                coroutineScope, errorMessage, playerInitializationFailed, isLoading, videoUrl, context,
                isNetworkAvailable, shouldRetry, retryCount, audioTracks, subtitleTracks
            )
        )
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        // The saved value is in milliseconds; a missing entry reads 0, the start.
        player.seekTo(sharedPrefs.getInt(progressKey, 0).toLong())
        player.prepare()
        player.playWhenReady = true
        exoPlayer.value = player
        PlayerReleaseDisposable(exoPlayer, mediaPlayer, libVlc)
    }
    // Declared after the player, so it is disposed first: the position is saved before release.
    DisposableEffect(progressKey) { ProgressSaveDisposable(sharedPrefs, progressKey, exoPlayer) }
    // A retry prepares the failed player again, at its position.
    LaunchedEffect(shouldRetry.value) { exoPlayer.value?.prepare() }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = true } },
            update = { it.player = exoPlayer.value },
            modifier = Modifier.fillMaxSize()
        )
        if (isLoading.value) Text(text = "Loading...", color = Color.White, modifier = Modifier.align(Alignment.Center))
        errorMessage.value?.let {
            Text(text = it, color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        // The button appears only with at least two tracks in total, e.g. one audio and no
        // subtitles hides it.
        if (audioTracks.value.size + subtitleTracks.value.size > 1) {
            Text(
                text = "Tracks",
                color = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).clickable { showTracks.value = true }
            )
        }
        if (showTracks.value) {
            TrackSelectionList(
                exoPlayer.value,
                audioTracks.value.map { C.TRACK_TYPE_AUDIO to it } + subtitleTracks.value.map { C.TRACK_TYPE_TEXT to it }
            ) { showTracks.value = false }
        }
    }
}

/** Tracks by type (audio, subtitle or video); choosing one overrides the player's selection for its type. */
@Composable
internal fun TrackSelectionList(player: ExoPlayer?, choices: List<Pair<Int, TrackInfo>>, onDismiss: () -> Unit) {
    // A click on the dim backdrop closes the list without changing a track.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).clickable { onDismiss() }) {
        LazyColumn(modifier = Modifier.align(Alignment.CenterEnd).padding(24.dp)) {
            // Each choice is a pair of track type and track.
            items(choices) { (type, track) ->
                Text(
                    text = when (type) {
                        C.TRACK_TYPE_AUDIO -> "Audio: "
                        C.TRACK_TYPE_TEXT -> "Subtitle: "
                        else -> "Quality: "
                    } + track.label,
                    color = Color.White,
                    modifier = Modifier.padding(8.dp).clickable {
                        // A choice is applied only when a player exists, and the list closes
                        // either way.
                        player?.let { selectTrack(it, type, track.groupIndex, track.trackIndex) }
                        onDismiss()
                    }
                )
            }
        }
    }
}

/** Selects track [trackIndex] of the [groupIndex]-th supported group of [type]. */
internal fun selectTrack(player: ExoPlayer, type: Int, groupIndex: Int, trackIndex: Int) {
    // groupIndex counts only supported groups of this type, the same filter the choice lists use;
    // an index beyond them leaves the selection unchanged.
    val group: TrackGroup = player.currentTracks.groups
        .filter { it.type == type && it.isSupported }
        .getOrNull(groupIndex)?.mediaTrackGroup ?: return
    // The type is enabled again (subtitles may be off) and its override replaced with this one
    // track.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(group, trackIndex))
        .build()
}

/** Whether the device has a network that reaches the internet. */
internal fun networkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network there are no capabilities, so the answer is false.
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * After a network error, waits a little and, when the network is there, asks for a new attempt
 * (toggling [shouldRetry]); without a network it says so in [errorMessage].
 */
suspend fun retryAfterPlayerError(
    coroutineScope: CoroutineScope,
    videoUrl: String,
    context: Context,
    errorMessage: MutableState<String?>,
    isNetworkAvailable: MutableState<Boolean>,
    shouldRetry: MutableState<Boolean>
): Boolean {
    // The 3 s pause comes before the check, so retries never fire back to back.
    delay(3000)
    isNetworkAvailable.value = networkAvailable(context)
    if (!isNetworkAvailable.value) {
        errorMessage.value = "No network connection"
        return false
    }
    errorMessage.value = null
    // Flipping rather than setting true lets every retry change the value, so the LaunchedEffect
    // keyed on it reruns each time.
    shouldRetry.value = !shouldRetry.value
    return true
}
