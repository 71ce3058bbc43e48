/*
 * Runs a full-screen live channel player in Compose on either ExoPlayer or LibVLC, with a
 * single-screen mode and a multi-screen grid mode. ComposePlayer turns raw hash maps into channel
 * and category items, keeps the screen awake, and tears down the background service player, cache,
 * speech and key listener when it leaves composition. ComposePlayerScreen keeps each piece of
 * state as a MutableState holder and passes those holders into top-level helpers, so channel
 * switching, category paging, aspect ratio, picture-in-picture and player switching all write the
 * same state the UI reads. A LaunchedEffect keyed on the URL, player type, screen count and a
 * URL-changed flag rebuilds the player whenever any of them changes. A uiState value picks which
 * overlay is drawn (side menu, bottom overlay or full EPG) and where focus goes; SideMenu and
 * FullEpgOverlay add remote-control handling, long-press favorites and the program guide.
 */
package com.example.new_sonic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import android.net.Uri
import android.util.Log
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.example.new_sonic.UIState.BOTTOM_OVERLAY
import com.example.new_sonic.UIState.NONE
import com.example.new_sonic.UIState.SIDE_MENU
import com.example.new_sonic.utils.CastHelper
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import android.content.SharedPreferences
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import androidx.compose.ui.draw.clip
import android.view.KeyEvent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Date
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.window.Dialog

// Sets up the channel player screen: derives the selected channel and the channel and
// category lists from the given maps, keeps the screen on while the player is shown,
// and hosts the player screen inside the theme.
@Composable
fun ComposePlayer(
    itemMap: HashMap<String, Any>?,
    category: String?,
    categoryId: Int?,
    itemsMap: ArrayList<HashMap<String, Any>>? = null,
    allItemsMap: ArrayList<HashMap<String, Any>>? = null,
    navController: NavController,
    context: Context? = LocalContext.current,
    showSideMenuOnInit: Boolean = false
) {
    // Of the three id lists only recentChannelIds is used below; it becomes channelsIds, which
    // category paging sends when it fetches a category's channels.
    val (favChannelIds, recChannelIds, recentChannelIds) = rememberCategoryIds()

    // Keyed on itemMap, so a new map is converted again. With no map at all a placeholder channel
    // with id 999 is built, so the screen always receives a non-null starting channel.
    val selectedChannel = remember(itemMap) {
        itemMap?.let { toChannelItem(it) }
            ?: ChannelItem(999, "Default Channel", null, "http://my.stream/def")
    }
    // A null list becomes an empty list, so the screen's channel list and its index lookups never
    // see null.
    val items = remember(itemsMap) { itemsMap?.map { toChannelItem(it) } ?: emptyList() }
    // Categories are converted the same way; an empty list makes category paging a no-op and
    // leaves the side menu header on the custom category name.
    val allCats = remember(allItemsMap) {
        allItemsMap?.map { toCategoryItem(it) } ?: emptyList()
    }

    // Turns a missing id list into an empty one, because ComposePlayerScreen takes a non-null
    // List<Int>.
    val channelIdsList = remember(recentChannelIds) { recentChannelIds ?: emptyList() }


    // Requires context to be an Activity; the cast is unchecked and fails at runtime for any other
    // context.
    val window = remember { (context as Activity).window }

    // Keyed on Unit, so the flag is added once when the screen enters composition and every
    // cleanup step in onDispose runs once when it leaves.
    DisposableEffect(Unit) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Clear AudioManager flag
            AudioManager.isVlcPlaying = false
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The background player is released before its reference is nulled, so release runs on
            // the live instance rather than on null.
            BackGroundService.player?.release()
            VideoCache.release()
            BackGroundService.player = null
            // A null context skips stopping the service; the player above has already been
            // released either way.
            context?.let { it.stopService(Intent(it, BackGroundService::class.java)) }
            SpeechToTextManager.shutdown()
            clearVuiCommands()

            // Remove the Composable's key listener from the PlayerView
            BackGroundService.playerView?.let { ComposePlayerActivity.currentKeyListener?.let {
                // Inside the inner let, it still refers to the outer PlayerView, because the inner
                // lambda names its own parameter with an underscore; the listener is cleared only
                // when a stored key listener exists.
                _ -> it.setOnKeyListener(null)
            } }
            // Cleared after detaching so the next player screen starts with no listener left over
            // from this one.
            ComposePlayerActivity.currentKeyListener = null
        }
    }

    // A null category name becomes "Unknown" and a null category id becomes 0, which the screen
    // then looks up among the categories.
    MaterialTheme {
        ComposePlayerScreen(
            item = selectedChannel,
            items = items,
            category = category ?: "Unknown",
            categoryId = categoryId ?: 0,
            channelsIds = channelIdsList,
            navController = navController,
            allItems = allCats,
            showSideMenuOnInit = showSideMenuOnInit
        )
    }
}

/**
 * Holds every piece of playback and overlay state and draws the video surface with overlays on
 * top. Each value is kept twice, as a MutableState holder named ...Delegate and as a by-delegated
 * local; both are the same state, so a helper that writes holder.value recomposes this screen
 * exactly as a local assignment does. The player-building effect, the EPG effect, the focus effect
 * and the click and key handlers all meet through these holders.
 */
