/*
 * When the disposable effect ends, releases the ExoPlayer, then the VLC media player, then the
 * LibVLC instance, skipping any that are null. The holders keep their released objects rather than
 * being set to null.
 */
package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class PlayerReleaseDisposable(
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val libVlc: MutableState<LibVLC?>
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.value?.release()
        mediaPlayer.value?.release()
        libVlc.value?.release()
    }
}
