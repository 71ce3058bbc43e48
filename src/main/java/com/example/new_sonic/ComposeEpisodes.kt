/*
 * Plays one episode of a series in an ExoPlayer and resumes it at the position saved for its
 * season and episode. The season list comes from ApiServiceSeries. The season and episode are
 * picked by index, falling back to the first of each when an index is out of range. Setting
 * selectedEpisode (at start or from the episode overlay) is the single trigger that loads a media
 * item, so switching episodes only needs that state changed. One list of nine actions drives both
 * the clickable buttons of EpisodesBottomControls and the key handler, matched by index. The
 * shared flags (showControls, showEpisodes, trackChoices) decide what is drawn and when focus
 * returns to the root box.
 */
package com.example.new_sonic

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.os.Build
import android.util.Rational
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/** A season of a series as `load_episodes` gives it. */
data class SeasonItem(val seasonName: String, val episodes: List<EpisodeItem>)

/** An episode and the stream URL it plays. */
data class EpisodeItem(val title: String, val sourceUrl: String)

/**
 * One key per series, season and episode, e.g. seriesId 7, season 1, episode 3 gives
 * "progress_7_s1_e3"; the resume read in ComposeEpisodes and saveProgressByIndices both go through
 * it, so they meet only when both use the same indices.
 */
private fun progressKey(seriesId: Int, seasonIndex: Int, episodeIndex: Int) = "progress_${seriesId}_s${seasonIndex}_e${episodeIndex}"

/**
 * Saves the position of an episode, by the season's and episode's indices in the lists, with the
 * time it was saved (CategoriesViewModel's "Last Viewed" keeps the newest per series).
 */
fun saveProgressByIndices(context: Context, seriesId: Int, seasonIndex: Int, episodeIndex: Int, position: Int) {
    // Position and timestamp go in one edit, so apply() stores them together; the timestamp key
    // repeats the progress key's suffix but is built here rather than through progressKey.
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
        .putInt(progressKey(seriesId, seasonIndex, episodeIndex), position)
        .putLong("timestamp_${seriesId}_s${seasonIndex}_e${episodeIndex}", System.currentTimeMillis())
        .apply()
}

/**
 * After a network error, waits a little and tells whether the episode can be tried again (there is
 * an episode and a network); without a network it says so in [errorMessage].
 */
suspend fun retryPlayback(
    coroutineScope: CoroutineScope,
    context: Context,
    errorMessage: MutableState<String?>,
    isNetworkAvailable: MutableState<Boolean>,
    selectedEpisode: MutableState<EpisodeItem?>
): Boolean {
    // The 3000 ms pause comes before the network check, so a failure is never retried at once.
    delay(3000)
    // The fresh result is kept in the shared state as well as used here, so the UI sees the same
    // value.
    isNetworkAvailable.value = networkAvailable(context)
    if (!isNetworkAvailable.value) {
        errorMessage.value = "No network connection"
        return false
    }
    errorMessage.value = null
    // Unlike retryAfterPlayerError, nothing is toggled here; only the returned Boolean says
    // whether to try again, and it is false when no episode was ever selected.
    return selectedEpisode.value != null
}

/**
 * Plays the episode [currentEpisodeIndex] of the season [season] (both indices in the seasons
 * `load_episodes` gives), with the bottom controls and the season/episode overlay. Leaving saves
 * the position of the episode playing.
 */