@Composable
fun ComposePlayerScreen(
    item: ChannelItem,
    items: List<ChannelItem>,
    category: String,
    categoryId: Int,
    channelsIds: List<Int>,
    navController: NavController,
    allItems: List<CategoryItem>,
    showSideMenuOnInit: Boolean = false
) {

    // --- Players ---
    val mediaPlayerDelegate = remember { mutableStateOf<MediaPlayer?>(null) }
    // Reading mediaPlayer here and mediaPlayerDelegate.value inside a helper always give the same
    // object, since the local delegates to that holder.
    var mediaPlayer by mediaPlayerDelegate
    val libVLCDelegate = remember { mutableStateOf<LibVLC?>(null) }
    var libVLC by libVLCDelegate
    val vlcVideoLayoutDelegate = remember { mutableStateOf<VLCVideoLayout?>(null) }
    var vlcVideoLayout by vlcVideoLayoutDelegate
    val exoPlayerDelegate = remember { mutableStateOf<ExoPlayer?>(null) }
    var exoPlayer by exoPlayerDelegate
    val exoPlayerViewDelegate = remember { mutableStateOf<PlayerView?>(null) }
    var exoPlayerView by exoPlayerViewDelegate

    // Filled when a player reports it is ready or playing, and shown by the bottom overlay;
    // switchPlayer also receives its holder.
    val streamInfoDelegate = remember { mutableStateOf<StreamInfo?>(null) }
    var streamInfo by streamInfoDelegate
    val showPlayerSwitchDialogDelegate = remember { mutableStateOf(false) }
    var showPlayerSwitchDialog by showPlayerSwitchDialogDelegate
    val context = LocalContext.current

    // Evaluated on every recomposition rather than remembered; the result decides key handling,
    // sizes and which buttons appear.
    val isTvDevice = isTvDevice(context)

    // The saved player type is read once when the screen is first composed; later changes come
    // only through switchPlayer writing this holder.
    val selectedPlayerTypeDelegate = remember { mutableStateOf(PlayerPreferences.getPlayerTypeForChannels(context)) }
    var selectedPlayerType by selectedPlayerTypeDelegate

    // The helper is created once per screen; its callback only logs cast state changes and does
    // not touch playback.
    val castHelper = remember {
        CastHelper(context) { isCasting ->
            Log.d("Cast", "Cast state changed: $isCasting")
        }
    }

    LaunchedEffect(Unit) {
        // Runs once on first composition; it pairs with cleanup in the DisposableEffect below,
        // which runs when the screen leaves composition.
        castHelper.initialize()
    }

    DisposableEffect(Unit) {
        onDispose {
            castHelper.cleanup()
        }
    }

    // --- Aspect ratio ---
    val aspectRatioOptions = listOf("Fit" to "fit", "Fill" to "fill", "Original" to "1:1")
    // Starts at index 1, so a new screen opens on "Fill". The options list is rebuilt on each
    // recomposition but always holds the same three pairs, so the index stays valid.
    val currentAspectRatioIndexDelegate = remember { mutableStateOf(1) }
    var currentAspectRatioIndex by currentAspectRatioIndexDelegate
    // The second item of the pair, one of "fit", "fill" or "1:1", feeds the multi-screen tiles;
    // the single-screen view reads the index itself in updatePlayerView.
    val currentAspectRatio = aspectRatioOptions[currentAspectRatioIndex].second

    // When showSideMenuOnInit is true the channel list is open from the first frame and the focus
    // effect below moves focus into it.
    val uiStateDelegate = remember { mutableStateOf(if (showSideMenuOnInit) SIDE_MENU else NONE) }
    var uiState by uiStateDelegate

    // --- Current state ---
    val currentChannelDelegate = remember { mutableStateOf<ChannelItem?>(item) }
    var currentChannel by currentChannelDelegate
    val videoUrlDelegate = remember { mutableStateOf<String?>(item.sourceUrl) }
    var videoUrl by videoUrlDelegate
    // Finds the category by id; a missing id gives -1, which is raised to 0, so for example
    // categoryId 0 with no match opens the first category. With no categories the index is 0 and
    // the side menu reads it with getOrNull.
    val currentCategoryIndexDelegate = remember { mutableStateOf(allItems.indexOfFirst { it.id == categoryId }.coerceAtLeast(0)) }
    var currentCategoryIndex by currentCategoryIndexDelegate
    // Remembered with no key, so a later change of the items argument does not replace the list;
    // only category paging writes it.
    val currentChannelsDelegate = remember { mutableStateOf(items) }
    var currentChannels by currentChannelsDelegate
    // Position of the starting channel in the list; the placeholder channel 999, or any channel
    // not in the list, gives -1 and so 0.
    val selectedIndexDelegate = remember { mutableStateOf(items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)) }
    var selectedIndex by selectedIndexDelegate

    // --- EPG ---
    val epgShortListDelegate = remember { mutableStateOf<List<EpgItem>?>(null) }
    var epgShortList by epgShortListDelegate
    val epgFullListDelegate = remember { mutableStateOf<List<EpgItem>>(emptyList()) }
    var epgFullList by epgFullListDelegate

    // --- Loading state ---
    var isLoading by remember { mutableStateOf(true) }

    // Auto-hide UI
    val coroutineScope = rememberCoroutineScope()
    // Holds the running auto-hide job; the same holder goes to restartHideUiTimer, cycleUiState,
    // the key handler and the channel helpers, so all of them share one timer.
    val hideUiJobDelegate = remember { mutableStateOf<Job?>(null) }
    var hideUiJob by hideUiJobDelegate

    // One focus target per layer: the root box, the side menu and the bottom overlay; the uiState
    // effect below chooses which one to focus.
    val rootFocusRequester = remember { FocusRequester() }
    val sideMenuFocusRequester = remember { FocusRequester() }
    val bottomOverlayFocusRequester = remember { FocusRequester() }

    // A player's isPlaying is not Compose state, so this value is sampled on each recomposition
    // rather than observed, and it is false while no player exists.
    val isPlaying = when (selectedPlayerType) {
        PlayerType.EXO_PLAYER -> exoPlayer?.isPlaying ?: false
        PlayerType.VLC_PLAYER -> mediaPlayer?.isPlaying ?: false
    }

    val isPipModeDelegate = remember { mutableStateOf(false) }
    var isPipMode by isPipModeDelegate

    // Pauses and resumes whichever player is active with the activity lifecycle; it gets the
    // current objects on each recomposition.
    LifecycleAwarePlayer(
        playerType = selectedPlayerType,
        exoPlayer = exoPlayer,
        vlcPlayer = mediaPlayer,
        isPlaying = isPlaying,
        isPipMode = isPipMode
    )

    // Multi-screen mode and tile count come from saved preferences once; the key handler receives
    // their holders and may change them later.
    val multiScreenModeDelegate = remember { mutableStateOf(MultiScreenPreferences.getMultiScreenMode(context)) }
    var multiScreenMode by multiScreenModeDelegate
    val multiScreenCountDelegate = remember { mutableStateOf(MultiScreenPreferences.getMultiScreenCount(context)) }
    var multiScreenCount by multiScreenCountDelegate
    val focusedScreenIndexDelegate = remember { mutableStateOf(0) }
    var focusedScreenIndex by focusedScreenIndexDelegate
    // One ScreenPlayerState per tile, indexed like the grid; tiles read their player, channel and
    // loading flag from it.
    val screenPlayers = remember { mutableStateListOf<ScreenPlayerState>() }

    // The tile whose player keeps its sound; a tile click sets it to that tile, and the player
    // setup helper and key handler receive its holder.
    val activeAudioIndexDelegate = remember { mutableStateOf(0) }
    var activeAudioIndex by activeAudioIndexDelegate
    // Remembers the last tile clicked; the click handler writes it after each click.
    var lastTappedIndex by remember { mutableStateOf(-1) }
    // Tracks whether a tile click opened the side menu, so a second click on the active tile can
    // close it again.
    var sideMenuVisible by remember { mutableStateOf(false) }

    // Whenever the tile count changes the list is rebuilt from scratch: tile 0 gets the current
    // channel and the rest start empty, so a count of 4 gives [current, empty, empty, empty].
    LaunchedEffect(multiScreenCount) {
        screenPlayers.clear()
        repeat(multiScreenCount) { index ->
            screenPlayers.add(
                if (index == 0) ScreenPlayerState(channel = currentChannel)
                else ScreenPlayerState()
            )
        }
    }

    // Runs on every uiState change and moves focus so remote keys reach the layer now on top;
    // FULL_EPG uses the root target because the guide box is focusable on TV.
    LaunchedEffect(uiState) {
        when (uiState) {
            SIDE_MENU -> sideMenuFocusRequester.requestFocus()
            BOTTOM_OVERLAY -> bottomOverlayFocusRequester.requestFocus()
            NONE -> rootFocusRequester.requestFocus()
            UIState.FULL_EPG -> rootFocusRequester.requestFocus()

        }
    }

    // Its value has no meaning of its own; it is a key of the player effect, so flipping it after
    // a server change rebuilds the player even though videoUrl is unchanged.
    val urlChangedDelegate = remember { mutableStateOf(false) }
    var urlChanged by urlChangedDelegate

    // The screen's own forms of the player helpers, bound to the state above.
    suspend fun loadEpg(channelId: Int) = loadEpg(context, epgFullListDelegate, epgShortListDelegate, channelId)
    // Binds the timer helper to this screen's scope, job holder and uiState holder.
    fun restartHideUiTimer() = restartHideUiTimer(coroutineScope, hideUiJobDelegate, uiStateDelegate)
    // Binds the per-tile player setup to this screen's tile list, audio index and player type.
    fun initializePlayerForScreen(index: Int, channel: ChannelItem) =
        initializePlayerForScreen(screenPlayers, context, activeAudioIndexDelegate, selectedPlayerTypeDelegate, index, channel)
    // Re-runs whenever the URL, player type, tile count or URL-changed flag changes, cancelling a
    // run still in progress. In multi-screen mode only tile 0 is started, with the channel passed
    // into the screen, not currentChannel.
    LaunchedEffect(videoUrl, selectedPlayerType, multiScreenCount, urlChanged) {
        if (multiScreenMode) {
            initializePlayerForScreen(0, item)
        } else {
            // Shows the spinner while the old player is torn down and the new one connects; the
            // player callbacks below clear it.
            isLoading = true

            if (selectedPlayerType == PlayerType.EXO_PLAYER) {
                // The previous ExoPlayer is released before the new one is built, so two never
                // decode at once.
                exoPlayer?.release()
                try {
                    // EXTENSION_RENDERER_MODE_PREFER puts any extension decoders ahead of the
                    // platform decoders when both can handle a format.
                    val renderersFactory =
                        DefaultRenderersFactory(context).setExtensionRendererMode(
                            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        )

                    // In ExoPlayer's order: keep at least 30 s and at most 60 s buffered, start
                    // playing after 2.5 s, and after a stall resume once 5 s is buffered.
                    val loadControl = DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                            30_000,
                            60_000,
                            2500,
                            5000
                        )
                        .build()

                    val player = ExoPlayer.Builder(context)
                        .setRenderersFactory(renderersFactory)
                        .setLoadControl(loadControl)
                        .build()

                    // A null URL becomes an empty string, so the player is still created rather
                    // than failing in Kotlin.
                    player.setMediaItem(MediaItem.fromUri(videoUrl.orEmpty()))
                    player.prepare()
                    player.play()
                    // Only buffering and ready are handled: buffering shows the spinner, ready
                    // hides it and records stream details. Idle and ended leave the flag as it is,
                    // and this listener does not override onPlayerError.
                    player.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_BUFFERING -> isLoading = true
                                Player.STATE_READY -> {
                                    isLoading = false
                                    streamInfo = collectStreamInfo(player)
                                }
                            }
                        }
                    })
                    // Stored only after the listener is attached; the write recomposes the screen
                    // and the AndroidView update then binds this player to the PlayerView.
                    exoPlayer = player

                } catch (e: Exception) {
                    // On failure the spinner is hidden and the exoPlayer holder is left as it was.
                    isLoading = false
                    Log.e("ExoPlayer", "Init error", e)
                }

            } else if (selectedPlayerType == PlayerType.VLC_PLAYER) {
                // Old VLC objects are torn down in order: stop playback, detach the surface,
                // release the player, and then release the LibVLC instance it was built from.
                mediaPlayer?.stop()
                mediaPlayer?.detachViews()
                mediaPlayer?.release()
                libVLC?.release()

                try {
                    // LibVLC start-up options: 1500 ms of network caching and mediacodec hardware
                    // decoding, plus avcodec tuning and settings that keep late frames from being
                    // dropped or skipped.
                    val options = arrayListOf(
                        "--network-caching=1500",
                        "--avcodec-codec=h264",
                        "--avcodec-hw=mediacodec",
                        "--no-drop-late-frames",
                        "--no-skip-frames",
                        "--android-display-chroma",
                        "--avcodec-skiploopfilter=1",
                        "--avcodec-fast"
                    )

                    val vlc = LibVLC(context, options)
                    val player = MediaPlayer(vlc).apply {
                        // Enable video track explicitly
                        setVideoTrackEnabled(true)
                        // A scale of 0 lets VLC fit the picture to the surface; the empty ratio is
                        // replaced a few lines down by the screen's own ratio.
                        scale = 0f
                        aspectRatio = ""

                        // Set screen ratio
                        val displayMetrics = context.resources.displayMetrics
                        val screenWidth = displayMetrics.widthPixels
                        val screenHeight = displayMetrics.heightPixels
                        // Forces the picture to the display's shape, for example "1920:1080" on a
                        // 1920 by 1080 screen, so the video fills it edge to edge.
                        aspectRatio = "$screenWidth:$screenHeight"

                        val media = Media(vlc, Uri.parse(videoUrl)).apply {
                            // Hardware decoding is enabled and forced for this media, and the
                            // cache and decoder options are repeated at media level; parse() runs
                            // before the media is handed to the player.
                            setHWDecoderEnabled(true, true)
                            addOption(":network-caching=1500")
                            addOption(":avcodec-hw=mediacodec")
                            parse()
                        }
                        setMedia(media)

                        // Each event updates the spinner; the Playing and Vout events also
                        // re-apply the screen ratio, because VLC may reset it once a video output
                        // exists.
                        setEventListener { event ->
                            when (event.type) {
                                MediaPlayer.Event.Opening -> {
                                    isLoading = true
                                }

                                MediaPlayer.Event.Playing -> {
                                    isLoading = false

                                    // Inside apply, this@apply is the MediaPlayer being built, so
                                    // stream details are read from the player that just started
                                    // playing.
                                    streamInfo = collectStreamInfoVlc(this@apply)

                                    scale = 0f
                                    // Re-applied on Playing with the same width:height string
                                    // captured when the player was built.
                                    aspectRatio = "$screenWidth:$screenHeight"

                                }

                                MediaPlayer.Event.Vout -> {
                                    // Re-enforce aspect ratio once the video output is created
                                    scale = 0f
                                    aspectRatio = "$screenWidth:$screenHeight"
                                }

                                MediaPlayer.Event.EncounteredError -> {
                                    // On an error the spinner is hidden and the error logged;
                                    // there is no retry.
                                    isLoading = false
                                    Log.e("VLC", "Playback error")
                                }
                            }
                        }

                        // Playback starts inside apply, before the player is stored or attached to
                        // a surface; attaching happens just below, or later in createPlayerLayout
                        // if the layout does not exist yet.
                        play()
                    }

                    // Stored after play() so other code sees only a fully built player; the writes
                    // also recompose the screen and re-run the AndroidView update.
                    libVLC = vlc
                    mediaPlayer = player

                    // Attach to VLCVideoLayout
                    vlcVideoLayout?.let { layout ->
                        player.attachViews(layout, null, false, false)
                    }

                } catch (e: Exception) {
                    isLoading = false
                    // On failure the spinner is hidden and the libVLC and mediaPlayer holders
                    // still refer to the objects released above.
                    Log.e("VLC", "Init error", e)
                }
            }
        }
    }

    // Load EPG whenever the current channel changes
    LaunchedEffect(currentChannel) {
        // A null channel skips loading; otherwise both guide holders are replaced from the API
        // result.
        currentChannel?.let { loadEpg(it.id) }
    }

    // Root container: it takes focus through rootFocusRequester so remote keys reach
    // ComposePlayerScreenKeyHandler when no overlay is focused, and a tap anywhere steps uiState
    // on through cycleUiState.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .focusable()
            .pointerInput(Unit) {
                // Overlays that swallow taps themselves, like the side menu, keep these taps from
                // reaching cycleUiState.
                detectTapGestures(
                    onTap = {
                        cycleUiState(uiStateDelegate, coroutineScope, hideUiJobDelegate)
                    }
                )
            }
            .onKeyEvent(
                ComposePlayerScreenKeyHandler(
                    isTvDevice, screenPlayers, navController, uiStateDelegate, coroutineScope, hideUiJobDelegate,
                    currentChannelsDelegate, selectedIndexDelegate, currentChannelDelegate, videoUrlDelegate, context,
                    epgFullListDelegate, epgShortListDelegate, multiScreenModeDelegate, focusedScreenIndexDelegate,
                    activeAudioIndexDelegate, multiScreenCountDelegate
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The full-screen spinner is only for single-screen mode; each tile draws its own spinner
        // from its ScreenPlayerState.
        if (isLoading && !multiScreenMode) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White
            )
        }

        val totalScreens = multiScreenCount
        // Grid shape: 1 or 2 tiles give one row, 4 tiles give two rows, and any other count falls
        // back to one row.
        val rows = when (totalScreens) {
            1, 2 -> 1
            4 -> 2
            else -> 1
        }
        // Columns follow from the row count; 4 tiles gives a 2 by 2 grid, 2 tiles gives 1 by 2,
        // and 3 tiles gives one row of 3.
        val columns = totalScreens / rows

        if (multiScreenMode) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each row takes an equal share of the height through weight(1f).
                repeat(rows) { row ->
                    Row(
                        modifier = Modifier
                            .weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tiles are numbered row by row; in a 2 by 2 grid, row 1 column 0 is index
                        // 1 * 2 + 0 = 2.
                        repeat(columns) { col ->
                            val index = row * columns + col
                            val channel = screenPlayers.getOrNull(index)?.channel
                            // The focused tile gets a 3 dp yellow border and every other tile a 1
                            // dp gray one.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .border(
                                        if (focusedScreenIndex == index) 3.dp else 1.dp,
                                        if (focusedScreenIndex == index) Color.Yellow else Color.Gray
                                    )
                                    .clickable {
                                        // The channel is read again at click time so the click
                                        // sees the current state of the tile list.
                                        val tappedChannel = screenPlayers.getOrNull(index)?.channel

                                        if (tappedChannel == null) {
                                            // Case 1: Tapped on an empty screen, pick a channel from the side menu
                                            focusedScreenIndex = index
                                            // An empty tile becomes focused and audible and the
                                            // channel list opens; the channel chosen there goes to
                                            // this tile through onChannelSelected.
                                            activeAudioIndex = index
                                            sideMenuVisible = true
                                            uiState = SIDE_MENU
                                        } else {
                                            if (index != focusedScreenIndex) {
                                                // Case 2: Tapped on an OTHER channel thumbnail
                                                focusedScreenIndex = index
                                                activeAudioIndex = index
                                                sideMenuVisible = false
                                                uiState = NONE

                                                // Audio: only active screen has sound
                                                screenPlayers.forEachIndexed { i, player ->
                                                    player.exoPlayer?.volume = if (i == index) 1f else 0f
                                                    // ExoPlayer volume runs from 0f to 1f and the VLC
                                                    // player's from 0 to 100; every tile except the
                                                    // clicked one is set to zero.
                                                    player.vlcPlayer?.volume =
                                                        if (i == index) 100 else 0
                                                }
                                            } else {
                                                // Case 3: Tapped on ACTIVE screen
                                                if (sideMenuVisible) {
                                                    sideMenuVisible = false
                                                    uiState = NONE // UI hidden, audio stays on same stream
                                                } else {
                                                    sideMenuVisible = true
                                                    uiState =
                                                        SIDE_MENU // UI shows again, audio unchanged
                                                }
                                            }
                                        }

                                        // Recorded after every case, including clicks on empty
                                        // tiles.
                                        lastTappedIndex = index
                                    }
                            ) {
                                // Draws the tile's player surface, or a placeholder text when the
                                // tile has no channel.
                                VideoPlayerComposable(screenPlayers, currentAspectRatio, selectedPlayerTypeDelegate, index)
                            }
                        }
                    }
                }
            }
        } else {
            // Keyed on the player type so a switch throws away the old AndroidView and runs the
            // factory again, building a PlayerView for ExoPlayer or a VLCVideoLayout for VLC.
            key(selectedPlayerType) {
                val videoModifier = Modifier.fillMaxSize()
                // The factory runs once per key and stores the created view in its holder; update
                // runs after every recomposition that changes state it reads, rebinding the player
                // and the aspect ratio.
                AndroidView(
                    factory = { ctx ->
                        createPlayerLayout(
                            ctx = ctx,
                            playerType = selectedPlayerTypeDelegate,
                            exoPlayer = exoPlayerDelegate,
                            playerView = exoPlayerViewDelegate,
                            vlcVideoLayout = vlcVideoLayoutDelegate,
                            mediaPlayer = mediaPlayerDelegate
                        )
                    },
                    modifier = videoModifier,
                    update = { view ->
                        updatePlayerView(
                            view = view,
                            aspectRatioOptions = aspectRatioOptions,
                            currentAspectRatioIndexDelegate = currentAspectRatioIndexDelegate,
                            playerTypeDelegate = selectedPlayerTypeDelegate,
                            exoPlayerDelegate = exoPlayerDelegate,
                            mediaPlayerDelegate = mediaPlayerDelegate,
                            context = context
                        )
                    }
                )
            }

        }

        // Side Menu
        if (uiState == SIDE_MENU) {
            // The same "AppPrefs" file holds the favorites list that SideMenu reads and writes.
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

            // currentCategory is null when there are no categories, and the header then shows the
            // custom category name.
            SideMenu(
                currentCategory = allItems.getOrNull(currentCategoryIndex),
                currentChannels = currentChannels,
                focusRequester = sideMenuFocusRequester,
                selectedIndex = selectedIndex,
                customCategory = category,
                prefs = prefs,
                onNavigateCategoryRight = {
                    navigateToNextCategory(
                        allItems, coroutineScope, currentCategoryIndexDelegate, channelsIds,
                        context, currentChannelsDelegate, selectedIndexDelegate
                    )
                },
                onNavigateCategoryLeft = {
                    navigateToPreviousCategory(
                        allItems, coroutineScope, currentCategoryIndexDelegate, channelsIds,
                        context, currentChannelsDelegate, selectedIndexDelegate
                    )
                },
                onChannelSelected = { index ->
                    val selectedChannel = currentChannels[index]
                    if (multiScreenMode) {
                        // In multi-screen mode the focused tile gets a fresh state holding only
                        // the chosen channel, and its player is built for it; currentChannel and
                        // videoUrl stay untouched.
                        screenPlayers[focusedScreenIndex] = ScreenPlayerState(channel = selectedChannel)
                        initializePlayerForScreen(focusedScreenIndex, selectedChannel)
                    } else {
                        // Changing videoUrl re-runs the player effect, which builds a player for
                        // the new stream.
                        currentChannel = selectedChannel
                        videoUrl = selectedChannel.sourceUrl
                        selectedIndex=index

                        // Load EPG
                        coroutineScope.launch {
                            // The guide for the new channel is fetched in the screen's scope, so
                            // leaving the screen cancels it.
                            loadEpg(selectedChannel.id)
                        }

                        // Show overlay
                        uiState = BOTTOM_OVERLAY
                        // The bottom overlay then shows the new channel and the timer starts
                        // counting down from now.
                        restartHideUiTimer()
                    }
                },
                onBackPressed = { uiState=BOTTOM_OVERLAY
                    restartHideUiTimer()
                },
                isTvDevice = isTvDevice,
                onCloseMenu = { uiState = NONE },
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(if (isTvDevice) 300.dp else 250.dp)
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onTap = {
                                // swallow taps so overlay won't hide
                                Log.d("SideMenu", "Clicked inside SideMenu, ignoring.")
                            }
                        )
                    }
            )
        }

        // Bottom Overlay
        if (uiState == BOTTOM_OVERLAY) {
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // Arguments are positional. The channel number shown is selectedIndex + 1, so
                // index 0 shows "1"; after a category change resets the index to -1, it shows "0"
                // until a channel is picked.
                BottomOverlay(
                    (selectedIndex + 1).toString(),
                    bottomOverlayFocusRequester,
                    currentChannel?.displayName ?: "",
                    currentChannel?.icon,
                    epgShortList,
                    { uiState = NONE },
                    {
                        // Steps to the next aspect ratio, shows it in a toast and restarts the
                        // hide timer.
                        toggleAspectRatio(
                            aspectRatioOptions, context, currentAspectRatioIndexDelegate, selectedPlayerTypeDelegate,
                            exoPlayerViewDelegate, mediaPlayerDelegate, coroutineScope, hideUiJobDelegate, uiStateDelegate
                        )
                    },
                    {
                        // The overlay is hidden before the activity shrinks so the
                        // picture-in-picture window shows only video.
                        hideUI(uiStateDelegate)
                        enterPiPMode(context, isPipModeDelegate, selectedPlayerTypeDelegate, exoPlayerDelegate, mediaPlayerDelegate)
                    },
                    { showPlayerSwitchDialog = true },
                    {
                        // Moves one channel down the list and restarts the hide timer, even when
                        // already on the last channel.
                        playNextChannel(
                            currentChannelsDelegate, selectedIndexDelegate, coroutineScope, currentChannelDelegate, videoUrlDelegate,
                            context, epgFullListDelegate, epgShortListDelegate, hideUiJobDelegate, uiStateDelegate
                        )
                    },
                    {
                        // Moves one channel up the list; at the top it only restarts the timer.
                        playPreviousChannel(
                            currentChannelsDelegate, selectedIndexDelegate, coroutineScope, currentChannelDelegate, videoUrlDelegate,
                            context, epgFullListDelegate, epgShortListDelegate, hideUiJobDelegate, uiStateDelegate
                        )
                    },
                    streamInfo,
                    {
                        // The guide replaces the bottom overlay; the timer restart uses the shared
                        // job holder.
                        uiState = UIState.FULL_EPG
                        restartHideUiTimer()
                    },
                    { uiState = SIDE_MENU },
                    { restartHideUiTimer() },
                    isTvDevice,
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                )
            }

            if (isTvDevice) {
                // Runs each time the overlay enters composition on TV, so opening it with a key
                // starts the countdown with no touch needed.
                LaunchedEffect(Unit) {
                    restartHideUiTimer()
                }
            }
        }

        if (showPlayerSwitchDialog) {
            // The dialog has two outcomes: a player type change goes through switchPlayer, and a
            // server change flips urlChanged so the player effect reloads the stream.
            PlayerUrlSwitchDialog(
                context = context,
                selectedPlayerType = selectedPlayerType,
                onSwitchPlayer = { newType ->
                    switchPlayer(
                        context, selectedPlayerTypeDelegate, exoPlayerDelegate, exoPlayerViewDelegate, mediaPlayerDelegate,
                        libVLCDelegate, vlcVideoLayoutDelegate, showPlayerSwitchDialogDelegate, streamInfoDelegate, newType
                    )
                },
                showPlayerSwitchDialog = showPlayerSwitchDialog,
                onDismiss = { showPlayerSwitchDialog = false },
                onChangeUrl = { urlChanged(urlChangedDelegate) }
            )
        }

        if (uiState == UIState.FULL_EPG) {
            // Shown in place of the other overlays; onClose returns the screen to plain video.
            FullEpgOverlay(
                epgList = epgFullList,
                isTvDevice = isTvDevice,
                onClose = { uiState = NONE }, // back to normal
                modifier = Modifier
                    .fillMaxSize()
            )
        }

        // Cast button at the top-right corner (mobile only)
        if (uiState == BOTTOM_OVERLAY && !isTvDevice) {
            // The cast button appears only on touch devices and only with the bottom overlay, in
            // the top-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) {
                Card(
                    modifier = Modifier.size(48.dp),
                    shape = CircleShape,
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Transparent
                    )
                ) {
                    AndroidView(
                        factory = { ctx ->
                            MediaRouteButton(ctx).apply {
                                setBackgroundColor(Color.Transparent.toArgb())
                                // The MediaRouteButton is built once by the factory and handed to
                                // castHelper to wire up; the transparent background lets the round
                                // card show through.
                                castHelper.setupCastButton(this)
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Draws one grid tile: a message when the tile has no channel, a spinner while it loads, and a
 * view for the tile's own player. The factory binds the player present at creation, and update
 * rebinds it and re-applies the ratio because tile states are replaced with copies that may hold a
 * different player.
 */
@Composable
private fun VideoPlayerComposable(
    screenPlayers: SnapshotStateList<ScreenPlayerState>,
    currentAspectRatio: String,
    playerType: MutableState<PlayerType>,
    index: Int
) {
    val screenState = screenPlayers.getOrNull(index)
    // A tile past the end of the list and a tile without a channel both show the placeholder and
    // skip the player view.
    if (screenState == null || screenState.channel == null) {
        Text("No channel selected", color = Color.White)
        return
    }
    
    // The spinner is drawn in the tile's box alongside the video view, not in place of it.
    if (screenState.isLoading) {
        CircularProgressIndicator(color = Color.White)
    }
    
    // Use key to force recreation when player type changes
    key(playerType.value) {
        // Only the tile's own players are used; the screen's single-screen players are never bound
        // here.
        AndroidView(
            factory = { ctx ->
                when (playerType.value) {
                    PlayerType.EXO_PLAYER -> {
                        PlayerView(ctx).apply {
                            useController = false
                            // New tile views start in fit mode; update applies the chosen mode
                            // right after.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            player = screenState.exoPlayer
                        }
                    }
                    PlayerType.VLC_PLAYER -> {
                        VLCVideoLayout(ctx).also { layout ->
                            screenState.vlcPlayer?.attachViews(layout, null, false, false)
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                when (playerType.value) {
                    PlayerType.EXO_PLAYER -> {
                        // The type check guards against a view left over from the other player
                        // type between recompositions.
                        if (view is PlayerView) {
                            view.player = screenState.exoPlayer
                            // "1:1" maps to RESIZE_MODE_ZOOM, which fills the tile and crops what
                            // overflows, and any unknown value falls back to fit.
                            view.resizeMode = when (currentAspectRatio) {
                                "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                                "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                                "1:1" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                            }
                        }
                    }
                    PlayerType.VLC_PLAYER -> {
                        if (view is VLCVideoLayout) {
                            screenState.vlcPlayer?.let { p ->
                                if (!p.vlcVout.areViewsAttached()) {
                                    p.attachViews(view, null, false, false)
                                }
                                // Set aspect ratio based on currentAspectRatio
                                when (currentAspectRatio) {
                                    "fit" -> {
                                        // Every branch resets the scale to 0 so VLC fits the
                                        // picture to the tile before a ratio is applied; for "fit"
                                        // the ratio is cleared to null.
                                        p.setScale(0f)
                                        p.setAspectRatio(null)
                                    }
                                    "fill" -> {
                                        p.setScale(0f)
                                        p.setAspectRatio("")
                                    }
                                    else -> {
                                        p.setScale(0f)
                                        // The "1:1" option reaches here and is passed to VLC as a
                                        // literal ratio string.
                                        p.setAspectRatio(currentAspectRatio)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Stops and releases a tile's players and its LibVLC instance, then writes a copy of the state
 * back. An index outside the list is ignored. The write replaces the list element, so Compose sees
 * the change and the tile redraws as empty.
 */
internal fun releasePlayerAtIndex(screenPlayers: SnapshotStateList<ScreenPlayerState>, index: Int) {
    val screenState = screenPlayers.getOrNull(index) ?: return
    // Release ExoPlayer
    screenState.exoPlayer?.let { 
        // Stop comes before release for both player types.
        it.stop()
        it.release()
    }
    // Release VLC Player
    screenState.vlcPlayer?.let { 
        it.stop()
        it.release()
    }
    // Release LibVLC instance
    screenState.libVLC?.release()
    // Clear the state, keeping only the ExoPlayer reference
    screenPlayers[index] = screenState.copy(
        vlcPlayer = null,
        libVLC = null,
        vlcVideoLayout = null,
        channel = null,
        streamInfo = null,
        isLoading = false,
        error = null
    )
}

/**
 * Fetches the guide for one channel and fills both holders: the full list for the guide overlay,
 * and the first two entries, now and next, for the bottom overlay; a five-entry guide gives
 * entries 0 and 1.
 */
private suspend fun loadEpg(
    context: Context,
    epgFullList: MutableState<List<EpgItem>>,
    epgShortList: MutableState<List<EpgItem>?>,
    channelId: Int
) {
    // Runs inside the caller's coroutine, so both holders are written only after the request
    // returns.
    val fullEpg = ApiServicePlayer.getChannelEpg(channelId, context)
    epgFullList.value = fullEpg
    // The short list is cleared when the guide has no entries
    epgShortList.value = if (fullEpg.isNotEmpty()) fullEpg.take(2) else null
}

/**
 * Makes ch the current channel: the videoUrl write re-runs the screen's player effect, and the
 * guide is fetched in a new coroutine so this returns at once.
 */
private fun setChannel(
    coroutineScope: CoroutineScope,
    currentChannel: MutableState<ChannelItem?>,
    videoUrl: MutableState<String?>,
    context: Context,
    epgFullList: MutableState<List<EpgItem>>,
    epgShortList: MutableState<List<EpgItem>?>,
    ch: ChannelItem
) {
    // Logs the channel name and its stream URL before switching.
    Log.d("ComposePlayer", "Switching to channel: ${ch.displayName}, URL: ${ch.sourceUrl}")
    currentChannel.value = ch
    videoUrl.value = ch.sourceUrl // Update videoUrl directly
    coroutineScope.launch {
        loadEpg(context, epgFullList, epgShortList, ch.id)
    }
}



/**
 * Advances one channel within the current list and never wraps. With 5 channels, index 4 stays at
 * 4, and index -1 from a fresh category becomes 0 and plays the first channel.
 */
fun playNextChannel(
    currentChannels: MutableState<List<ChannelItem>>,
    selectedIndex: MutableState<Int>,
    coroutineScope: CoroutineScope,
    currentChannel: MutableState<ChannelItem?>,
    videoUrl: MutableState<String?>,
    context: Context,
    epgFullList: MutableState<List<EpgItem>>,
    epgShortList: MutableState<List<EpgItem>?>,
    hideUiJob: MutableState<Job?>,
    uiState: MutableState<UIState>
) {
    // The bound check uses the list size, so an empty list or the last index leaves the channel as
    // it is.
    if (currentChannels.value.isNotEmpty() && selectedIndex.value < currentChannels.value.size - 1) {
        selectedIndex.value += 1
        setChannel(coroutineScope, currentChannel, videoUrl, context, epgFullList, epgShortList, currentChannels.value[selectedIndex.value])
    }
    // Runs whether or not the channel changed, so a press at the end of the list still keeps the
    // overlay up.
    restartHideUiTimer(coroutineScope,hideUiJob,uiState)

}

/**
 * Steps back one channel and stops at the top: index 0 and index -1 both leave the channel
 * unchanged.
 */
fun playPreviousChannel(
    currentChannels: MutableState<List<ChannelItem>>,
    selectedIndex: MutableState<Int>,
    coroutineScope: CoroutineScope,
    currentChannel: MutableState<ChannelItem?>,
    videoUrl: MutableState<String?>,
    context: Context,
    epgFullList: MutableState<List<EpgItem>>,
    epgShortList: MutableState<List<EpgItem>?>,
    hideUiJob: MutableState<Job?>,
    uiState: MutableState<UIState>
) {
    // Only an index above 0 moves, so the list never wraps to the end.
    if (currentChannels.value.isNotEmpty() && selectedIndex.value > 0) {
        selectedIndex.value -= 1
        setChannel(coroutineScope, currentChannel, videoUrl, context, epgFullList, epgShortList, currentChannels.value[selectedIndex.value])
    }
    restartHideUiTimer(coroutineScope,hideUiJob,uiState)
}

/**
 * Pages through categories with wrap-around and loads the new category's channels. The index
 * changes at once so the header updates right away, while the channel list is replaced later in a
 * coroutine. A failed request leaves an empty list, and the selection is always cleared to -1.
 */
private fun navigateCategory(
    allItems: List<CategoryItem>,
    coroutineScope: CoroutineScope,
    currentCategoryIndex: MutableState<Int>,
    channelsIds: List<Int>?,
    context: Context,
    currentChannels: MutableState<List<ChannelItem>>,
    selectedIndex: MutableState<Int>,
    forward: Boolean = true
): Unit {
    try {
        Log.d("CategoryNav", "Starting navigation (forward: $forward)")

        // With no categories there is nothing to move to, and the modulo below would divide by
        // zero.
        if (allItems.isEmpty()) {
            Log.w("CategoryNav", "Aborting navigation - allItems is empty")
            return
        }

        Log.d("CategoryNav", "Current state - index: ${currentCategoryIndex.value}, total categories: ${allItems.size}")

        // Forward wraps from the last category to the first and backward from the first to the
        // last: with 5 categories, 4 forward gives 0, and 0 backward gives (0 - 1 + 5) % 5 = 4.
        val newIndex = if (forward) {
            (currentCategoryIndex.value + 1) % allItems.size
        } else {
            (currentCategoryIndex.value - 1 + allItems.size) % allItems.size
        }

        Log.d("CategoryNav", "New calculated index: $newIndex")
        currentCategoryIndex.value = newIndex

        val newCat = allItems[newIndex]
        Log.d("CategoryNav", "New category selected - ID: ${newCat.id}, Name: ${newCat.name}, Item count: ${newCat.items.size}")

        // The header shows the new category before its channels arrive; the old channels stay
        // visible until this coroutine writes the new list.
        coroutineScope.launch {
            try {
                Log.d("CategoryNav", "Coroutine started for category ${newCat.id}")

                // A category that already carries channels is used as it is; only an empty one
                // triggers a request.
                val items = if (newCat.items.isEmpty()) {
                    Log.d("CategoryNav", "Fetching items for category ${newCat.id} from API")

                    Log.d("CategoryNav", "Fetching items for ids  ${channelsIds} from API")
                    try {


                        // The request sends the category id together with the id list from the
                        // screen, an empty list when none is given.
                        ApiServicePlayer.getItemsByCategory(
                            type = "channels",
                            categoryId = newCat.id,
                            channelIds = channelsIds ?: emptyList(),
                            context = context
                        ).also {
                            Log.d("CategoryNav", "API returned ${it.size} items")
                        }
                    } catch (e: Exception) {
                        Log.e("CategoryNav", "API call failed", e)
                        // A failed request yields an empty list, so the side menu shows no
                        // channels rather than the previous category's.
                        emptyList<ChannelItem>()
                    }
                } else {
                    Log.d("CategoryNav", "Using existing ${newCat.items.size} items from category")
                    newCat.items
                }

                Log.d("CategoryNav", "Final item list size: ${items.size}")
                currentChannels.value = items
                // -1 means no channel in the new list is selected; SideMenu clamps it to 0 for its
                // own focus, and the overlay number shows 0.
                selectedIndex.value = -1

                Log.d("CategoryNav", "Navigation completed successfully")
            } catch (e: Exception) {
                Log.e("CategoryNav", "Error in coroutine", e)
            }
        }
    } catch (e: Exception) {
        // Catches failures raised before the coroutine starts; failures inside it are caught by
        // the coroutine's own handler.
        Log.e("CategoryNav", "Unexpected error in navigateCategory", e)
    }
}

/**
 * Steps to the next aspect ratio, 0 to 1 to 2 and back to 0, applies it, shows its name and
 * restarts the hide timer. The ExoPlayer view is set here directly; for both player types, the new
 * index also reaches the view through the AndroidView update, which reads it in updatePlayerView.
 */
private fun toggleAspectRatio(
    aspectRatioOptions: List<Pair<String, String>>,
    context: Context,

    currentAspectRatioIndex: MutableState<Int>,
    playerType: MutableState<PlayerType>,
    playerView: MutableState<PlayerView?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>,
    uiState: MutableState<UIState>
) {
    // Wraps with modulo, so from "Original" at index 2 the next press gives (2 + 1) % 3 = 0,
    // "Fit".
    currentAspectRatioIndex.value = (currentAspectRatioIndex.value + 1) % aspectRatioOptions.size
    val (name, ratio) = aspectRatioOptions[currentAspectRatioIndex.value]

    when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            playerView.value?.apply {
                // Same mapping as the tile views: fit, fill, and zoom for "1:1".
                resizeMode = when (ratio) {
                    "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "1:1" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
        }
        PlayerType.VLC_PLAYER -> {
            mediaPlayer.value?.let { }
        }
    }

    // Shows the label half of the pair, for example "Aspect Ratio: Original".
    Toast.makeText(context, "Aspect Ratio: $name", Toast.LENGTH_SHORT).show()
    restartHideUiTimer(coroutineScope,hideUiJob,uiState)
}
/**
 * Marks picture-in-picture mode, keeps the active player playing, and asks the activity to enter a
 * 16:9 picture-in-picture window. Below Android O only the flag is set.
 */
private fun enterPiPMode(
    context: Context,
    isPipMode: MutableState<Boolean>,
    playerType: MutableState<PlayerType>,
    exoPlayer: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>
) {
    // Set first, because LifecycleAwarePlayer is keyed on this value and ignores ON_PAUSE while it
    // is true; the flag is not cleared in this helper.
    isPipMode.value = true

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // A context that is not an Activity cannot enter picture-in-picture, so the helper returns
        // with only the flag set.
        val activity = context as? Activity ?: return

        // Ensure the player continues playing in PiP
        when (playerType.value) {
            PlayerType.EXO_PLAYER -> exoPlayer.value?.play()
            PlayerType.VLC_PLAYER -> mediaPlayer.value?.play()
        }

        // Build PiP parameters
        val pipParams = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(android.util.Rational(16, 9))
            .build()

        // The window uses a fixed 16:9 ratio whatever the stream's own shape.
        activity.enterPictureInPictureMode(pipParams)
    }
}
/**
 * AndroidView factory for the single-screen surface. It builds the view type matching the selected
 * player and stores the view in its holder so other helpers can reach it. For VLC, a player that
 * already exists is attached at once and given the screen's ratio, covering the case where the
 * player was built before its surface.
 */
private fun createPlayerLayout(
    playerType: MutableState<PlayerType>,
    exoPlayer: MutableState<ExoPlayer?>,
    playerView: MutableState<PlayerView?>,
    vlcVideoLayout: MutableState<VLCVideoLayout?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    ctx: Context
): FrameLayout {
    return when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            PlayerView(ctx).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // Binds whatever player exists right now, possibly null; updatePlayerView binds a
                // later one.
                player = exoPlayer.value
                playerView.value = this
            }
        }
        PlayerType.VLC_PLAYER -> {
            VLCVideoLayout(ctx).apply {
                // Stored before attaching so the player effect, which attaches when a layout
                // exists, can find this layout.
                vlcVideoLayout.value = this
                mediaPlayer.value?.let { mp ->
                    if (!mp.vlcVout.areViewsAttached()) {
                        // Attached only when no views are attached yet, so a player already bound
                        // by the player effect is left alone.
                        mp.attachViews(this, null, false, false)
                        val displayMetrics = ctx.resources.displayMetrics
                        val aspectRatio = "${displayMetrics.widthPixels}:${displayMetrics.heightPixels}"
                        mp.setScale(0f) // Scale to fit
                        // Same screen-shaped ratio as the player effect, for example "1080:2340"
                        // on a tall 1080 by 2340 screen.
                        mp.aspectRatio = aspectRatio

                    }
                }
            }
        }
    }
}

// Binds the active player to its surface view and applies the selected aspect ratio.
private fun updatePlayerView(
    aspectRatioOptions: List<Pair<*, String>>,
    playerTypeDelegate: MutableState<PlayerType>,
    exoPlayerDelegate: MutableState<ExoPlayer?>,
    currentAspectRatioIndexDelegate: MutableState<Int>,
    mediaPlayerDelegate: MutableState<MediaPlayer?>,
    context: Context,
    view: FrameLayout
) {
    // Runs after every recomposition that changes a state it reads, so switching players or ratio
    // options reaches the view without rebuilding it.
    when (getPlayerType(playerTypeDelegate)) {
        PlayerType.EXO_PLAYER -> {
            if (view is PlayerView) {
                // Rebinding on each update picks up a player created after the view, since the
                // factory may have run while the holder was still null.
                view.player = getExoPlayer(exoPlayerDelegate)
                // The index must be valid for aspectRatioOptions. Only the label is used; the
                // first value in each pair is never read here.
                val ratio = aspectRatioOptions[getAspectRatioIndex(currentAspectRatioIndexDelegate)].second
                view.resizeMode = when (ratio) {
                    "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "1:1" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
        }
        PlayerType.VLC_PLAYER -> {
            if (view is VLCVideoLayout) {
                getMediaPlayer(mediaPlayerDelegate)?.let { mp ->
                    if (!mp.vlcVout.areViewsAttached()) {
                        // A player built after the layout is attached here the first time update
                        // sees both.
                        mp.attachViews(view, null, false, false)
                    }
                    // The chosen value is one of "fit", "fill" or "1:1".
                    val ratioStr = aspectRatioOptions[getAspectRatioIndex(currentAspectRatioIndexDelegate)].second
                    when (ratioStr) {
                        "fit" -> {
                            mp.scale = 0f
                            // A null ratio clears any forced ratio, so VLC shows the stream's own
                            // shape fitted to the view.
                            mp.aspectRatio = null
                        }
                        "fill" -> {
                            mp.scale = 0f
                            mp.aspectRatio = ""
                            val metrics = context.resources.displayMetrics
                            // The empty ratio is replaced straight away by the display's
                            // width:height, for example "1920:1080", which stretches the picture
                            // to the whole screen.
                            mp.aspectRatio = "${metrics.widthPixels}:${metrics.heightPixels}"
                        }
                        "1:1" -> {
                            mp.scale = 0f
                            mp.aspectRatio = "1:1"
                            // The scale is reset to 0 and then set to 1.1, so the final value is
                            // that fixed zoom factor rather than fit-to-view.
                            mp.scale = 1.1f
                        }
                        else -> {
                            mp.scale = 0f
                            // Any other value is passed to VLC as a literal ratio string.
                            mp.aspectRatio = ratioStr
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pages one category back, wrapping from the first to the last.
 */
private fun navigateToPreviousCategory(
    allItems: List<CategoryItem>,
    coroutineScope: CoroutineScope,
    currentCategoryIndexDelegate: MutableState<Int>,
    channelsIds: List<Int>,
    context: Context,
    currentChannelsDelegate: MutableState<List<ChannelItem>>,
    selectedIndexDelegate: MutableState<Int>
) {
    navigateCategory(
        allItems, coroutineScope, currentCategoryIndexDelegate, channelsIds,
        context, currentChannelsDelegate, selectedIndexDelegate, forward = false
    )
}

/**
 * Pages one category forward, wrapping from the last to the first.
 */
private fun navigateToNextCategory(
    allItems: List<CategoryItem>,
    coroutineScope: CoroutineScope,
    currentCategoryIndexDelegate: MutableState<Int>,
    channelsIds: List<Int>,
    context: Context,
    currentChannelsDelegate: MutableState<List<ChannelItem>>,
    selectedIndexDelegate: MutableState<Int>
) {
    navigateCategory(
        allItems, coroutineScope, currentCategoryIndexDelegate, channelsIds,
        context, currentChannelsDelegate, selectedIndexDelegate, forward = true
    )
}

// Handles a click on a channel in the list: re-selecting the current one shows the overlay.
private fun selectChannelFromSideMenu(
    screenPlayers: SnapshotStateList<ScreenPlayerState>,
    selectedIndexDelegate: MutableState<Int>,
    multiScreenModeDelegate: MutableState<Boolean>,
    currentChannelsDelegate: MutableState<List<ChannelItem>>,
    focusedScreenIndexDelegate: MutableState<Int>,
    context: Context,
    activeAudioIndexDelegate: MutableState<Int>,
    playerTypeDelegate: MutableState<PlayerType>,
    uiStateDelegate: MutableState<UIState>,
    coroutineScope: CoroutineScope,
    hideUiJobDelegate: MutableState<Job?>,
    currentChannelDelegate: MutableState<ChannelItem?>,
    videoUrlDelegate: MutableState<String?>,
    epgFullListDelegate: MutableState<List<EpgItem>>,
    epgShortListDelegate: MutableState<List<EpgItem>?>,
    currentChannelIdx: Int
) {
    // Picking the channel that is already selected reloads nothing; it only shows the overlay and
    // restarts the timer.
    if (currentChannelIdx == getSelectedIndex(selectedIndexDelegate)) {
        setUiState(uiStateDelegate, UIState.BOTTOM_OVERLAY); restartHideUiTimer(coroutineScope, hideUiJobDelegate, uiStateDelegate)
    } else {
        if (isMultiScreenMode(multiScreenModeDelegate)) {
            // In multi-screen mode the focused tile keeps its other fields through copy and only
            // the channel changes, then its player is rebuilt for the new channel.
            val channelToPlay = getCurrentChannels(currentChannelsDelegate)[currentChannelIdx]
            screenPlayers[getFocusedScreenIndex(focusedScreenIndexDelegate)] =
                screenPlayers[getFocusedScreenIndex(focusedScreenIndexDelegate)].copy(
                    channel = channelToPlay
                )
            // Restart the player with new channel
            initializePlayerForScreen(
                screenPlayers,
                context,
                activeAudioIndexDelegate,
                playerTypeDelegate,
                getFocusedScreenIndex(focusedScreenIndexDelegate),
                channelToPlay
            )
            setSelectedChannelIndex(selectedIndexDelegate, currentChannelIdx)
            // The overlay is closed after a multi-screen pick, and the timer still restarts.
            setUiState(uiStateDelegate, UIState.NONE)
            restartHideUiTimer(coroutineScope, hideUiJobDelegate, uiStateDelegate)

        } else {
            // Single screen behavior
            setSelectedChannelIndex(selectedIndexDelegate, currentChannelIdx) // Выбираем в плейлисте
            // Read after the index is saved, from the same list; an out-of-range index throws
            // here.
            val channel = getCurrentChannels(currentChannelsDelegate)[currentChannelIdx]

            setChannel(
                coroutineScope,
                currentChannelDelegate,
                videoUrlDelegate,
                context,
                epgFullListDelegate,
                epgShortListDelegate,
                channel
            )
        }
    }
}

/**
 * Channel list for the current category, with touch clicks on phones and remote keys on TV. On TV
 * a separate focus index follows the keys, wraps at both ends and scrolls the list; selection
 * fires on key release and a long press toggles a favorite. Favorites are a JSON array of channel
 * id strings in shared preferences, and favorite rows are drawn magenta.
 */
@Composable
fun SideMenu(
    currentCategory: CategoryItem?,
    currentChannels: List<ChannelItem>,
    focusRequester: FocusRequester,
    selectedIndex: Int,
    customCategory: String,
    prefs:SharedPreferences,
    onNavigateCategoryLeft: () -> Unit,
    onNavigateCategoryRight: () -> Unit,
    onChannelSelected: (Int) -> Unit,
    onCloseMenu: () -> Unit,
    isTvDevice: Boolean,
    onBackPressed: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scope for scroll animations started from key handlers, which cannot suspend themselves.
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The focus index starts on the selected channel; the -1 left after a category change becomes
    // 0.
    var manualFocusedIndex by remember { mutableStateOf(selectedIndex.coerceAtLeast(0)) }
    var lastFocusedViaKey by remember { mutableStateOf<Any?>(null) }
    var isReturningFromSubmenu by remember { mutableStateOf(false) }

    // The time the menu opened; the key handlers compare against it to ignore key events that
    // arrive right after opening.
    var menuOpenedAt by remember { mutableStateOf(0L) }

    // Zero means no select-key press is in progress; key down records the time and key up reads
    // and clears it.
    var pressStartTime by remember { mutableStateOf(0L) }

    LaunchedEffect(Unit) {
        // The timestamp is taken before focus is requested, so the guards measure from the moment
        // the menu can receive keys.
        menuOpenedAt = System.currentTimeMillis()
        focusRequester.requestFocus()
    }

    // Shared-preferences key of the favorites array.
    val favoritesKey = "channelsFavorite"

    // Read once per menu opening; unreadable JSON gives an empty list. Changes made elsewhere
    // while the menu is open are not picked up.
    val favoritesList = remember {
        mutableStateOf<List<String>>(
            try {
                val json = prefs.getString(favoritesKey, "[]") ?: "[]"
                val array = JSONArray(json)

                List(array.length()) { i ->
                    array.getString(i)
                }

            } catch (e: Exception) {
                emptyList()
            }
        )
    }



    // Adds or removes the focused channel's id in the favorites list and saves it. Example: with
    // ["12"] stored and channel 12 focused, the list becomes []. It does nothing on touch devices,
    // with an empty list, or when the focus index is out of range.
    fun toggleFavorite() {

        if (!isTvDevice) return
        if (currentChannels.isEmpty()) return

        if (manualFocusedIndex !in currentChannels.indices) return

        val channel = currentChannels[manualFocusedIndex]
        // The favorite key is the channel id, as Favorites reads it. It must match the row key
        // built in the list, or a stored favorite is never highlighted.
        val id = channel.id.toString()
        val list = favoritesList.value

        val updated = if (list.contains(id)) {
            list - id
        } else {
            list + id
        }

        // Saved as a JSON array of strings; apply() writes to disk in the background, and the
        // in-memory state is updated at once so the row recolors.
        val json = JSONArray(updated).toString()
        prefs.edit().putString(favoritesKey, json).apply()
        favoritesList.value = updated
    }


    // Runs whenever a new channel list arrives: focus is clamped into range and scrolled into
    // view, so -1 becomes 0 and an index of 10 in a 5-item list becomes 4; an empty list sets
    // focus to -1.
    LaunchedEffect(currentChannels) {
        if (currentChannels.isNotEmpty()) {
            manualFocusedIndex = selectedIndex.coerceIn(0, currentChannels.lastIndex)
            listState.scrollToItem(manualFocusedIndex)
        } else {
            manualFocusedIndex = -1
        }
    }

    // The box takes focus only on TV; on touch devices these key handlers get nothing and the rows
    // use clicks.
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusable(isTvDevice)
            .onKeyEvent { keyEvent ->
                when (keyEvent.type) {

                    KeyEventType.KeyDown -> {
                        when (keyEvent.key) {

                            // Left and right page categories on TV; on touch devices they are not
                            // consumed.
                            Key.DirectionLeft -> {
                                if (isTvDevice) {
                                    onNavigateCategoryLeft()
                                    return@onKeyEvent true
                                } else false
                            }

                            Key.DirectionRight -> {
                                if (isTvDevice) {
                                    onNavigateCategoryRight()
                                    return@onKeyEvent true
                                } else false
                            }

                            Key.DirectionUp -> {
                                // Moves focus up one row and scrolls so the row above it stays
                                // visible: focus 5 becomes 4 and the list scrolls to item 3.
                                if (isTvDevice && manualFocusedIndex > 0 && currentChannels.isNotEmpty()) {
                                    manualFocusedIndex--
                                    if (manualFocusedIndex > 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex - 1).coerceAtLeast(0))
                                        }
                                    }
                                    if (manualFocusedIndex == 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(0)
                                        }
                                    }

                                    val now = System.currentTimeMillis()
                                    if (now - menuOpenedAt < 50) {
                                        // ignore this "synthetic" up
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else if (isTvDevice && manualFocusedIndex == 0 && currentChannels.isNotEmpty()) {
                                    // At the top, up wraps to the last channel; with 10 channels
                                    // focus goes from 0 to 9 and the list scrolls to item 9.
                                    manualFocusedIndex = currentChannels.size - 1
                                    if (manualFocusedIndex < currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex + 1))
                                        }
                                    }
                                    if (manualFocusedIndex == currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(manualFocusedIndex)
                                        }
                                    }

                                    val now = System.currentTimeMillis()
                                    if (now - menuOpenedAt < 50) {
                                        // ignore this "synthetic" up
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else false
                            }

                            Key.DirectionDown -> {
                                // Moves focus down one row and scrolls one row past it: focus 3
                                // becomes 4 and the list scrolls to item 5; on the last row it
                                // scrolls to that row.
                                if (isTvDevice && manualFocusedIndex < currentChannels.lastIndex && currentChannels.isNotEmpty()) {
                                    manualFocusedIndex++


                                    if (manualFocusedIndex < currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex + 1))
                                        }
                                    }
                                    if (manualFocusedIndex == currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(manualFocusedIndex)
                                        }
                                    }

                                    val now = System.currentTimeMillis()
                                    if (now - menuOpenedAt < 50) {
                                        // ignore this "synthetic" down
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else if (isTvDevice && manualFocusedIndex == currentChannels.lastIndex && currentChannels.isNotEmpty()) {
                                    // At the bottom, down wraps focus to the first channel and
                                    // scrolls to the top.
                                    manualFocusedIndex = 0

                                    if (manualFocusedIndex > 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex - 1).coerceAtLeast(0))
                                        }
                                    }

                                    if (manualFocusedIndex == 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(0)
                                        }
                                    }

                                    val now = System.currentTimeMillis()
                                    if (now - menuOpenedAt < 50) {
                                        // ignore this "synthetic" down
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else false
                            }

                            // Key down only records when the press started; selecting waits for
                            // key up so a long press can be told apart.
                            Key.DirectionCenter, Key.Enter -> {
                                if (isTvDevice) {
                                    // Start long press detection
                                    pressStartTime = System.currentTimeMillis()

                                    // Consume event so nothing else happens
                                    return@onKeyEvent true
                                } else {
                                    false
                                }
                            }

                            // Menu and Back call onBackPressed on every device type, and the key
                            // is always consumed.
                            Key.Menu, Key.Back -> {
                                onBackPressed()
                                true
                            }

                            else -> false
                        }
                    }

                    KeyEventType.KeyUp -> {
                        when (keyEvent.key) {
                            // On release, presses within 300 ms of opening are ignored, so the
                            // release of the key that opened the menu does not select a channel. A
                            // press of 600 ms or more toggles the favorite instead; for example a
                            // key down at 1000 ms and up at 1700 ms lasts 700 ms.
                            Key.DirectionCenter, Key.Enter -> {
                                if (isTvDevice) {
                                    val now = System.currentTimeMillis()
                                    val guard = 300L

                                    if (now - menuOpenedAt < guard) {
                                        // ignore immediate synthetic DPAD_CENTER/ENTER
                                        return@onKeyEvent true
                                    }

                                    // Compute press duration
                                    if (pressStartTime != 0L) {
                                        val pressDuration = now - pressStartTime
                                        pressStartTime = 0L

                                        // Long press adds or removes the favorite instead of playing
                                        if (pressDuration >= 600L) {
                                            toggleFavorite()
                                            return@onKeyEvent true
                                        }
                                    }

                                    // A short press selects the focused channel. A release with no
                                    // recorded key down also lands here and selects.
                                    if (manualFocusedIndex in currentChannels.indices) {
                                        onChannelSelected(manualFocusedIndex)
                                        return@onKeyEvent true
                                    }
                                    // Focus at -1 on an empty list leaves the key unconsumed.
                                    false
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    }

                    else -> false
                }
            }
        ,
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Category Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF071934))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // On TV the arrows are plain icons since left and right keys page categories;
                // touch devices get buttons wired to the same callbacks.
                if (isTvDevice) {
                    Icon(painter = painterResource(id = R.drawable.previous_icon), contentDescription = "Prev", tint = Color.White)
                } else {
                    IconButton(onClick = onNavigateCategoryLeft) {
                        Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = "Prev", tint = Color.White)
                    }
                }

                // Shows the category name, falling back to the custom name, and scrolls it as a
                // marquee when it is too long.
                Text(
                    text = currentCategory?.name ?: customCategory,
                    color = Color.White,
                    fontSize = if (isTvDevice) 22.sp else 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                        .basicMarquee(),

                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )

                if (isTvDevice) {
                    Icon(painter = painterResource(id = R.drawable.next_icon), contentDescription = "Next", tint = Color.White)
                } else {
                    IconButton(onClick = onNavigateCategoryRight) {
                        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = "Next", tint = Color.White)
                    }
                }
            }

            // Channels List
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF071934),
                                Color(0xFF071934),
                                Color(0xCC071934),
                                Color(0x99071934),
                                Color(0x66071934)
                            )
                        )
                    )
            ) {
                // One row per channel, keyed by position in the list.
                itemsIndexed(currentChannels) { index, channel ->
                    val isSelected = if (isTvDevice) manualFocusedIndex == index else selectedIndex == index
                    val interactionSource = remember { MutableInteractionSource() }
                    val isFocused = interactionSource.collectIsFocusedAsState().value

                    // Same channel-id format that toggleFavorite stores. Keep both in step.
                    val channelKey = channel.id.toString()
                    // A row is a favorite when its id string is in the saved list.
                    val isFavorite = favoritesList.value.contains(channelKey)


                    // Branches are checked in order, so a favorite stays magenta even when
                    // selected, a selected row is solid teal, and a focused but unselected row on
                    // a touch device is translucent teal.
                    val bgColor = when {
                        // Favorite channels
                        isFavorite -> Color.Magenta

                        // Selected and focused
                        isSelected && isFocused -> Color(0xFF00796C)

                        // Selected only
                        isSelected -> Color(0xFF00796C)

                        // Focused only
                        isFocused && !isTvDevice -> Color(0x6600796C)

                        // Normal selected in mobile mode
                        isSelected -> Color(0x6600796C)

                        // Default background
                        else -> Color(0xFF2E2E3D)
                    }

                    // -------------------------------
                    // UI Box
                    // -------------------------------
                    var boxModifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .padding(4.dp)
                        .background(
                            color = bgColor,
                            shape = RoundedCornerShape(4.dp)
                        )
                        .clickable(
                            indication = null,
                            interactionSource = interactionSource
                        ) {
                            // On TV a click does nothing, since selection comes from key release
                            // in the handler above.
                            if (!isTvDevice) {
                                onChannelSelected(index)
                            }
                        }

                    // Keep white border if selected
                    if (isSelected) {
                        // The white border is added on top of the background for the highlighted
                        // row only.
                        boxModifier = boxModifier.border(
                            width = 1.dp,
                            color = Color.White,
                            shape = RoundedCornerShape(4.dp)
                        )
                    }

                    Box(
                        modifier = boxModifier,
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = channel.displayName,
                            color = Color.White,
                            fontSize = if (isTvDevice) 20.sp else 16.sp,
                            modifier = Modifier.padding(horizontal = 8.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

// Shows the current and next EPG entries with a progress bar for the current one.
@Composable
fun EpgNowNextRow(
    epgShortList: List<EpgItem>,
    modifier: Modifier = Modifier
) {
    // The first guide entry is treated as the current program and the second as the next; missing
    // entries show "No Title" and "--:--".
    val nowItem = epgShortList.getOrNull(0)
    val nextItem = epgShortList.getOrNull(1)

    // Progress of the current program, 0 when its dates are missing.
    val progressFraction = calculateEpgProgress(
        startDate = nowItem?.startDate,
        endDate = nowItem?.endDate
    )

    Column(
        modifier = modifier
            .background(Color(0xFF051225))
            .padding(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = nowItem?.title
                    ?: "No Title",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "${nowItem?.start ?: "--:--"} - ${nowItem?.end ?: "--:--"}",
                modifier = Modifier.padding(start = 8.dp),
                color = Color.Gray,
                fontSize = 8.sp
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.DarkGray)
        ) {
            // The green bar's width is that fraction of the track, so 0.25 fills a quarter of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progressFraction.coerceIn(0f, 1f))
                    .height(4.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFF00FF00),
                                Color(0xFF66FF66)
                            )
                        )
                    )
            )
        }

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = nextItem?.title
                    ?: "No Title",
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 10.sp
            )
            Text(
                text = "${nextItem?.start ?: "--:--"} - ${nextItem?.end ?: "--:--"}",
                modifier = Modifier.padding(start = 8.dp),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 9.sp
            )
        }
    }
}

// Full-screen EPG overlay: its list, its focus and key handling for TV remotes,
// and its close button. scrollEpgUp and scrollEpgDown are defined elsewhere in this file.
@Composable
fun FullEpgOverlay(
    epgList: List<EpgItem>,
    isTvDevice: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The list state lets the up and down keys scroll one row at a time.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Which guide rows are expanded, keyed by row index; it is kept across recompositions while
    // the overlay is shown.
    val expandedIndices = remember { mutableStateMapOf<Int, Boolean>() }

    Box(
        modifier = modifier
            .background(Color(0x80000000))
            .focusable(enabled = isTvDevice)
            .onKeyEvent {
                // On TV only key-down events are handled: center, enter and back close the guide,
                // and up and down scroll by one row.
                val nativeEvent = it.nativeKeyEvent
                if (!isTvDevice) return@onKeyEvent false

                if (nativeEvent.action == KeyEvent.ACTION_DOWN) {
                    when (nativeEvent.keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_BACK -> {
                            onClose()
                            return@onKeyEvent true
                        }

                        KeyEvent.KEYCODE_DPAD_UP -> {
                            scope.launch { scrollEpgUp(listState) }
                            return@onKeyEvent true
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            scope.launch { scrollEpgDown(listState, epgList) }
                            return@onKeyEvent true
                        }
                    }
                }
                // Keys not handled here return false so they can reach other handlers.
                false
            }
            .clickable(enabled = !isTvDevice) { onClose() }, // Non-TV: click anywhere to close
        contentAlignment = Alignment.TopStart // This might be unused if EPG panel is right aligned
    ) {
        // The panel sits 300 dp wide on the right. Its empty click handler swallows touches inside
        // it, so only touches on the dimmed area outside close the overlay.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd) // Align main EPG panel to the end (right)
                .fillMaxHeight() // Takes full height
                .width(300.dp) // Fixed width, adjust as needed
                .background(Color(0xFF051225))
                .padding(8.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {}, // Prevent clicks inside EPG from closing it if not TV
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Full EPG", fontSize = 18.sp, color = Color(0xFFFFA500))
                // Touch devices get a close button; on TV the icon is only a cue, since closing
                // comes from the keys.
                if (!isTvDevice) {
                    IconButton(
                        onClick = onClose,
                    ) {
                        Icon(
                            painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                            contentDescription = "Close EPG"
                        )
                    }

                } else {
                    // This Icon is not clickable when wrapped in the Box for TV
                    Icon(
                        painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                        contentDescription = "Close EPG",
                        tint = Color.White
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The list takes the height left under the header.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f) // Takes remaining height in the Column
            ) {
                // Items are built by index so FullEpgOverlayItemContent can look up and toggle its entry in
                // expandedIndices.
                items(epgList.size) { index ->
                    FullEpgOverlayItemContent(epgList, expandedIndices)(index)
                }
            }
        }
    }
}

/**
 * Fraction of a program already played, clamped to 0 to 1. Example: start 10:00, end 11:00, now
 * 10:15 gives 900000 / 3600000 = 0.25. Before the start it is 0, after the end 1, and missing
 * dates or a zero or negative length give 0.
 */
fun calculateEpgProgress(startDate: Date?, endDate: Date?): Float {
    if (startDate == null || endDate == null) return 0f
    val now = Date().time
    val total = (endDate.time - startDate.time)
    val played = (now - startDate.time)
    return if (total <= 0) 0f else (played.toFloat() / total).coerceIn(0f, 1f)
}

/**
 * True only strictly between start and end, so the exact start and end instants count as not
 * current; missing dates give false.
 */
fun isCurrentProgram(startDate: Date?, endDate: Date?): Boolean {
    if (startDate == null || endDate == null) return false
    val now = Date()
    return now.after(startDate) && now.before(endDate)
}

// Pauses and resumes the active player with the lifecycle, except while in picture-in-picture mode.
@Composable
fun LifecycleAwarePlayer(
    playerType: PlayerType,
    exoPlayer: ExoPlayer?,
    vlcPlayer: MediaPlayer?,
    isPlaying: Boolean,
    isPipMode: Boolean
) {
    // The observer is attached to the lifecycle owner of the current composition.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on these values so the observer is replaced whenever one changes, and each observer
    // uses the values current when it was made.
    DisposableEffect(lifecycleOwner, playerType, isPlaying, isPipMode) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Outside picture-in-picture, ON_PAUSE pauses the selected player; while in
                    // picture-in-picture the video keeps playing.
                    if (!isPipMode) {
                        when (playerType) {
                            PlayerType.EXO_PLAYER -> {
                                exoPlayer?.pause()
                                Log.d("LifecycleAwarePlayer", "Paused ExoPlayer")
                            }
                            PlayerType.VLC_PLAYER -> {
                                // A released VLC player or one without a video output is not
                                // touched, and a warning is logged.
                                if (vlcPlayer != null && vlcPlayer.isValid()) {
                                    vlcPlayer.pause()
                                    Log.d("LifecycleAwarePlayer", "Paused VLC Player")
                                } else {
                                    Log.w("LifecycleAwarePlayer", "VLC Player is not valid during pause")
                                }
                            }
                        }
                    } else {
                        Log.d("LifecycleAwarePlayer", "Ignored pause because in PiP mode")
                    }
                }
                Lifecycle.Event.ON_RESUME -> {
                    // ON_RESUME restarts playback only if the player was playing at the last
                    // recomposition and the screen is not in picture-in-picture.
                    if (!isPipMode && isPlaying) {
                        when (playerType) {
                            PlayerType.EXO_PLAYER -> {
                                exoPlayer?.play()
                                Log.d("LifecycleAwarePlayer", "Resumed ExoPlayer")
                            }
                            PlayerType.VLC_PLAYER -> {
                                if (vlcPlayer != null && vlcPlayer.isValid()) {
                                    vlcPlayer.play()
                                    Log.d("LifecycleAwarePlayer", "Resumed VLC Player")
                                } else {
                                    Log.w("LifecycleAwarePlayer", "VLC Player is not valid during resume")
                                }
                            }
                        }
                    } else {
                        Log.d("LifecycleAwarePlayer", "Ignored resume because in PiP mode or not playing")
                    }
                }
                else -> {}
            }
        }
        // The matching removal in onDispose keeps a replaced observer from acting on players that
        // are no longer current.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

// A VLC player is usable while it is not released and still has its video output.
fun MediaPlayer.isValid(): Boolean {
    // isReleased is checked first so a released player's video output is never requested.
    return !isReleased && getVLCVout() != null
}

@Composable
fun MultiScreenButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Shows the multi-screen icon; all behaviour comes from the caller's onClick.
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(
            painter = painterResource(id = R.drawable.ic_multiscreen),
            contentDescription = "Multi Screen (Not Available in Compose)",
            tint = Color.LightGray
        )
    }
}

// Reads and writes of the screen's state, as the side-menu helpers above take them.
private fun getMediaPlayer(mediaPlayer: MutableState<MediaPlayer?>) = mediaPlayer.value
private fun getExoPlayer(exoPlayer: MutableState<ExoPlayer?>) = exoPlayer.value
private fun getPlayerType(playerType: MutableState<PlayerType>) = playerType.value
private fun getAspectRatioIndex(currentAspectRatioIndex: MutableState<Int>) = currentAspectRatioIndex.value
private fun setUiState(uiState: MutableState<UIState>, value: UIState) { uiState.value = value }
private fun getCurrentChannels(currentChannels: MutableState<List<ChannelItem>>) = currentChannels.value
private fun getSelectedIndex(selectedIndex: MutableState<Int>) = selectedIndex.value
private fun setSelectedChannelIndex(selectedIndex: MutableState<Int>, value: Int) { selectedIndex.value = value }
private fun isMultiScreenMode(multiScreenMode: MutableState<Boolean>) = multiScreenMode.value
private fun getFocusedScreenIndex(focusedScreenIndex: MutableState<Int>) = focusedScreenIndex.value

// One row up or down in the full EPG, stopping at either end.
private suspend fun scrollEpgUp(listState: LazyListState) {
    listState.animateScrollToItem((listState.firstVisibleItemIndex - 1).coerceAtLeast(0))
}

private suspend fun scrollEpgDown(listState: LazyListState, epgList: List<EpgItem>) {
    // Scrolls one row further but stops on the last entry: with 5 entries and row 4 at the top it
    // stays at 4, and an empty list keeps the target at 0.
    listState.animateScrollToItem((listState.firstVisibleItemIndex + 1).coerceAtMost((epgList.size - 1).coerceAtLeast(0)))
}

/**
 * The Player button's dialog: ExoPlayer or VLC, and the stream server. The chosen server is kept in
 * `selected_url_id`, which the channel and EPG requests send.
 */
@Composable
fun PlayerUrlSwitchDialog(
    context: Context,
    selectedPlayerType: PlayerType,
    onSwitchPlayer: (PlayerType) -> Unit,
    showPlayerSwitchDialog: Boolean,
    onDismiss: () -> Unit,
    onChangeUrl: () -> Unit
) {
    // Nothing is composed while hidden, so the server list is fetched again each time the dialog
    // opens.
    if (!showPlayerSwitchDialog) return
    val coroutineScope = rememberCoroutineScope()
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // -1 is read when no server has been saved yet.
    val selectedUrlIdState = remember { mutableStateOf<Int?>(prefs.getInt("selected_url_id", -1)) }
    var serverUrls by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    LaunchedEffect(Unit) {
        // The server list starts empty and fills in once the request returns, which recomposes the
        // dialog.
        serverUrls = ApiService(context).listUrls()
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(Color(0xFF071934), RoundedCornerShape(8.dp))
                .padding(16.dp)
        ) {
            Text("Player", color = Color.White, fontWeight = FontWeight.Bold)
            // One option for each PlayerType value, with the current type passed in for marking.
            PlayerType.values().forEach { type ->
                Box { PlayerTypeOption(onPlayerSelected = onSwitchPlayer, type = type, currentPlayerType = selectedPlayerType) }
            }
            Text("Server", color = Color.White, fontWeight = FontWeight.Bold)
            serverUrls.forEach { server ->
                val id = (server["id"] as? Number)?.toInt() ?: return@forEach
                Box {
                    // Picking a server saves its id under "selected_url_id" and then calls
                    // onChangeUrl, which makes the player screen reload the stream.
                    PlayerUrlOption(
                        id = id,
                        coroutineScope = coroutineScope,
                        context = context,
                        onChangedUrl = {
                            prefs.edit().putInt("selected_url_id", id).apply()
                            onChangeUrl()
                        },
                        onDismiss = onDismiss,
                        selectedUrlIdState = selectedUrlIdState,
                        name = server["name"].toString()
                    )
                }
            }
        }
    }
}
