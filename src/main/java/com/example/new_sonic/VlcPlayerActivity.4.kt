package com.example.new_sonic

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

private suspend fun loadEpg(
    context: Context,
    epgFullList: androidx.compose.runtime.MutableState<List<EpgItem>>,
    epgShortList: androidx.compose.runtime.MutableState<List<EpgItem>?>,
    channelId: Int
) {
    // An empty guide clears the short list to null rather than to an empty list.
    val fullEpg = ApiServicePlayer.getChannelEpg(channelId, context)
    epgFullList.setValue(fullEpg)
    // The short list is cleared when the guide has no entries
    epgShortList.setValue(if (fullEpg.isNotEmpty()) fullEpg.take(2) else null)
}

private fun setChannel(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    currentChannel: androidx.compose.runtime.MutableState<ChannelItem?>,
    videoUrl: androidx.compose.runtime.MutableState<String?>,
    context: Context,
    epgFullList: androidx.compose.runtime.MutableState<List<EpgItem>>,
    epgShortList: androidx.compose.runtime.MutableState<List<EpgItem>?>,
    ch: ChannelItem
) {
    Log.d("ComposePlayer", "Switching to channel: ${ch.displayName}, URL: ${ch.sourceUrl}")
    currentChannel.setValue(ch)
    videoUrl.setValue(ch.sourceUrl) // Update videoUrl directly
    // The guide loads in the background, so the channel and URL change at once without waiting for
    // it.
    coroutineScope.launch {
        loadEpg(context, epgFullList, epgShortList, ch.id)
    }
}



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
    // No wrap-around here: at the last channel the index stays put and nothing switches. The same
    // holds for an empty list.
    if (currentChannels.value?.isNotEmpty() == true && selectedIndex.value < (currentChannels.value?.size ?: 0) - 1) {
        selectedIndex.value += 1
        setChannel(coroutineScope, currentChannel, videoUrl, context, epgFullList, epgShortList, currentChannels.value!![selectedIndex.value])
    }
    // The hide timer restarts even when no channel change happened, so any key press keeps the UI
    // visible.
    restartHideUiTimer(coroutineScope,hideUiJob,uiState)

}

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
    if (currentChannels.value?.isNotEmpty() == true && selectedIndex.value > 0) {
        selectedIndex.value -= 1
        setChannel(coroutineScope, currentChannel, videoUrl, context, epgFullList, epgShortList, currentChannels.value!![selectedIndex.value])
    }
    restartHideUiTimer(coroutineScope,hideUiJob,uiState)
}

private fun navigateCategory(
    allItems: List<CategoryItem>,
    coroutineScope: CoroutineScope,
    currentCategoryIndex: MutableState<Int>,
    channelsIds: List<Int>?,
    context: android.content.Context,
    currentChannels: MutableState<List<ChannelItem>>,
    selectedIndex: MutableState<Int>,
    forward: Boolean = true
): Unit {
    try {
        Log.d("CategoryNav", "Starting navigation (forward: $forward)")

        if (allItems.isEmpty()) {
            Log.w("CategoryNav", "Aborting navigation - allItems is empty")
            return
        }

        Log.d("CategoryNav", "Current state - index: ${currentCategoryIndex.value}, total categories: ${allItems.size}")

        // Wraps in both directions; the backward step adds the size first so the remainder never
        // goes negative. With 5 categories, index 0 goes back to 4 and index 4 goes forward to 0.
        val newIndex = if (forward) {
            (currentCategoryIndex.value + 1) % allItems.size
        } else {
            (currentCategoryIndex.value - 1 + allItems.size) % allItems.size
        }

        Log.d("CategoryNav", "New calculated index: $newIndex")
        currentCategoryIndex.value = newIndex

        val newCat = allItems[newIndex]
        Log.d("CategoryNav", "New category selected - ID: ${newCat.id}, Name: ${newCat.name}, Item count: ${newCat.items.size}")

        coroutineScope.launch {
            try {
                Log.d("CategoryNav", "Coroutine started for category ${newCat.id}")

                // The API is called only when the category carries no items of its own. A failed
                // call gives an empty list, which still replaces the current channels.
                val items = if (newCat.items.isEmpty()) {
                    Log.d("CategoryNav", "Fetching items for category ${newCat.id} from API")

                    Log.d("CategoryNav", "Fetching items for ids  ${channelsIds} from API")
                    try {


                        ApiServicePlayer.getItemsByCategory(
                            type = "channels",
                            categoryId = newCat.id,
                            channelsIds = channelsIds,
                            context = context
                        ).also {
                            Log.d("CategoryNav", "API returned ${it.size} items")
                        }
                    } catch (e: Exception) {
                        Log.e("CategoryNav", "API call failed", e)
                        emptyList<ChannelItem>()
                    }
                } else {
                    Log.d("CategoryNav", "Using existing ${newCat.items.size} items from category")
                    newCat.items
                }

                Log.d("CategoryNav", "Final item list size: ${items.size}")
                currentChannels.value = items
                // -1 means no channel is selected yet, so the next playNextChannel picks index 0,
                // and playPreviousChannel does nothing until a channel has been chosen.
                selectedIndex.value = -1

                Log.d("CategoryNav", "Navigation completed successfully")
            } catch (e: Exception) {
                Log.e("CategoryNav", "Error in coroutine", e)
            }
        }
    } catch (e: Exception) {
        Log.e("CategoryNav", "Unexpected error in navigateCategory", e)
    }
}

