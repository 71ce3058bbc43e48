package com.example.new_sonic

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/** How many columns an items grid shows. */
enum class GridSize { SMALL, MEDIUM, LARGE }

/**
 * A movie or a series as the cards and details show it. Movies are shown by `displayName` and
 * `movieImage`, series by `title` and `cover`.
 */
data class MediaItem(
    val id: String,
    val name: String,
    val displayName: String? = null,
    val title: String? = null,
    val rating: Double? = null,
    val cover: String? = null,
    val movieImage: String? = null,
    val similarItems: List<MediaItem> = emptyList()
) {
    fun toJson(): String = Gson().toJson(this)
}

/** Reads a movie or series map from org.json (Int ids) or Gson (Double ids) alike. */
fun mapToMediaItem(map: Map<*, *>): MediaItem {
    val name = map["name"]?.toString() ?: map["title"]?.toString() ?: ""
    val similar = when (val value = map["similar"] ?: map["similarItems"]) {
        is JSONArray -> List(value.length()) { value.get(it) }
        is List<*> -> value
        else -> emptyList<Any?>()
    }
    return MediaItem(
        id = idText(map["id"]),
        name = name,
        displayName = map["displayName"]?.toString() ?: name,
        title = map["title"]?.toString() ?: name,
        rating = when (val rating = map["rating"]) {
            is Number -> rating.toDouble()
            is String -> rating.toDoubleOrNull()
            else -> null
        },
        cover = map["cover"]?.toString(),
        movieImage = map["movieImage"]?.toString() ?: map["cover"]?.toString(),
        similarItems = similar.mapNotNull { entry ->
            when (entry) {
                is Map<*, *> -> mapToMediaItem(entry)
                is JSONObject -> mapToMediaItem(entry.toMap())
                else -> null
            }
        }
    )
}

@JvmName("mapToMediaItemExtension")
fun Map<String, Any>.mapToMediaItem(): MediaItem = mapToMediaItem(this)

/** An id as route text: 12, 12.0 and "12" all give "12". */
fun idText(value: Any?): String = when (value) {
    is Number -> value.toLong().toString()
    null -> ""
    else -> value.toString().toDoubleOrNull()?.toLong()?.toString() ?: value.toString()
}

/**
 * The account's bouquet ids that are switched on (AppPrefs `bouquet_ids`, less those set to false
 * in `id_bool_map`), for movies, series and channels, in that order.
 */
@Composable
fun rememberCategoryIds(): Triple<List<Int>, List<Int>, List<Int>> {
    val context = LocalContext.current
    return remember { enabledBouquetIds(context).let { Triple(it, it, it) } }
}

fun enabledBouquetIds(context: Context): List<Int> {
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val enabled = JSONObject(prefs.getString("id_bool_map", null) ?: "{}")
    return prefs.getStringSet("bouquet_ids", emptySet()).orEmpty()
        .mapNotNull { it.toIntOrNull() }
        .filter { enabled.optBoolean(it.toString(), true) }
        .sorted()
}
