package com.example.new_sonic

import android.content.Context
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import androidx.navigation.NavController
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

/**
 * Plays one channel full screen through ExoPlayer or LibVLC, chosen by selectedPlayerType, or a
 * grid of multiScreenCount tiles in multi-screen mode. uiState decides which overlay is drawn and
 * which focus requester takes D-pad focus.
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
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var libVLC by remember { mutableStateOf<LibVLC?>(null) }
    var vlcVideoLayout by remember { mutableStateOf<VLCVideoLayout?>(null) }
    var exoPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
    var exoPlayerView by remember { mutableStateOf<FrameLayout?>(null) }

    var streamInfo by remember { mutableStateOf<StreamInfo?>(null) }
    var showPlayerSwitchDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    val isTvDevice = isTvDevice(context)

    var selectedPlayerType by remember { mutableStateOf(PlayerPreferences.getPlayerTypeForChannels(context)) }

    // Created once per composition lifetime, initialized on first launch and released when the
    // screen leaves composition, so one helper serves the cast button.
    val castHelper = remember {
        CastHelper(context) { isCasting ->
            Log.d("Cast", "Cast state changed: $isCasting")
        }
    }

    LaunchedEffect(Unit) {
        castHelper.initialize()
    }

    DisposableEffect(Unit) {
        onDispose {
            castHelper.release()
        }
    }

    // --- Aspect ratio ---
    val aspectRatioOptions = listOf("Fit" to "fit", "Fill" to "fill", "Original" to "1:1")
    // Index 1 starts on "Fill"; the value must stay within the three entries of aspectRatioOptions
    // because the next line indexes the list directly.
    var currentAspectRatioIndex by remember { mutableStateOf(1) }
    val currentAspectRatio = aspectRatioOptions[currentAspectRatioIndex].second

    var uiState by remember { mutableStateOf(if (showSideMenuOnInit) SIDE_MENU else NONE) }

    // --- Current state ---
    var currentChannel by remember { mutableStateOf(item) }
    var videoUrl by remember { mutableStateOf(item.sourceUrl) }
    // indexOfFirst gives -1 when categoryId is absent; coerceAtLeast(0) falls back to the first
    // category instead.
    var currentCategoryIndex by remember { mutableStateOf(allItems.indexOfFirst { it.id == categoryId }.coerceAtLeast(0)) }
    var currentChannels by remember { mutableStateOf(items) }
    // Same fallback: a channel missing from items selects index 0.
    var selectedIndex by remember { mutableStateOf(items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)) }

    // --- EPG ---
    var epgShortList by remember { mutableStateOf<List<EpgItem>?>(null) }
    var epgFullList by remember { mutableStateOf<List<EpgItem>?>(null) }

    // --- Loading state ---
    var isLoading by remember { mutableStateOf(true) }

    // Auto-hide UI
    val coroutineScope = rememberCoroutineScope()
    var hideUiJob by remember { mutableStateOf<Job?>(null) }

    val rootFocusRequester = remember { FocusRequester() }
    val sideMenuFocusRequester = remember { FocusRequester() }
    val bottomOverlayFocusRequester = remember { FocusRequester() }

    remember(currentAspectRatio) { currentAspectRatio.hashCode() }

    // Read only during composition; the players' own playing flags are not Compose state, so this
    // value changes only when the screen recomposes.
    val isPlaying = when (selectedPlayerType) {
        PlayerType.EXO_PLAYER -> exoPlayer?.isPlaying ?: false
        PlayerType.VLC_PLAYER -> mediaPlayer?.isPlaying ?: false
    }

    var isPipMode by remember { mutableStateOf(false) }

    LifecycleAwarePlayer(
        selectedPlayerType = selectedPlayerType,
        exoPlayer = exoPlayer,
        mediaPlayer = mediaPlayer,
        isPlaying = isPlaying,
        isPipMode = isPipMode
    )

    var multiScreenMode by remember { mutableStateOf(MultiScreenPreferences.getMultiScreenMode(context)) }
    var multiScreenCount by remember { mutableStateOf(MultiScreenPreferences.getMultiScreenCount(context)) }
    var focusedScreenIndex by remember { mutableStateOf(0) }
    val screenPlayers = remember { mutableStateListOf<ScreenPlayerState>() }

    var activeAudioIndex by remember { mutableStateOf(0) }
    var lastTappedIndex by remember { mutableStateOf(-1) }
    var sideMenuVisible by remember { mutableStateOf(false) }

    // Changing the count rebuilds every tile state. Only tile 0 keeps currentChannel; the others
    // start with a null channel and are filled from the side menu. Until this effect first runs
    // the list is empty, which is why the grid reads it with getOrNull.
    LaunchedEffect(multiScreenCount) {
        screenPlayers.clear()
        repeat(multiScreenCount) { index ->
            screenPlayers.add(
                if (index == 0) ScreenPlayerState(channel = currentChannel)
                else ScreenPlayerState()
            )
        }
    }

    // Each overlay pulls focus to its own requester so key input lands in the visible panel; NONE
    // and FULL_EPG both return focus to the root Box.
    LaunchedEffect(uiState) {
        when (uiState) {
            SIDE_MENU -> sideMenuFocusRequester.requestFocus()
            BOTTOM_OVERLAY -> bottomOverlayFocusRequester.requestFocus()
            NONE -> rootFocusRequester.requestFocus()
            UIState.FULL_EPG -> rootFocusRequester.requestFocus()

        }
    }

    var urlChanged by remember { mutableStateOf(false) }
    // Any change to URL, player type or screen count restarts playback setup; urlChanged is a key
    // too, so flipping it re-runs setup even when videoUrl is unchanged.
    LaunchedEffect(videoUrl, selectedPlayerType, multiScreenCount, urlChanged) {
        if (multiScreenMode) {
            val index = 0
            val channel = item
            initializePlayerForScreen(index, channel)
        } else {
            isLoading = true

            if (selectedPlayerType == PlayerType.EXO_PLAYER) {
                // The previous player is released before a new one is built, so two decoders never
                // run for the same screen.
                exoPlayer?.release()
                try {
                    val renderersFactory =
                        DefaultRenderersFactory(context).setExtensionRendererMode(
                            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        )

                    // Keeps at least 30 s and at most 60 s buffered; playback starts after 2.5 s
                    // of data and resumes after 5 s following a rebuffer.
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

                    player.setMediaItem(MediaItem.fromUri(videoUrl))
                    player.prepare()
                    player.play()
                    // Callbacks are delivered on the application looper after this block returns,
                    // so adding the listener after play() still sees BUFFERING and READY.
                    player.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                // Only BUFFERING and READY change isLoading; IDLE and ENDED leave
                                // the spinner as it was.
                                Player.STATE_BUFFERING -> isLoading = true
                                Player.STATE_READY -> {
                                    isLoading = false
                                    streamInfo = collectStreamInfoExo(player)
                                }
                            }
                        }
                    })
                    exoPlayer = player

                } catch (e: Exception) {
                    // Clears the spinner on failure so the screen does not show loading
                    // indefinitely.
                    isLoading = false
                    Log.e("ExoPlayer", "Init error", e)
                }

            } else if (selectedPlayerType == PlayerType.VLC_PLAYER) {
                // Teardown order: stop, detach from the layout, release the player, then release
                // the LibVLC instance that owns it.
                mediaPlayer?.stop()
                mediaPlayer?.detachViews()
                mediaPlayer?.release()
                libVLC?.release()

                try {
                    // Instance-wide LibVLC options; the ":"-prefixed options added to the Media
                    // below repeat the 1500 ms caching and mediacodec decoding per stream.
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
                        // Scale 0 fits the video to the view; the empty ratio is then replaced by
                        // the display's pixel size, e.g. a 1920x1080 display gives "1920:1080",
                        // stretching the picture to the screen's proportions.
                        scale = 0f
                        aspectRatio = ""

                        // Set screen ratio
                        val displayMetrics = context.resources.displayMetrics
                        val screenWidth = displayMetrics.widthPixels
                        val screenHeight = displayMetrics.heightPixels
                        aspectRatio = "$screenWidth:$screenHeight"

                        val media = Media(vlc, Uri.parse(videoUrl)).apply {
                            setHWDecoderEnabled(true, true)
                            addOption(":network-caching=1500")
                            addOption(":avcodec-hw=mediacodec")
                            parse()
                        }
                        setMedia(media)

                        setEventListener { event ->
                            when (event.type) {
                                MediaPlayer.Event.Opening -> {
                                    isLoading = true
                                }

                                MediaPlayer.Event.Playing -> {
                                    isLoading = false

                                    // this@apply is the MediaPlayer, not the event listener.
                                    streamInfo = collectStreamInfoVlc(this@apply)

                                    // Reapplies the same scale and ratio set during setup once
                                    // playback has actually started.
                                    scale = 0f
                                    aspectRatio = "$screenWidth:$screenHeight"

                                }

                                MediaPlayer.Event.Vout -> {
                                    // Re-enforce aspect ratio once the video output is created
                                    scale = 0f
                                    aspectRatio = "$screenWidth:$screenHeight"
                                }

                                // Only clears the spinner; no retry or fallback to the other
                                // player happens here.
                                MediaPlayer.Event.EncounteredError -> {
                                    isLoading = false
                                    Log.e("VLC", "Playback error")
                                }
                            }
                        }

                        play()
                    }

                    // Stored before attaching so the view factory and update code see the new
                    // instances.
                    libVLC = vlc
                    mediaPlayer = player

                    // Attach to VLCVideoLayout
                    vlcVideoLayout?.let { layout ->
                        player.attachViews(layout, null, false, false)
                    }

                } catch (e: Exception) {
                    isLoading = false
                    Log.e("VLC", "Init error", e)
                }
            }
        }
    }

    // Load EPG whenever the current channel changes
    LaunchedEffect(currentChannel) {
        loadEpg(currentChannel.id)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .focusable()
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = {
                        cycleUiState()
                    }
                )
            }
            .onKeyEvent { keyEvent ->
                false
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The shared spinner is shown only in single-screen mode.
        if (isLoading && !multiScreenMode) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White
            )
        }

        val totalScreens = multiScreenCount
        // One or two screens use one row, four use a 2x2 grid, any other count puts all tiles in
        // one row; e.g. 4 gives 2 rows of 2, 3 gives 1 row of 3.
        val rows = when (totalScreens) {
            1, 2 -> 1
            4 -> 2
            else -> 1
        }
        val columns = totalScreens / rows

        if (multiScreenMode) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                repeat(rows) { row ->
                    Row(
                        modifier = Modifier
                            .weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        repeat(columns) { col ->
                            val index = row * columns + col
                            val channel = screenPlayers.getOrNull(index)?.channel
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .border(
                                        if (focusedScreenIndex == index) 3.dp else 1.dp,
                                        if (focusedScreenIndex == index) Color.Yellow else Color.Gray
                                    )
                                    .clickable {
                                        // Reads the tile state at tap time rather than the value
                                        // captured when the tile was composed.
                                        val tappedChannel = screenPlayers.getOrNull(index)?.channel

                                        if (tappedChannel == null) {
                                            // Case 1: Tapped on an empty screen, pick a channel from the side menu
                                            focusedScreenIndex = index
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
                                                    // ExoPlayer volume runs 0 to 1 as a float, VLC
                                                    // volume 0 to 100 as an int; only the tapped tile
                                                    // gets full volume.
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

                                        lastTappedIndex = index
                                    }
                            ) {
                                VideoPlayerComposable(index)
                            }
                        }
                    }
                }
            }
        } else {
            // Keying on the player type discards the AndroidView and runs the factory again, since
            // update alone cannot swap an ExoPlayer view for a VLC layout.
            key(selectedPlayerType) {
                val videoModifier = Modifier.fillMaxSize()
                AndroidView(
                    factory = { ctx ->
                        createPlayerView(
                            context = ctx,
                            selectedPlayerType = selectedPlayerType,
                            exoPlayer = exoPlayer,
                            exoPlayerView = exoPlayerView,
                            vlcVideoLayout = vlcVideoLayout,
                            mediaPlayer = mediaPlayer
                        )
                    },
                    modifier = videoModifier,
                    update = { view ->
                        updatePlayerView(
                            view = view,
                            aspectRatioOptions = aspectRatioOptions,
                            currentAspectRatioIndex = currentAspectRatioIndex,
                            selectedPlayerType = selectedPlayerType,
                            exoPlayer = exoPlayer,
                            mediaPlayer = mediaPlayer,
                            context = context
                        )
                    }
                )
            }

        }

        // Side Menu
        if (uiState == SIDE_MENU) {
            // getOrNull tolerates an index that does not exist in allItems.
            val categoryChannels = allItems.getOrNull(currentCategoryIndex)
            val channels = currentChannels
            val currentSelectedIndex = selectedIndex
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

            SideMenu(
                currentCategoryItem = categoryChannels,
                channels = channels,
                focusRequester = sideMenuFocusRequester,
                selectedIndex = currentSelectedIndex,
                category = category,
                prefs = prefs,
                onNext = {
                    val startIndex = (currentCategoryIndex + 1) % allItems.size
                    var foundIndex = -1

                    for (i in 0 until allItems.size) {
                        // Walks forward with wraparound, trying every category once with the
                        // current one last; e.g. size 5 and current 3 checks 4, 0, 1, 2, 3. A
                        // category qualifies when its type is 1 or its id is in channelsIds; if
                        // none qualifies nothing changes.
                        val idx = (startIndex + i) % allItems.size
                        val category = allItems[idx]
                        if (category.type == 1 || channelsIds.contains(category.id)) {
                            foundIndex = idx
                            break
                        }
                    }

                    if (foundIndex != -1) {
                        currentCategoryIndex = foundIndex
                        currentChannels = allItems[currentCategoryIndex].itemsList
                        coroutineScope.launch {
                            val categoryId = allItems[currentCategoryIndex].id
                            val playedChannelId = SharedPrefsHelper.getPlayedChannelId(
                                context,
                                categoryId
                            )
                            // Restores the channel last played in that category, or 0 when none is
                            // stored or it is no longer in the list.
                            selectedIndex = currentChannels.indexOfFirst { it.id == playedChannelId }
                                .takeIf { it >= 0 } ?: 0
                        }
                    }
                },
                onPrevious = {
                    val startIndex =
                        if (currentCategoryIndex - 1 < 0) allItems.size - 1 else currentCategoryIndex - 1
                    var foundIndex = -1

                    for (i in 0 until allItems.size) {
                        // With size 5 and startIndex 1 this visits 1, 0, 4, 3, 2.
                        val idx =
                            (startIndex - i + allItems.size) % allItems.size // ensure positive
                        val category = allItems[idx]
                        if (category.type == 1 || channelsIds.contains(category.id)) {
                            foundIndex = idx
                            break
                        }
                    }

                    if (foundIndex != -1) {
                        currentCategoryIndex = foundIndex
                        currentChannels = allItems[currentCategoryIndex].itemsList
                        coroutineScope.launch {
                            val categoryId = allItems[currentCategoryIndex].id
                            val playedChannelId = SharedPrefsHelper.getPlayedChannelId(
                                context,
                                categoryId
                            )
                            selectedIndex = currentChannels.indexOfFirst { it.id == playedChannelId }
                                .takeIf { it >= 0 } ?: 0
                        }
                    }
                },
                onItemSelected = { index ->
                    val selectedChannel = currentChannels[index]
                    if (multiScreenMode) {
                        // Only the focused tile gets a fresh state and player; the other tiles
                        // keep playing.
                        screenPlayers[focusedScreenIndex] = ScreenPlayerState(channel = selectedChannel)
                        initializePlayerForScreen(focusedScreenIndex, selectedChannel)
                    } else {
                        currentChannel = selectedChannel
                        videoUrl = selectedChannel.sourceUrl
                        // The index refers to currentChannels, which may belong to a category
                        // other than the one the playing channel came from.
                        selectedIndex=index

                        // Load EPG
                        coroutineScope.launch {
                            loadEpg(currentChannel.id)
                        }

                        // Show overlay
                        uiState = BOTTOM_OVERLAY
                        // The overlay opened after a selection hides itself through the same timer
                        // as other overlay interactions.
                        restartHideUiTimer()
                    }
                },
                onHideUi = { uiState=BOTTOM_OVERLAY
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
                // The channel number shown is 1-based: selectedIndex 0 displays "1".
                BottomOverlay(
                    (selectedIndex + 1).toString(),
                    bottomOverlayFocusRequester,
                    currentChannel.displayName,
                    currentChannel.icon,
                    epgShortList,
                    { uiState = NONE },
                    { toggleAspectRatio() },
                    {
                        hideUI()
                        enterPiPMode()
                    },
                    { showPlayerSwitchDialog = true },
                    { playNextChannel() },
                    { playPreviousChannel() },
                    streamInfo,
                    {
                        uiState = UIState.FULL_EPG
                        restartHideUiTimer()
                    },
                    { uiState = SIDE_MENU },
                    { restartHideUiTimer() },
                    isTvDevice,
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                )
            }

            // This effect sits inside the overlay branch, so it leaves composition when the
            // overlay hides and starts the timer again each time the overlay reappears on TV.
            if (isTvDevice) {
                LaunchedEffect(Unit) {
                    restartHideUiTimer()
                }
            }
        }

        if (showPlayerSwitchDialog) {
            PlayerUrlSwitchDialog(
                context = context,
                selectedPlayerType = selectedPlayerType,
                onSwitchPlayer = { newType ->
                    switchPlayer(newType)
                },
                showPlayerSwitchDialog = showPlayerSwitchDialog,
                onDismiss = { showPlayerSwitchDialog = false },
                onChangeUrl = { urlChanged() }
            )
        }

        if (uiState == UIState.FULL_EPG) {
            // EPG data not yet loaded is shown as an empty list.
            val fullEpgList = epgFullList ?: emptyList()
            FullEpgOverlay(
                epgList = fullEpgList,
                isTvDevice = isTvDevice,
                onClose = { uiState = NONE }, // back to normal
                modifier = Modifier
                    .fillMaxSize()
            )
        }

        // Cast button at the top-right corner (mobile only)
        if (uiState == BOTTOM_OVERLAY && !isTvDevice) {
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
                                // The helper wires the MediaRouteButton once, when the view is
                                // first created.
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
