package com.example.new_sonic

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray

@Composable
fun SideMenu(
    currentCategory: CategoryItem?,
    currentChannels: List<ChannelItem>,
    focusRequester: FocusRequester,
    selectedIndex: Int,
    customCategory: String,
    prefs:SharedPreferences,
    onNavigateCategoryLeft: () -> Unit,
    onNavigateCategoryRight: () -> Unit,
    onChannelSelected: (Int) -> Unit,
    onCloseMenu: () -> Unit,
    isTvDevice: Boolean,
    onBackPressed: () -> Unit,
    modifier: Modifier = Modifier
) {
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // A negative selectedIndex, meaning nothing selected, starts the cursor at the top.
    var manualFocusedIndex by remember { mutableStateOf(selectedIndex.coerceAtLeast(0)) }
    var lastFocusedViaKey by remember { mutableStateOf<Any?>(null) }
    var isReturningFromSubmenu by remember { mutableStateOf(false) }

    var menuOpenedAt by remember { mutableStateOf(0L) }

    var pressStartTime by remember { mutableStateOf(0L) }

    // Records when the menu opened, for the timing guards in the key handler. Focus is requested
    // so D-pad events reach this Box.
    LaunchedEffect(Unit) {
        menuOpenedAt = System.currentTimeMillis()
        focusRequester.requestFocus()
    }

    val favoritesKey = "channelsFavorite"

    // Favorites are read from prefs once, when this composable first enters composition. Missing
    // or malformed JSON yields an empty list.
    val favoritesList = remember {
        mutableStateOf<List<String>>(
            try {
                val json = prefs.getString(favoritesKey, "[]") ?: "[]"
                val array = JSONArray(json)

                List(array.length()) { i ->
                    array.getString(i)
                }

            } catch (e: Exception) {
                // Any parse failure starts from an empty list. The next toggle then overwrites the
                // stored value with the new list.
                emptyList()
            }
        )
    }



    fun toggleFavorite() {

        if (!isTvDevice) return
        if (currentChannels.isEmpty()) return

        val index = manualFocusedIndex
        if (index !in currentChannels.indices) return

        val channel = currentChannels[manualFocusedIndex]
        // The favorite key is "categoryId:catIndex", so category 3, index 7 becomes "3:7". It must
        // match the row key built in the list, or a stored favorite is never highlighted.
        val id = channel.categoryId.toString() + ":" + channel.catIndex.toString()
        val list = favoritesList.value

        val updated = if (list.contains(id)) {
            list - id
        } else {
            list + id
        }

        // The whole updated list is written back as a JSON array of strings, the same shape the
        // loader reads.
        val json = org.json.JSONArray(updated).toString()
        prefs.edit().putString(favoritesKey, json).apply()
        // Replacing the state value recomposes the rows, so the favorite colour changes at once.
        // The prefs write from apply() may still be pending.
        favoritesList.value = updated
    }


    // Runs again whenever a new channel list arrives, such as after a category change. The cursor
    // resets to the selected index, clamped into range: selectedIndex 12 with 5 channels gives 4.
    // An empty list sets -1, so every Up, Down and Center check fails and nothing can be picked.
    LaunchedEffect(currentChannels) {
        if (currentChannels.isNotEmpty()) {
            manualFocusedIndex = selectedIndex.coerceIn(0, currentChannels.lastIndex)
            listState.scrollToItem(manualFocusedIndex)
        } else {
            manualFocusedIndex = -1
        }
    }

    // focusRequester comes before focusable so the request targets this node. It is focusable only
    // on TV, so touch devices don't take key focus.
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusable(isTvDevice)
            .onKeyEvent { keyEvent ->
                when (keyEvent.type) {

                    KeyEventType.KeyDown -> {
                        when (keyEvent.key) {

                            // Left and Right switch category on TV only. Elsewhere false is
                            // returned and the event passes on.
                            Key.DirectionLeft -> {
                                if (isTvDevice) {
                                    onNavigateCategoryLeft()
                                    return@onKeyEvent true
                                } else false
                            }

                            Key.DirectionRight -> {
                                if (isTvDevice) {
                                    onNavigateCategoryRight()
                                    return@onKeyEvent true
                                } else false
                            }

                            Key.DirectionUp -> {
                                // Up moves the cursor and scrolls to the row above it, keeping one
                                // row of context visible. Moving from 5 to 4 puts item 3 at the
                                // top.
                                if (isTvDevice && manualFocusedIndex > 0 && currentChannels.isNotEmpty()) {
                                    manualFocusedIndex--
                                    if (manualFocusedIndex > 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex - 1).coerceAtLeast(0))
                                        }
                                    }
                                    if (manualFocusedIndex == 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(0)
                                        }
                                    }

                                    val now3 = System.currentTimeMillis()
                                    if (now3 - menuOpenedAt < 50) {
                                        // ignore this "synthetic" up
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else if (isTvDevice && manualFocusedIndex == 0 && currentChannels.isNotEmpty()) {
                                    manualFocusedIndex = currentChannels.size - 1
                                    if (manualFocusedIndex < currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex + 1))
                                        }
                                    }
                                    if (manualFocusedIndex == currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(manualFocusedIndex)
                                        }
                                    }

                                    val now3 = System.currentTimeMillis()
                                    if (now3 - menuOpenedAt < 50) {
                                        // ignore this "synthetic" up
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else false
                            }

                            Key.DirectionDown -> {
                                if (isTvDevice && manualFocusedIndex < currentChannels.lastIndex && currentChannels.isNotEmpty()) {
                                    manualFocusedIndex++


                                    if (manualFocusedIndex < currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex + 1))
                                        }
                                    }
                                    if (manualFocusedIndex == currentChannels.size - 1) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(manualFocusedIndex)
                                        }
                                    }

                                    val now3 = System.currentTimeMillis()
                                    if (now3 - menuOpenedAt < 50) {
                                        // ignore this "synthetic" down
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else if (isTvDevice && manualFocusedIndex == currentChannels.lastIndex && currentChannels.isNotEmpty()) {
                                    manualFocusedIndex = 0

                                    if (manualFocusedIndex > 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem((manualFocusedIndex - 1).coerceAtLeast(0))
                                        }
                                    }

                                    if (manualFocusedIndex == 0) {
                                        coroutineScope.launch {
                                            listState.animateScrollToItem(0)
                                        }
                                    }

                                    val now3 = System.currentTimeMillis()
                                    if (now3 - menuOpenedAt < 50) {
                                        // ignore this "synthetic" down
                                        return@onKeyEvent true
                                    }

                                    return@onKeyEvent true
                                } else false
                            }

                            // KeyDown only records the time. Selection waits for KeyUp so the hold
                            // length can be measured first.
                            Key.DirectionCenter, Key.Enter -> {
                                if (isTvDevice) {
                                    // Start long press detection
                                    pressStartTime = System.currentTimeMillis()

                                    // Consume event so nothing else happens
                                    return@onKeyEvent true
                                } else {
                                    false
                                }
                            }

                            // Menu and Back close the menu on every device type.
                            Key.Menu, Key.Back -> {
                                onBackPressed()
                                true
                            }

                            else -> false
                        }
                    }

                    KeyEventType.KeyUp -> {
                        when (keyEvent.key) {
                            Key.DirectionCenter, Key.Enter -> {
                                if (isTvDevice) {
                                    val now = System.currentTimeMillis()
                                    val guard = 300L

                                    // A Center/Enter release within 300 ms of opening is consumed
                                    // without selecting. This swallows the release of the press
                                    // that opened the menu, so it doesn't instantly play a
                                    // channel.
                                    if (now - menuOpenedAt < guard) {
                                        // ignore immediate synthetic DPAD_CENTER/ENTER
                                        return@onKeyEvent true
                                    }

                                    // Compute press duration
                                    if (pressStartTime != 0L) {
                                        val pressDuration = now - pressStartTime
                                        pressStartTime = 0L

                                        // Long press adds or removes the favorite instead of playing
                                        if (pressDuration >= 600L) {
                                            toggleFavorite()
                                            return@onKeyEvent true
                                        }
                                    }

                                    // Only a valid cursor selects. With -1 from an empty list, the
                                    // event is left unconsumed.
                                    if (manualFocusedIndex in currentChannels.indices) {
                                        onChannelSelected(manualFocusedIndex)
                                        return@onKeyEvent true
                                    }
                                    false
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    }

                    else -> false
                }
            }
        ,
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Category Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF071934))
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // On TV the arrows are plain icons because D-pad Left/Right drives category
                // changes. Touch devices get tappable buttons.
                if (isTvDevice) {
                    Icon(painter = painterResource(id = R.drawable.previous_icon), contentDescription = "Prev", tint = Color.White)
                } else {
                    IconButton(onClick = onNavigateCategoryLeft) {
                        Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = "Prev", tint = Color.White)
                    }
                }

                // customCategory is shown when no category object is set.
                Text(
                    text = currentCategory?.name ?: customCategory,
                    color = Color.White,
                    fontSize = if (isTvDevice) 22.sp else 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                        .basicMarquee(),

                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )

                if (isTvDevice) {
                    Icon(painter = painterResource(id = R.drawable.next_icon), contentDescription = "Next", tint = Color.White)
                } else {
                    IconButton(onClick = onNavigateCategoryRight) {
                        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = "Next", tint = Color.White)
                    }
                }
            }

            // Channels List
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF071934),
                                Color(0xFF071934),
                                Color(0xCC071934),
                                Color(0x99071934),
                                Color(0x66071934)
                            )
                        )
                    )
            ) {
                itemsIndexed(currentChannels) { index, channel ->
                    val isSelected = if (isTvDevice) manualFocusedIndex == index else selectedIndex == index
                    val interactionSource = remember { MutableInteractionSource() }
                    val isFocused = interactionSource.collectIsFocusedAsState().value

                    // Same "categoryId:catIndex" format that toggleFavorite stores. Keep both in
                    // step.
                    val channelKey = channel.categoryId.toString() + ":" + channel.catIndex.toString()
                    val isFavorite = favoritesList.value.contains(channelKey)


                    // The first matching branch wins, so a favorite stays magenta even when
                    // selected. Selection then shows only through the white border.
                    val bgColor = when {
                        // Favorite channels
                        isFavorite -> Color.Magenta

                        // Selected and focused
                        isSelected && isFocused -> Color(0xFF00796C)

                        // Selected only
                        isSelected -> Color(0xFF00796C)

                        // Focused only
                        isFocused && !isTvDevice -> Color(0x6600796C)

                        // Normal selected in mobile mode
                        isSelected -> Color(0x6600796C)

                        // Default background
                        else -> Color(0xFF2E2E3D)
                    }

                    // -------------------------------
                    // UI Box
                    // -------------------------------
                    var boxModifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .padding(4.dp)
                        .background(
                            color = bgColor,
                            shape = RoundedCornerShape(4.dp)
                        )
                        .clickable(
                            indication = null,
                            interactionSource = interactionSource
                        ) {
                            // On TV a click does nothing. Selection comes from the Center/Enter
                            // KeyUp handler, so one press can't fire twice.
                            if (!isTvDevice) {
                                onChannelSelected(index)
                            }
                        }

                    // Keep white border if selected
                    if (isSelected) {
                        boxModifier = boxModifier.border(
                            width = 1.dp,
                            color = Color.White,
                            shape = RoundedCornerShape(4.dp)
                        )
                    }

                    Box(
                        modifier = boxModifier,
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = channel.name,
                            color = Color.White,
                            fontSize = if (isTvDevice) 20.sp else 16.sp,
                            modifier = Modifier.padding(horizontal = 8.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
