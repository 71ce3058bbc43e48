package com.example.new_sonic

import android.content.Context

/** Which engine plays live channels. */
enum class PlayerType { EXO_PLAYER, VLC_PLAYER }

/** How a category's items are laid out: a grid, or a carousel. */
enum class DisplayMode { GRID, CAROUSEL }

/** The player chosen for live channels (Settings, and the player's own switch). */
object PlayerPreferences {
    private const val FILE = "PlayerPreferences"
    private const val KEY_CHANNELS = "player_type_channels"

    fun getPlayerTypeForChannels(context: Context): PlayerType =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_CHANNELS, null)
            ?.let { name -> PlayerType.values().firstOrNull { it.name == name } } ?: PlayerType.EXO_PLAYER

    fun setPlayerTypeForChannels(context: Context, type: PlayerType) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_CHANNELS, type.name).apply()
    }
}

/** The categories view chosen in Settings or in a category's menu. */
object DisplayModePreferences {
    private const val FILE = "DisplayModePreferences"
    private const val KEY_MODE = "display_mode"

    fun getDisplayMode(context: Context): DisplayMode =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_MODE, null)
            ?.let { name -> DisplayMode.values().firstOrNull { it.name == name } } ?: DisplayMode.GRID

    fun setDisplayMode(context: Context, mode: DisplayMode) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode.name).apply()
    }
}

/** Whether the live player splits the screen, and into how many tiles. */
object MultiScreenPreferences {
    private const val FILE = "MultiScreenPreferences"
    private const val KEY_MODE = "multi_screen_mode"
    private const val KEY_COUNT = "multi_screen_count"

    fun getMultiScreenMode(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY_MODE, false)

    fun getMultiScreenCount(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_COUNT, 2)

    fun setMultiScreen(context: Context, enabled: Boolean, count: Int) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_MODE, enabled).putInt(KEY_COUNT, count).apply()
    }
}
