/*
 * Runs when the owning Compose effect leaves composition. It first saves the selected episode's
 * playback position under its season and episode indices, then releases both players and cancels
 * the UI-hiding job. The season index comes from matching seasonName in seasons, and the episode
 * index from matching title in the selected season, so a duplicate name resolves to the first
 * match. The position is read from the ExoPlayer, so saving must stay ahead of the release calls.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

import com.google.android.exoplayer2.ExoPlayer

import kotlinx.coroutines.Job

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

class PlaybackDisposable(
    private val scope: DisposableEffectScope,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val selectedSeason: MutableState<SeasonItem?>,
    private val seriesId: Int,
    private val context: Context,
    private val seasons: MutableState<List<SeasonItem>>,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val hideUiJob: MutableState<Job?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val libVLC: MutableState<LibVLC?>,
) : DisposableEffectResult {

    /**
     * A null selection or a failed index lookup skips only the save; the release steps at the end
     * still run.
     */
    override fun dispose() {

        selectedEpisode.value?.let { episode ->
            selectedSeason.value?.let { season ->
                val seasonIndex = seasons.value.indexOfFirst { it.seasonName == season.seasonName }
                val episodeIndex = season.episodes.indexOfFirst { it.title == episode.title }

                // indexOfFirst returns -1 when nothing matches, for example a season whose name
                // changed after it was selected, so both indices must be found before saving.
                if (seasonIndex != -1 && episodeIndex != -1) {
                    // Falls back to 0 when no ExoPlayer is held, and the Long millisecond position
                    // is narrowed to Int.
                    val currentPosition = exoPlayer.value?.currentPosition?.toInt() ?: 0

                    // Log details before saving progress
                    Log.d("PROGRESS_SAVE", "==== Saving Progress ====")
                    Log.d("PROGRESS_SAVE", "Series ID: $seriesId")
                    Log.d("PROGRESS_SAVE", "Current Season Index: $seasonIndex")
                    Log.d("PROGRESS_SAVE", "Current Episode Index: $episodeIndex")
                    Log.d("PROGRESS_SAVE", "Current Episode Title: ${episode.title}")
                    Log.d("PROGRESS_SAVE", "Current Season Name: ${season.seasonName}")
                    Log.d("PROGRESS_SAVE", "Playback Position: $currentPosition ms")
                    Log.d("PROGRESS_SAVE", "=========================")

                    saveProgressByIndices(
                        context = context,
                        seriesId = seriesId,
                        seasonIndex = seasonIndex,
                        episodeIndex = episodeIndex,
                        position = currentPosition
                    )
                } else {
                    Log.e("PROGRESS_SAVE", "Failed to find indices - season: $seasonIndex, episode: $episodeIndex")
                }
            } ?: run {
                Log.e("PROGRESS_SAVE", "Selected season or episode is null")
            }
        } ?: run {
            Log.e("PROGRESS_SAVE", "Selected season or episode is null")
        }
        // This runs after the save, so the position above came from a player that had not yet been
        // released; each call is skipped when its holder is null.
        exoPlayer.value?.release()
        hideUiJob.value?.cancel()
        mediaPlayer.value?.release()
        libVLC.value?.release()
    }
}
