/*
 * When the effect ends, saves the player's current position under progressKey and then releases
 * the player. The position must be read before release.
 */
package com.example.new_sonic

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.android.exoplayer2.ExoPlayer

class ProgressSaveDisposable(
    private val sharedPrefs: SharedPreferences,
    private val progressKey: String,
    private val exoPlayer: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // With no player, 0 is stored. The Long position is cut down with toInt, and apply writes
        // without blocking.
        sharedPrefs.edit().putInt(progressKey, exoPlayer.value?.currentPosition?.toInt() ?: 0).apply()
        exoPlayer.value?.release()
    }
}
