package com.example.new_sonic

import android.util.Log
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.exoplayer2.ExoPlayer
import java.util.Date
import org.videolan.libvlc.MediaPlayer

fun calculateEpgProgress(startDate: Date?, endDate: Date?): Float {
    if (startDate == null || endDate == null) return 0f
    val now = Date().time
    val total = (endDate.time - startDate.time)
    val played = (now - startDate.time)
    // If end is not after start, this returns 0 and never divides by zero. For example, with start
    // 10:00, end 11:00 and now 10:15, the result is 900000/3600000 = 0.25. Times before the start
    // or after the end are clamped to 0 or 1.
    return if (total <= 0) 0f else (played.toFloat() / total).coerceIn(0f, 1f)
}

fun isCurrentProgram(startDate: Date?, endDate: Date?): Boolean {
    if (startDate == null || endDate == null) return false
    val now = Date()
    // Both bounds are strict, so the exact start or end instant counts as not current.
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
    val lifecycleOwner = LocalLifecycleOwner.current

    // The effect is keyed on isPlaying and isPipMode because the observer captures their values
    // when it is created. A change re-registers it so that it never acts on stale flags.
    DisposableEffect(lifecycleOwner, playerType, isPlaying, isPipMode) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Entering picture-in-picture also pauses the activity, yet the video stays
                    // visible there.
                    if (!isPipMode) {
                        when (playerType) {
                            PlayerType.EXO_PLAYER -> {
                                exoPlayer?.pause()
                                Log.d("LifecycleAwarePlayer", "Paused ExoPlayer")
                            }
                            PlayerType.VLC_PLAYER -> {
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
                    // A player that was paused when the lifecycle paused stays paused on resume.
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
        lifecycleOwner.lifecycle.addObserver(observer)
        // This runs on every key change as well as on leaving composition, so only one observer is
        // ever attached.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

// A VLC player is usable while it is not released and still has its video output.
fun MediaPlayer.isValid(): Boolean {
    return !isReleased && getVLCVout() != null
}

@Composable
fun MultiScreenButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(
            painter = painterResource(id = R.drawable.ic_multiscreen),
            contentDescription = "Multi Screen (Not Available in Compose)",
            tint = Color.LightGray
        )
    }
}
