package com.example.new_sonic

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.exoplayer2.ExoPlayer

/**
 * A DisposableEffectResult that releases the ExoPlayer and removes the listener
 * when the Composable is disposed.
 */
internal class SplashVideoPlayerDisposableEffect(
    private val player: ExoPlayer,
    private val listener: SplashVideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first so it gets no callbacks during release; the player cannot
        // be used afterwards.
        player.removeListener(listener)
        player.release()
    }
}
