package com.example.new_sonic

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import org.json.JSONArray

// -- Side menu state accessors --
internal fun sideMenuManualFocusIndex(manualFocusIndex: MutableState<Int>) = manualFocusIndex.value

internal fun setSideMenuManualFocusIndex(
    manualFocusIndex: MutableState<Int>,
    value: Int,
) {
    manualFocusIndex.value = value
}

// -- Interaction State --
private fun sideMenuLongPressJob(longPressJob: MutableState<Job?>): Job? = longPressJob.value

private fun setSideMenuLongPressJob(
    longPressJob: MutableState<Job?>,
    value: Job?,
) {
    longPressJob.value = value
}

private fun sideMenuIsLongPressPerformed(isLongPressPerformed: MutableState<Boolean>): Boolean = isLongPressPerformed.value

private fun setSideMenuIsLongPressPerformed(
    isLongPressPerformed: MutableState<Boolean>,
    value: Boolean,
) {
    isLongPressPerformed.value = value
}

internal fun sideMenuMenuOpenedAt(menuOpenedAt: MutableState<Long>): Long = menuOpenedAt.value

private fun setSideMenuMenuOpenedAt(
    menuOpenedAt: MutableState<Long>,
    value: Long,
) {
    menuOpenedAt.value = value
}

internal fun sideMenuPressStartTime(pressStartTime: MutableState<Long>): Long = pressStartTime.value

internal fun setSideMenuPressStartTime(
    pressStartTime: MutableState<Long>,
    value: Long,
) {
    pressStartTime.value = value
}

// -- Data Wrappers --
internal fun sideMenuFavList(favList: MutableState<List<String>>): List<String> = favList.value

// -- Favorites Logic --
// Adds or removes the id, stores the list as a JSON array and updates the state.
internal fun sideMenuToggleFavorite(
    prefs: SharedPreferences,
    favoritesKey: String,
    favList: MutableState<List<String>>,
    channelName: String,
) {
    // Copy the list so the state's current list is never mutated in place; assigning the new list
    // below is what the state observes.
    val currentList = sideMenuFavList(favList).toMutableList()
    if (currentList.contains(channelName)) {
        // The toggle adds a name only when absent, so a list built here holds each name once and
        // one removal clears it.
        currentList.remove(channelName)
    } else {
        currentList.add(channelName)
    }
    val jsonArray = JSONArray(currentList)
    // apply() writes in the background, and the state is updated right after without waiting for
    // that write.
    prefs.edit().putString(favoritesKey, jsonArray.toString()).apply()
    setSideMenuFavList(favList, currentList)
}

private fun setSideMenuFavList(
    favList: MutableState<List<String>>,
    `value`: List<String>,
) {
    favList.value = value
}

// -- UI Components --
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelRow(
    channel: ChannelItem,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    isSelected: Boolean,
    isFocused: Boolean,
    isTvDevice: Boolean,
    onChannelClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(if (isTvDevice) 60.dp else 40.dp)
                .background(
                    when {
                        // TV focus takes precedence over selection, so a focused row that is also
                        // selected shows the focus colour.
                        isTvDevice && isFocused -> Color.White.copy(alpha = 0.7f)
                        isSelected -> Color(0xFF3A506B)
                        else -> Color.Transparent
                    },
                ).then(
                    // Touch devices: long press toggles the favourite, tap selects the channel.
                    Modifier.pointerInput(isTvDevice) {
                        if (!isTvDevice) {
                            detectTapGestures(
                                onLongPress = {
                                    onToggleFavorite()
                                },
                                onTap = {
                                    Log.d("ChannelRow", "Tapped on: ${channel.displayName}")
                                    onChannelClick()
                                },
                            )
                        }
                    },
                ).padding(horizontal = 8.dp, vertical = if (isTvDevice) 10.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (!isTvDevice) {
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    painter = painterResource(if (isFavorite) R.drawable.favorite_on else R.drawable.favorite_off),
                    contentDescription = "Favorite",
                    tint = Color.White,
                )
            }
        } else {
            // Display-only on TV, with no click handler. isTvDevice is always true in this branch,
            // so the size is always 48.dp.
            Icon(
                painter = painterResource(if (isFavorite) R.drawable.favorite_on else R.drawable.favorite_off),
                contentDescription = "Favorite",
                modifier = Modifier.size(if (isTvDevice) 48.dp else 24.dp),
                tint = Color.White,
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = channel.displayName,
            color =
                if (isTvDevice && isFocused) {
                    // Black text keeps the name readable on the light focused background.
                    Color.Black
                } else if (isSelected) {
                    Color.Yellow
                } else {
                    Color.White
                },
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (isTvDevice) 18.sp else 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).then(if (isFocused) Modifier.basicMarquee() else Modifier),
        )
    }
}