private fun toggleAspectRatio(
    aspectRatioOptions: List<Pair<String, String>>,
    context: android.content.Context,

    currentAspectRatioIndex: MutableState<Int>,
    playerType: MutableState<PlayerType>,
    playerView: MutableState<PlayerView?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    coroutineScope: CoroutineScope,
    hideUiJob: MutableState<Job?>,
    uiState: MutableState<UIState>
) {
    // Cycles through the options in order; the list must not be empty or the modulo divides by
    // zero.
    currentAspectRatioIndex.value = (currentAspectRatioIndex.value + 1) % aspectRatioOptions.size
    val (name, ratio) = aspectRatioOptions[currentAspectRatioIndex.value]

    when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            playerView.value?.apply {
                // Any ratio string other than these three falls back to fit; "1:1" is shown by
                // zooming rather than by a square frame.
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

    Toast.makeText(context, "Aspect Ratio: $name", Toast.LENGTH_SHORT).show()
    restartHideUiTimer(coroutineScope,hideUiJob,uiState)
}
private fun enterPiPMode(
    context: Context,
    isPipMode: MutableState<Boolean>,
    playerType: MutableState<PlayerType>,
    exoPlayer: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>
) {
    isPipMode.value = true

    // PictureInPictureParams and this form of enterPictureInPictureMode need API 26 or later.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val activity = context as? android.app.Activity ?: return

        // Ensure the player continues playing in PiP
        when (playerType.value) {
            PlayerType.EXO_PLAYER -> exoPlayer.value?.play()
            PlayerType.VLC_PLAYER -> mediaPlayer.value?.play()
        }

        // Build PiP parameters
        val pipParams = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(android.util.Rational(16, 9))
            .build()

        // The window is requested at 16:9 whatever the stream's own shape is.
        activity.enterPictureInPictureMode(pipParams)
    }
}
private fun createPlayerLayout(
    playerType: MutableState<PlayerType>,
    exoPlayer: MutableState<ExoPlayer?>,
    playerView: MutableState<PlayerView?>,
    vlcVideoLayout: MutableState<VLCVideoLayout?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    ctx: android.content.Context
): android.widget.FrameLayout {
    return when (playerType.value) {
        PlayerType.EXO_PLAYER -> {
            PlayerView(ctx).apply {
                // The built-in controls are off because this screen draws its own UI.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                player = exoPlayer.value
                // Kept in state so toggleAspectRatio can change resizeMode later.
                playerView.value = this
            }
        }
        PlayerType.VLC_PLAYER -> {
            VLCVideoLayout(ctx).apply {
                vlcVideoLayout.value = this
                mediaPlayer.value?.let { mp ->
                    if (!mp.vlcVout.areViewsAttached()) {
                        mp.attachViews(this, null, false, false)
                        val displayMetrics = ctx.resources.displayMetrics
                        // Uses the screen's pixel size, for example 1920x1080 gives "1920:1080".
                        val aspectRatio = "${displayMetrics.widthPixels}:${displayMetrics.heightPixels}"
                        mp.setScale(0f) // Scale to fit
                        mp.aspectRatio = aspectRatio

                    }
                }
            }
        }
    }
}
