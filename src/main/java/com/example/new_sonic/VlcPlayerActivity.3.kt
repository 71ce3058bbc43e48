package com.example.new_sonic

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import org.videolan.libvlc.util.VLCVideoLayout

@Composable
private fun VideoPlayerComposable(
    screenPlayers: SnapshotStateList<ScreenPlayerState>,
    currentAspectRatio: String,
    playerType: MutableState<PlayerType>,
    index: Int
) {
    // getOrNull makes an index past the end of the list show the placeholder instead of throwing.
    val screenState = screenPlayers.getOrNull(index)
    if (screenState == null || screenState.channel == null) {
        Text("No channel selected", color = Color.White)
        return
    }
    
    // The spinner is drawn in addition to the video view, not in place of it.
    if (screenState.isLoading) {
        CircularProgressIndicator(color = Color.White)
    }
    
    // Use key to force recreation when player type changes
    key(playerType.value) {
        // The factory runs once per key; update runs again on recomposition, so values that can
        // change, such as the player or the aspect ratio, are applied there.
        AndroidView(
            factory = { ctx ->
                when (playerType.value) {
                    PlayerType.EXO_PLAYER -> {
                        PlayerView(ctx).apply {
                            useController = false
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
                        if (view is PlayerView) {
                            view.player = screenState.exoPlayer
                            // Unknown values fall back to FIT; "1:1" maps to ZOOM, not to a square
                            // ratio.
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
                                    // The factory may have attached the views already, or
                                    // vlcPlayer may have been null at that point; attach only when
                                    // none are attached, so repeated updates do not attach again.
                                    p.attachViews(view, null, false, false)
                                }
                                // Set aspect ratio based on currentAspectRatio
                                when (currentAspectRatio) {
                                    "fit" -> {
                                        p.setScale(0f)
                                        p.setAspectRatio(null)
                                    }
                                    "fill" -> {
                                        p.setScale(0f)
                                        p.setAspectRatio("")
                                    }
                                    else -> {
                                        p.setScale(0f)
                                        // Any other value, for example "1:1", is passed to VLC
                                        // unchanged.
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
 * An out-of-range index does nothing.
 */
private fun releasePlayerAtIndex(screenPlayers: SnapshotStateList<ScreenPlayerState>, index: Int) {
    val screenState = screenPlayers.getOrNull(index) ?: return
    // Release ExoPlayer
    screenState.exoPlayer?.let { 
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
