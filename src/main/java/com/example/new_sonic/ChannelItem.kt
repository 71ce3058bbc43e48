/*
 * Holds the plain data the live player passes around and builds it from loose maps. ChannelItem
 * and CategoryItem come from maps through toChannelItem and toCategoryItem. StreamInfo stores
 * display-ready strings made by its companion formatters. ScreenPlayerState bundles one channel
 * with the player objects in use. navigateToChannelPlayer writes the lists to preferences before
 * it navigates, so they are stored before the route can read them.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.navigation.NavController
import com.google.android.exoplayer2.ExoPlayer
import com.google.gson.Gson
import java.util.Date
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

// Models of the live player: channels, categories, EPG entries, stream details and tile state.

data class ChannelItem(
    val id: Int,
    val displayName: String,
    val icon: String?,
    val sourceUrl: String
)

/**
 * items defaults to empty, and toCategoryItem leaves it that way.
 */
data class CategoryItem(
    val id: Int,
    val name: String,
    val type: Int = 0,
    val items: List<ChannelItem> = emptyList()
)

data class EpgItem(
    val title: String?,
    val description: String?,
    val start: String,
    val end: String,
    val startDate: Date?,
    val endDate: Date?
)

/**
 * Every field is already formatted text, so numbers are converted only once, by the companion
 * helpers.
 */
data class StreamInfo(
    val videoCodec: String?,
    val videoResolution: String?,
    val videoBitrate: String,
    val frameRate: String,
    val audioCodec: String?,
    val audioChannels: String,
    val audioSampleRate: String,
    val bufferLength: String
) {
    companion object {
        // Codec strings as the players report them, shown as short names.
        val codecMap: Map<String, String> = mapOf(
            "avc1.4D401E" to "H.264",
            "mp4a.40.2" to "AAC"
        )

        /**
         * Integer division truncates: 2500000 gives "2500 kbps" and 999 gives "0 kbps". Zero or
         * less gives "Unknown".
         */
        fun formatBitrate(bitrate: Int): String = if (bitrate > 0) "${bitrate / 1000} kbps" else "Unknown"

        /**
         * Rounds to a whole number, so 29.97 shows as "30 fps".
         */
        fun formatFrameRate(frameRate: Float): String = if (frameRate > 0) "%.0f fps".format(frameRate) else "Unknown"

        /**
         * 6 channels give "6 ch". Zero or negative counts give "Unknown".
         */
        fun formatChannels(channels: Int): String = when {
            channels == 1 -> "Mono"
            channels == 2 -> "Stereo"
            channels > 2 -> "$channels ch"
            else -> "Unknown"
        }

        /**
         * Divides by 1000.0, so 44100 shows as "44.1 kHz" and 48000 as "48.0 kHz".
         */
        fun formatSampleRate(sampleRate: Int): String = if (sampleRate > 0) "${sampleRate / 1000.0} kHz" else "Unknown"
    }
}

/**
 * Every field has a default, so ScreenPlayerState() is the empty state with no channel, no player
 * and no error.
 */
data class ScreenPlayerState(
    val channel: ChannelItem? = null,
    val exoPlayer: ExoPlayer? = null,
    val vlcPlayer: MediaPlayer? = null,
    val libVLC: LibVLC? = null,
    val vlcVideoLayout: VLCVideoLayout? = null,
    val streamInfo: StreamInfo? = null,
    val isLoading: Boolean = false,
    val error: String? = null
)

enum class UIState { NONE, SIDE_MENU, BOTTOM_OVERLAY, FULL_EPG }

enum class MultiScreenMode { SINGLE }

// The maps come from Gson (numbers as Double) or org.json (Int), so ids are read as any Number.
fun toChannelItem(map: HashMap<String, Any>): ChannelItem = ChannelItem(
    id = (map["id"] as? Number)?.toInt() ?: -1,
    displayName = (map["displayName"] ?: map["name"])?.toString() ?: "Unknown",
    icon = map["icon"] as? String,
    sourceUrl = map["source_url"] as? String ?: ""
)

/**
 * A missing or non-numeric type falls back to 0, the same as the constructor default.
 */
fun toCategoryItem(map: HashMap<String, Any>): CategoryItem = CategoryItem(
    id = (map["id"] as? Number)?.toInt() ?: -1,
    name = map["name"]?.toString() ?: "",
    type = (map["type"] as? Number)?.toInt() ?: 0
)

/**
 * Opens the live player on [item]. The channel list and the categories go through
 * `channel_player_prefs`, where ChannelPlayerRoute reads them when the route carries none.
 */
fun navigateToChannelPlayer(
    navController: NavController,
    item: Map<String, Any>,
    categoryName: String,
    items: List<Map<String, Any>>,
    categoryId: Int,
    allCategories: List<Map<String, Any>>,
    context: Context
) {
    val gson = Gson()
    // apply updates the in-memory preferences at once and writes to disk later, so a read in the
    // same process right after sees the new lists.
    context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE).edit()
        .putString("channel_items", gson.toJson(items))
        .putString("channel_all_categories", gson.toJson(allCategories))
        .apply()
    // Uri.encode escapes the JSON and the category name, so characters such as &, ? or / inside
    // them cannot break the route's query. categoryId goes in raw as a number.
    navController.navigate(
        "playChannel?item=${Uri.encode(gson.toJson(item))}&category=${Uri.encode(categoryName)}&categoryId=$categoryId"
    )
}
