package com.example.new_sonic

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// Binds the active player to its surface view and applies the selected aspect ratio.
private fun ComposePlayerScreenLambda191Lambda150Lambda149(
    aspectRatioOptions: List<Pair<Float?, String>>,
    playerTypeDelegate: MutableState<PlayerType>,
    exoPlayerDelegate: MutableState<ExoPlayer?>,
    currentAspectRatioIndexDelegate: MutableState<Int>,
    mediaPlayerDelegate: MutableState<MediaPlayer?>,
    context: Context,
    view: FrameLayout
) {
    when (ComposePlayerScreenLambda34(playerTypeDelegate)) {
        PlayerType.EXO_PLAYER -> {
            if (view is PlayerView) {
                view.player = ComposePlayerScreenLambda22(exoPlayerDelegate)
                // The index must be valid for aspectRatioOptions. Only the label is used; the
                // Float in each pair is never read here.
                val resizeMode = aspectRatioOptions[ComposePlayerScreenLambda43(currentAspectRatioIndexDelegate)].second
                // ExoPlayer maps only three labels. Any other label, such as a ratio string, falls
                // back to FIT, while VLC applies it as given.
                view.resizeMode = when (resizeMode) {
                    "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    "1:1" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
        }
        PlayerType.VLC_PLAYER -> {
            if (view is VLCVideoLayout) {
                ComposePlayerScreenLambda13(mediaPlayerDelegate)?.let { mp ->
                    if (!mp.vlcVout.areViewsAttached()) {
                        mp.attachViews(view, null, false, false)
                    }
                    val ratioStr = aspectRatioOptions[ComposePlayerScreenLambda43(currentAspectRatioIndexDelegate)].second
                    when (ratioStr) {
                        "fit" -> {
                            // In libVLC, a scale of 0 means fit to the surface; a null aspect
                            // ratio keeps the source ratio.
                            mp.scale = 0f
                            mp.aspectRatio = null
                        }
                        "fill" -> {
                            mp.scale = 0f
                            mp.aspectRatio = ""
                            val metrics = context.resources.displayMetrics
                            // Forcing the display's pixel ratio stretches the video to fill the
                            // screen, e.g. "1920:1080" on a 1920×1080 display.
                            mp.aspectRatio = "${metrics.widthPixels}:${metrics.heightPixels}"
                        }
                        "1:1" -> {
                            mp.scale = 0f
                            mp.aspectRatio = "1:1"
                            // The scale is set after the ratio, so the square picture is enlarged
                            // 10% past the fitted size.
                            mp.scale = 1.1f
                        }
                        else -> {
                            mp.scale = 0f
                            // Any other label is passed to VLC as an aspect ratio string, for
                            // example "16:9".
                            mp.aspectRatio = ratioStr
                        }
                    }
                }
            }
        }
    }
}

/**
 * Steps to the previous category.
 */
private fun ComposePlayerScreenLambda191Lambda153Lambda152(
    allItems: List<Any>,
    coroutineScope: CoroutineScope,
    currentCategoryIndexDelegate: MutableState<Int>,
    channelsIds: List<Int>,
    context: Context,
    currentChannelsDelegate: MutableState<List<ChannelItem>>,
    selectedIndexDelegate: MutableState<Int>
) {
    ComposePlayerScreenNavigateCategory(
        allItems, coroutineScope, currentCategoryIndexDelegate, channelsIds,
        context, currentChannelsDelegate, selectedIndexDelegate, isNext = false
    )
}

/**
 * Steps to the next category.
 */
private fun ComposePlayerScreenLambda191Lambda155Lambda154(
    allItems: List<Any>,
    coroutineScope: CoroutineScope,
    currentCategoryIndexDelegate: MutableState<Int>,
    channelsIds: List<Int>,
    context: Context,
    currentChannelsDelegate: MutableState<List<ChannelItem>>,
    selectedIndexDelegate: MutableState<Int>
) {
    ComposePlayerScreenNavigateCategory(
        allItems, coroutineScope, currentCategoryIndexDelegate, channelsIds,
        context, currentChannelsDelegate, selectedIndexDelegate, isNext = true
    )
}

// Handles a click on a channel in the list: re-selecting the current one shows the overlay.
private fun ComposePlayerScreenLambda191Lambda157Lambda156(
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
    epgFullListDelegate: MutableState<List<Any>>,
    epgShortListDelegate: MutableState<List<Any>>,
    currentChannelIdx: Int
) {
    // Clicking the channel that is already selected does not reload it. It shows the bottom
    // overlay and restarts the auto-hide timer.
    if (currentChannelIdx == ComposePlayerScreenLambda65(selectedIndexDelegate)) {
        ComposePlayerScreenLambda47(uiStateDelegate, UIState.BOTTOM_OVERLAY); ComposePlayerScreenRestartHideUiTimer(coroutineScope, hideUiJobDelegate, uiStateDelegate)
    } else {
        if (ComposePlayerScreenLambda87(multiScreenModeDelegate)) {
            val channelToPlay = ComposePlayerScreenLambda60(currentChannelsDelegate)[currentChannelIdx]
            val currentOpenScreens = screenPlayers
            // Assigning a copied element, instead of changing the old one, lets the snapshot list
            // register the change. The focused index must be valid for screenPlayers.
            currentOpenScreens[ComposePlayerScreenLambda93(focusedScreenIndexDelegate)] =
                currentOpenScreens[ComposePlayerScreenLambda93(focusedScreenIndexDelegate)].copy(
                    channel = channelToPlay
                )
            // Restart the player with new channel
            ComposePlayerScreenInitializePlayerForScreen(
                screenPlayers,
                context,
                activeAudioIndexDelegate,
                playerTypeDelegate,
                ComposePlayerScreenLambda93(focusedScreenIndexDelegate),
                channelToPlay
            )
            ComposePlayerScreenLambda66(selectedIndexDelegate, currentChannelIdx)
            // In multi-screen mode, switching channels hides the UI and then restarts the hide
            // timer.
            ComposePlayerScreenLambda47(uiStateDelegate, UIState.NONE)
            ComposePlayerScreenRestartHideUiTimer(coroutineScope, hideUiJobDelegate, uiStateDelegate)

        } else {
            // Single screen behavior
            ComposePlayerScreenLambda66(selectedIndexDelegate, currentChannelIdx) // Выбираем в плейлисте
            val channel = ComposePlayerScreenLambda60(currentChannelsDelegate)[currentChannelIdx]

            ComposePlayerScreenSetChannel(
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