@Composable
fun ComposeEpisodes(
    serieId: Int,
    serieName: String,
    season: Int,
    currentEpisodeIndex: Int,
    navController: NavHostController,
    isSpacetoon: Boolean
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val seasons = remember { mutableStateOf<List<SeasonItem>>(emptyList()) }
    val selectedSeason = remember { mutableStateOf<SeasonItem?>(null) }
    val selectedEpisode = remember { mutableStateOf<EpisodeItem?>(null) }
    // The VLC player and its LibVLC stay null in this screen's code; they are only handed to
    // PlaybackDisposable with the ExoPlayer.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val libVLC = remember { mutableStateOf<LibVLC?>(null) }
    // Holds the auto-hide coroutine so each new key press can cancel the previous countdown.
    val hideUiJob = remember { mutableStateOf<Job?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val playerInitializationFailed = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val isNetworkAvailable = remember { mutableStateOf(true) }
    val shouldRetry = remember { mutableStateOf(false) }
    val retryCount = remember { mutableStateOf(0) }
    val audioTracks = remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    val subtitleTracks = remember { mutableStateOf<List<TrackInfo>>(emptyList()) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    val showControls = remember { mutableStateOf(false) }
    val showEpisodes = remember { mutableStateOf(false) }
    // Null means no track list is shown; any non-null list, even an empty one, opens
    // TrackSelectionList and keeps focus off the root box.
    val trackChoices = remember { mutableStateOf<List<Pair<Int, TrackInfo>>?>(null) }
    val isSliderFocused = remember { mutableStateOf(false) }
    // 3 is the Play/Pause slot in actions, so the controls open with that button framed.
    val focusedIndex = remember { mutableStateOf(3) }
    val speedIndex = remember { mutableStateOf(0) }
    val aspectIndex = remember { mutableStateOf(0) }
    val rootFocusRequester = remember { FocusRequester() }

    // Keyed on serieId, so the seasons are fetched again only for another series. The season
    // parameter 5 with three seasons falls back to seasons[0], and the episode index falls back
    // the same way. With nothing to play the loading text is turned off, otherwise "Loading..."
    // would stay under the error.
    LaunchedEffect(serieId) {
        seasons.value = ApiServiceSeries.getEpisodesBySeries(serieId, context)
        selectedSeason.value = seasons.value.getOrNull(season) ?: seasons.value.firstOrNull()
        selectedEpisode.value = selectedSeason.value?.episodes?.let { it.getOrNull(currentEpisodeIndex) ?: it.firstOrNull() }
        if (selectedEpisode.value == null) {
            errorMessage.value = "No episodes found"
            isLoading.value = false
        }
    }
    // Keyed on Unit, so one player is built for the screen's lifetime; the listener receives the
    // same state objects the UI reads. The effect's result comes from PlaybackDisposable, which
    // gets this scope and every piece of state it needs on dispose.
    DisposableEffect(Unit) {
        val player = ExoPlayer.Builder(context).build()
        player.addListener(
            PlayerListener(
                coroutineScope, errorMessage, playerInitializationFailed, isLoading, context, isNetworkAvailable,
                selectedEpisode, shouldRetry, retryCount, audioTracks, subtitleTracks
            )
        )
        exoPlayer.value = player
        PlaybackDisposable(this, selectedEpisode, selectedSeason, serieId, context, seasons, exoPlayer, hideUiJob, mediaPlayer, libVLC)
    }
    // A new episode plays from the position saved for it.
    LaunchedEffect(selectedEpisode.value) {
        // Both guards return early until the episodes are loaded and the player exists;
        // selectedEpisode starts null, so the first real run is the one after loading sets it.
        val episode = selectedEpisode.value ?: return@LaunchedEffect
        val player = exoPlayer.value ?: return@LaunchedEffect
        // indexOf relies on data-class equality, so two identical episodes share the first one's
        // index, and a season not found gives -1, read under the key "progress_<id>_s-1_e-1".
        val seasonIndex = seasons.value.indexOf(selectedSeason.value)
        val episodeIndex = selectedSeason.value?.episodes?.indexOf(episode) ?: -1
        val saved = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            .getInt(progressKey(serieId, seasonIndex, episodeIndex), 0)
        player.setMediaItem(MediaItem.fromUri(episode.sourceUrl))
        // A missing entry reads 0, so an unwatched episode starts at the beginning; the seek is
        // set before prepare so playback opens there.
        player.seekTo(saved.toLong())
        player.prepare()
        player.playWhenReady = true
    }
    // A retry prepares the failed player again, at its position.
    LaunchedEffect(shouldRetry.value) { exoPlayer.value?.prepare() }
    // Focus goes back to the root box only when no panel is open, so its key listener is the one
    // that brings the controls back.
    LaunchedEffect(showControls.value, showEpisodes.value, trackChoices.value) {
        if (!showControls.value && !showEpisodes.value && trackChoices.value == null) rootFocusRequester.requestFocus()
    }

    // The controls stay hidden while the episode overlay is open.
    val restartUITimer: () -> Unit = {
        hideUiJob.value?.cancel()
        showControls.value = !showEpisodes.value
        hideUiJob.value = coroutineScope.launch {
            // Every call cancels the previous job first, so the controls hide 5 s after the last
            // key, not the first.
            delay(5000)
            showControls.value = false
        }
    }
    // Rewinds are clamped at 0, e.g. position 4000 ms with -10 000 gives 0; forward seeks have no
    // upper clamp here.
    val seekBy: (Long) -> Unit = { offset ->
        exoPlayer.value?.let { it.seekTo((it.currentPosition + offset).coerceAtLeast(0)) }
    }
    // Equal to isSpacetoon, so every isSpacetoon && showQualityButton below reduces to
    // isSpacetoon.
    val showQualityButton = isSpacetoon
    val exitFocusRequester = remember { FocusRequester() }
    // groupIndex counts only supported video groups, the same filter selectTrack applies, so a
    // choice finds its group again; a format height of 720 is labelled "720p".
    val onQualityButtonSelected = {
        trackChoices.value = exoPlayer.value?.currentTracks?.groups.orEmpty()
            .filter { it.type == C.TRACK_TYPE_VIDEO && it.isSupported }
            .flatMapIndexed { groupIndex, group ->
                (0 until group.length).map { i ->
                    C.TRACK_TYPE_VIDEO to TrackInfo(groupIndex, i, "${group.getTrackFormat(i).height}p")
                }
            }
    }
    // Audio choices come first, then subtitles, each tagged with its track type for the list's
    // prefix and for selectTrack.
    val onTrackSelection = {
        trackChoices.value = audioTracks.value.map { C.TRACK_TYPE_AUDIO to it } +
            subtitleTracks.value.map { C.TRACK_TYPE_TEXT to it }
    }
    // The nine buttons' actions, in the key handler's order.
    val actions: List<() -> Unit> = listOf(
        { navController.popBackStack() },
        {
            // Opening the episode list stops the hide timer and hides the controls, and
            // restartUITimer keeps them hidden while showEpisodes is true.
            hideUiJob.value?.cancel()
            showControls.value = false
            showEpisodes.value = true
        },
        { seekBy(-10_000) },
        { exoPlayer.value?.let { if (it.isPlaying) it.pause() else it.play() } },
        { seekBy(10_000) },
        if (isSpacetoon && showQualityButton) onQualityButtonSelected else onTrackSelection,
        {
            // aspectIndex starts at 0 (Fit), so the first press gives Fill, then Zoom, then Fit
            // again: (2 + 1) % 3 = 0.
            val modes = listOf(
                "Fit" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
                "Fill" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
                "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            )
            aspectIndex.value = (aspectIndex.value + 1) % modes.size
            playerView.value?.resizeMode = modes[aspectIndex.value].second
            Toast.makeText(context, "Aspect Ratio: ${modes[aspectIndex.value].first}", Toast.LENGTH_SHORT).show()
        },
        {
            // Picture-in-picture needs API 26; below it, or when the context is not an Activity,
            // the press does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context as? Activity)?.enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                )
            }
        },
        {
            // speedIndex starts at 0 (1x), so presses give 1.25, 1.5, 2, 0.5 and then 1 again, as
            // (4 + 1) % 5 = 0.
            val speeds = listOf(1f, 1.25f, 1.5f, 2f, 0.5f)
            speedIndex.value = (speedIndex.value + 1) % speeds.size
            exoPlayer.value?.setPlaybackSpeed(speeds[speedIndex.value])
            Toast.makeText(context, "Speed: ${speeds[speedIndex.value]}x", Toast.LENGTH_SHORT).show()
        }
    )
    // The handler receives actions by position, so reordering the list above changes what each key
    // does; slot 5 is passed as both track callbacks plus the flags the handler uses to choose
    // one.
    val bottomControlsKeyHandler = EpisodesBottomControlsKeyHandler(
        restartUITimer = restartUITimer,
        exitFocusRequester = exitFocusRequester,
        onExit = actions[0],
        onEpisodeMenuClick = actions[1],
        onBackward10s = actions[2],
        onPlayPause = actions[3],
        onForward10s = actions[4],
        spacetoon = isSpacetoon,
        showQualityButton = showQualityButton,
        onQualityButtonSelected = onQualityButtonSelected,
        onTrackSelection = onTrackSelection,
        onAspectRatioChange = actions[6],
        onPipClick = actions[7],
        onPlaybackSpeedClick = actions[8],
        onBackPressed = {
            hideUiJob.value?.cancel()
            showControls.value = false
        },
        isSliderFocusedState = isSliderFocused,
        focusedIndexState = focusedIndex
    )

    // The root box owns focus whenever no panel is open, and its key listener only sees events
    // that no focused child consumed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            // With nothing shown, a key shows the controls; Back is left to the navigation.
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.keyCode != android.view.KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the key, so the press that reveals the controls does
                    // nothing else.
                    restartUITimer()
                    true
                } else false
            }
            .focusable()
    ) {
        // The built-in controller is off because the row of buttons replaces it; the view is kept
        // in playerView for the aspect-ratio action, and update attaches the player whenever
        // exoPlayer changes.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; playerView.value = this } },
            update = { it.player = exoPlayer.value },
            modifier = Modifier.fillMaxSize()
        )
        // The loading and error texts share the centre, so both can show at once.
        if (isLoading.value) Text(text = "Loading...", color = Color.White, modifier = Modifier.align(Alignment.Center))
        errorMessage.value?.let {
            Text(text = it, color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
        if (showControls.value) {
            EpisodesBottomControls(
                title = "$serieName - ${selectedSeason.value?.seasonName ?: ""} - ${selectedEpisode.value?.title ?: ""}",
                player = exoPlayer.value,
                keyHandler = bottomControlsKeyHandler,
                actions = actions,
                exitFocusRequester = exitFocusRequester,
                isQuality = isSpacetoon && showQualityButton,
                isSliderFocused = isSliderFocused.value,
                focusedIndex = focusedIndex,
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
        if (showEpisodes.value) {
            // indexOf gives -1 when no season is selected, clamped to 0. Choosing an episode sets
            // both states; the resume effect reruns only if the episode differs, so picking the
            // one already playing does not restart it.
            EpisodesSelectionOverlay(
                seasons = seasons.value,
                initialSeasonIndex = seasons.value.indexOf(selectedSeason.value).coerceAtLeast(0),
                selectedEpisode = selectedEpisode.value,
                onEpisodeSelected = { seasonItem, episode ->
                    selectedSeason.value = seasonItem
                    selectedEpisode.value = episode
                    showEpisodes.value = false
                },
                onBackPressed = { showEpisodes.value = false },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
        // Dismissing sets the state back to null, which closes the list and lets the focus effect
        // return focus to the root box.
        trackChoices.value?.let { choices ->
            TrackSelectionList(exoPlayer.value, choices) { trackChoices.value = null }
        }
    }
}

/** The row of nine buttons under a progress bar; the key handler moves the framed one. */
@Composable
private fun EpisodesBottomControls(
    title: String,
    player: ExoPlayer?,
    keyHandler: EpisodesBottomControlsKeyHandler,
    actions: List<() -> Unit>,
    exitFocusRequester: FocusRequester,
    isQuality: Boolean,
    isSliderFocused: Boolean,
    focusedIndex: MutableState<Int>,
    modifier: Modifier
) {
    // Focus is requested once on entry so that the preview key handler receives presses while the
    // controls are shown.
    val controlsFocusRequester = remember { FocusRequester() }
    val position = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) { controlsFocusRequester.requestFocus() }
    // Polls once a second and restarts when the player changes. A duration of zero or below, as
    // before it is known, shows 0; e.g. 30 s of 120 s gives 0.25.
    LaunchedEffect(player) {
        while (true) {
            position.value = player?.let { if (it.duration > 0) it.currentPosition.toFloat() / it.duration else 0f } ?: 0f
            delay(1000)
        }
    }
    // Same order as actions; the play/pause icon follows isPlaying as read during composition.
    val buttons = listOf(
        R.drawable.exit_icon to "Exit",
        R.drawable.next_icon to "Episodes",
        R.drawable.rewind_10 to "-10s",
        (if (player?.isPlaying == true) R.drawable.pause else R.drawable.play) to "Play/Pause",
        R.drawable.forward_10 to "+10s",
        if (isQuality) R.drawable.quality to "Quality" else R.drawable.subtitles to "Tracks",
        R.drawable.aspect_ratio to "Aspect Ratio",
        R.drawable.picture_in_picture to "Picture in Picture",
        R.drawable.vlc_vitesse to "Speed"
    )
    // onPreviewKeyEvent lets the handler see keys before any child, so it can move the frame and
    // run actions itself.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(16.dp)
            .focusRequester(controlsFocusRequester)
            .onPreviewKeyEvent(keyHandler)
            .focusable()
    ) {
        Text(text = title, color = Color.White)
        LinearProgressIndicator(
            progress = { position.value },
            color = if (isSliderFocused) Color.Red else Color.White,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            buttons.forEachIndexed { index, (icon, label) ->
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .then(if (index == 0) Modifier.focusRequester(exitFocusRequester) else Modifier)
                        .border(2.dp, if (!isSliderFocused && focusedIndex.value == index) Color.White else Color.Transparent)
                        .clickable {
                            // A click moves the frame to the button first, so later key moves
                            // start from it.
                            focusedIndex.value = index
                            actions[index]()
                        }
                ) {
                    Icon(painter = painterResource(id = icon), contentDescription = label, tint = Color.White, modifier = Modifier.align(Alignment.Center))
                }
            }
        }
    }
}

/** The seasons (Left/Right) and the chosen season's episodes (Up/Down, OK plays, Back closes). */
@Composable
private fun EpisodesSelectionOverlay(
    seasons: List<SeasonItem>,
    initialSeasonIndex: Int,
    selectedEpisode: EpisodeItem?,
    onEpisodeSelected: (SeasonItem, EpisodeItem) -> Unit,
    onBackPressed: () -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once, so a later change of initialSeasonIndex does not move the overlay;
    // Left/Right and the arrows change it afterwards.
    val currentSeasonIndex = remember { mutableStateOf(initialSeasonIndex) }
    // An index outside the list draws nothing.
    val season = seasons.getOrNull(currentSeasonIndex.value) ?: return
    val listState = rememberLazyListState()
    // Keyed on the season index, so changing season resets the highlight; an episode not in this
    // season gives -1, clamped to the first row.
    val manualFocusIndexState = remember(currentSeasonIndex.value) {
        mutableStateOf(season.episodes.indexOf(selectedEpisode).coerceAtLeast(0))
    }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Rebuilt on each recomposition so the handler always sees the current season and its
    // episodes.
    val keyHandler = EpisodesSelectionOverlayKeyHandler(
        isTvDevice = context.isTvDevice(),
        currentSeasonIndex = currentSeasonIndex.value,
        onSeasonChange = { currentSeasonIndex.value = it },
        allSeasons = seasons,
        scope = scope,
        season = season,
        listState = listState,
        onEpisodeSelected = { onEpisodeSelected(season, it) },
        onBackPressed = onBackPressed,
        manualFocusIndexState = manualFocusIndexState
    )
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(360.dp)
            .background(Color.Black.copy(alpha = 0.8f))
            .padding(16.dp)
            .focusRequester(focusRequester)
            .onKeyEvent(keyHandler)
            .focusable()
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both arrows stop at the ends of the list rather than wrapping.
            Text(text = "<", color = Color.White, modifier = Modifier.padding(8.dp).clickable {
                if (currentSeasonIndex.value > 0) currentSeasonIndex.value--
            })
            Text(text = season.seasonName, color = Color.White)
            Text(text = ">", color = Color.White, modifier = Modifier.padding(8.dp).clickable {
                if (currentSeasonIndex.value < seasons.size - 1) currentSeasonIndex.value++
            })
        }
        LazyColumn(state = listState) {
            // Rows are keyed by sourceUrl through the shared helper, whose lambda casts each item
            // back to EpisodeItem.
            items(
                count = season.episodes.size,
                key = EpisodesSelectionOverlayItemKey({ _, episode -> (episode as EpisodeItem).sourceUrl }, season.episodes),
                contentType = EpisodesSelectionOverlayItemContentType(season.episodes)
            ) { index ->
                val episode = season.episodes[index]
                Text(
                    text = episode.title,
                    color = Color.White,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (index == manualFocusIndexState.value) Color.White.copy(alpha = 0.3f) else Color.Transparent)
                        .clickable { onEpisodeSelected(season, episode) }
                        .padding(8.dp)
                )
            }
        }
    }
}
