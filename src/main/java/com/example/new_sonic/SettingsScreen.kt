/*
 * Builds a two-pane settings screen. The left list holds the back card and one item per setting.
 * Those items share the `focusedOption` string, which picks the pane shown on the right. Each pane
 * writes its choice straight away, either to the "AppPrefs" shared preferences or through the
 * preference helpers. The URL list is filled by `loadServerUrls` into state holders created once
 * in `SettingsScreen`. Turning mature content on or off must first pass `AdultContentPinDialog`.
 */
package com.example.new_sonic

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import org.json.JSONObject

/**
 * Settings: the menu on the left, and on the right the pane of the focused item, which writes
 * what the rest of the app reads. Back leaves for home.
 */
@Composable
fun SettingsScreen(navController: NavController, onBackToHome: () -> Unit = {}) {
    val context = LocalContext.current
    val isTV = isTvDevice(context)
    val coroutineScope = rememberCoroutineScope()
    val apiService = remember { ApiService(context) }
    // The right pane's `when` matches this string exactly, so the starting value opens the player
    // pane, and a value no branch matches leaves the pane empty.
    val focusedOption = remember { mutableStateOf("Player Type") }
    // `loadServerUrls` fills these three holders, and the URL pane reads them; a null selected id
    // means no URL choice has been stored yet.
    val isLoadingUrls = remember { mutableStateOf(false) }
    val serverUrls = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val selectedUrlId = remember { mutableStateOf<Int?>(null) }

    // System back calls `onBackToHome`, while the back card pops the navigation stack instead.
    BackHandler { onBackToHome() }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
            .padding(24.dp)
    ) {
        // With weights 1 and 2, the menu takes a third of the row's width and the pane takes the
        // other two thirds.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { SettingsBackCard(navController = navController, isTV = isTV) }
            item { SettingsPlayerTypeItem(isTV, focusedOption) }
            // The URL item gets the coroutine scope, the `ApiService` and the same three URL state
            // holders that the URL pane below reads.
            item { SettingsUrlsItem(coroutineScope, apiService, context, isTV, focusedOption, isLoadingUrls, serverUrls, selectedUrlId) }
            item { SettingsBouquetItem(isTV, focusedOption) }
            item { SettingsMatureItem(isTV, focusedOption) }
            item { SettingsDisplayModeItem(isTV, focusedOption) }
            item { SettingsReorderItem(isTV, focusedOption) }
            item { SettingsMultiScreenItem(isTV, focusedOption) }
        }
        Column(
            modifier = Modifier
                .weight(2f)
                .padding(start = 24.dp)
        ) {
            // The preferences are looked up again each time the pane recomposes, so every branch
            // reads whatever was saved most recently.
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            when (focusedOption.value) {
                "Player Type" -> {
                    // This `remember` sits inside a `when` branch, so its state is dropped when
                    // another option is focused and is read again from `PlayerPreferences` when
                    // the player pane comes back.
                    var playerType by remember { mutableStateOf(PlayerPreferences.getPlayerTypeForChannels(context)) }
                    PlayerType.values().forEach { type ->
                        Box {
                            // The choice is saved first, then the local state changes, so the
                            // option marked as selected always matches what was stored.
                            PlayerTypeOption(onPlayerSelected = {
                                PlayerPreferences.setPlayerTypeForChannels(context, it)
                                playerType = it
                            }, type = type, currentPlayerType = playerType)
                        }
                    }
                }
                "URLs List" -> if (isLoadingUrls.value) CircularProgressIndicator() else serverUrls.value.forEach { url ->
                    Box {
                        // The id is cast through `Number` so that any numeric type the list holds
                        // converts to `Int`; a missing or non-numeric "id" throws. `onChangedUrl`
                        // saves whatever `selectedUrlId` holds when it runs, and 0 when that is
                        // null.
                        PlayerUrlOption(
                            id = (url["id"] as Number).toInt(),
                            coroutineScope = coroutineScope,
                            context = context,
                            onChangedUrl = { prefs.edit().putInt("selected_url_id", selectedUrlId.value ?: 0).apply() },
                            onDismiss = {},
                            selectedUrlIdState = selectedUrlId,
                            name = url["name"].toString()
                        )
                    }
                }
                "Show/Hide Bouquet" -> {
                    // `bouquet_names` holds a JSON object that maps bouquet names to ids. When the
                    // key is absent the object is empty and no rows are drawn.
                    val bouquets = JSONObject(prefs.getString("bouquet_names", null) ?: "{}").toMap()
                    // The enabled states are keyed by `idText(id)`, and a toggle rewrites the
                    // whole map as JSON under `id_bool_map`.
                    var enabled by remember { mutableStateOf(JSONObject(prefs.getString("id_bool_map", null) ?: "{}").toMap()) }
                    bouquets.forEach { (name, id) ->
                        val key = idText(id)
                        // Only an explicit false turns a switch off, so a bouquet missing from
                        // `id_bool_map` shows as enabled.
                        SettingsSwitchRow(name, enabled[key] != false) { on ->
                            enabled = enabled + (key to on)
                            prefs.edit().putString("id_bool_map", JSONObject(enabled).toString()).apply()
                        }
                    }
                }
                "Show/Hide Mature content" -> {
                    // The stored flag defaults to false, so the switch starts off until the
                    // PIN-guarded toggle saves true.
                    var showMature by remember { mutableStateOf(prefs.getBoolean("hide_mature_content", false)) }
                    var showPinDialog by remember { mutableStateOf(false) }
                    // Categories show the mature ones while this flag is true (CategoriesViewModel).
                    SettingsSwitchRow("Show mature content", showMature) { showPinDialog = true }
                    if (showPinDialog) {
                        // A correct PIN flips the flag, saves it and closes the dialog; dismissing
                        // the dialog closes it and changes nothing.
                        AdultContentPinDialog(isTV = isTV, onSuccess = {
                            showMature = !showMature
                            prefs.edit().putBoolean("hide_mature_content", showMature).apply()
                            showPinDialog = false
                        }, onDismiss = { showPinDialog = false })
                    }
                }
                "Display Mode" -> {
                    var displayMode by remember { mutableStateOf(DisplayModePreferences.getDisplayMode(context)) }
                    mapOf(DisplayMode.GRID to "Grid", DisplayMode.CAROUSEL to "Carousel").forEach { (mode, label) ->
                        SettingsChoiceRow(label, displayMode == mode) {
                            DisplayModePreferences.setDisplayMode(context, mode)
                            displayMode = mode
                        }
                    }
                }
                "Reorder Categories" -> SettingsReorderPane(context, apiService)
                "Multi-Screen" -> {
                    var count by remember {
                        // When multi-screen mode is off, the pane shows "Single Screen" whatever
                        // count is stored.
                        mutableStateOf(if (MultiScreenPreferences.getMultiScreenMode(context)) MultiScreenPreferences.getMultiScreenCount(context) else 1)
                    }
                    mapOf(1 to "Single Screen", 2 to "2 Screens", 4 to "4 Screens").forEach { (screens, label) ->
                        SettingsChoiceRow(label, count == screens) {
                            // Choosing 1 saves the mode as off; choosing 2 or 4 saves it as on
                            // along with that screen count.
                            MultiScreenPreferences.setMultiScreen(context, screens > 1, screens)
                            count = screens
                        }
                    }
                }
            }
        }
    }
}

/** A menu entry; focusing it (or clicking it by touch) shows its pane. */
@Composable
fun SettingsMenuItem(title: String, isSelected: Boolean, onFocus: () -> Unit, isTV: Boolean) {
    // On focus gain, `onFocusChanged` calls `onFocus`, so moving focus onto an item switches the
    // pane without a click; a touch click does the same through `onClick`.
    AdaptiveFocusableCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onFocus,
        isTV = isTV,
        onFocusChanged = { if (it) onFocus() }
    ) {
        // The selected item is drawn in the accent colour and in bold.
        Text(
            text = title,
            color = if (isSelected) Color(0xFF00C2A8) else Color.White,
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        )
    }
}

/** The back card's face: the back arrow. */
@Composable
fun SettingsBackButton(navController: NavController) {
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(painterResource(R.drawable.backarrow), contentDescription = "Back", tint = Color.White)
    }
}

/** Loads the server URLs to choose from and the one chosen before (null when none was). */
suspend fun loadServerUrls(
    apiService: ApiService,
    context: Context,
    isLoadingUrls: MutableState<Boolean>,
    serverUrls: MutableState<List<Map<String, Any>>>,
    selectedUrlId: MutableState<Int?>
) {
    // The flag goes up before the suspending call, so the pane shows a spinner until the list and
    // the saved id are both set.
    isLoadingUrls.value = true
    serverUrls.value = apiService.listUrls()
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // The `contains` check keeps a stored id of 0 apart from no choice at all, which becomes null.
    selectedUrlId.value = if (prefs.contains("selected_url_id")) prefs.getInt("selected_url_id", 0) else null
    isLoadingUrls.value = false
}

/** The 4-digit PIN that guards mature content ("0000" until one is stored). */
fun verifyAdultPin(context: Context, pin: String): Boolean =
    pin == context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("adult_pin", "0000")

/** Asks the adult-content PIN; onSuccess runs once the right PIN is entered. */
@Composable
fun AdultContentPinDialog(isTV: Boolean, onSuccess: () -> Unit, onDismiss: () -> Unit, onError: () -> Unit = {}) {
    val context = LocalContext.current
    val pinInputFocusRequester = remember { FocusRequester() }
    val cancelButtonFocusRequester = remember { FocusRequester() }
    val submitButtonFocusRequester = remember { FocusRequester() }
    val pin = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }
    // With no keys given, `remember` builds both key handlers once, so they keep the callbacks and
    // state holders from the first composition.
    val digitKeys = remember { DigitKeyEventHandler(isTV, pin, pinError) }
    val pinKeys = remember {
        PinKeyEventHandler(onDismiss, context, onSuccess, onError, pinInputFocusRequester,
            cancelButtonFocusRequester, submitButtonFocusRequester, pin, pinError)
    }
    Dialog(onDismissRequest = onDismiss) {
        // The digit handler sees each key first; `||` passes the key on to the PIN handler only
        // when the digit handler returns false.
        Surface(
            modifier = Modifier.onKeyEvent { digitKeys(it) || pinKeys(it) },
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1E1E2E)
        ) {
            AdultContentPinDialogContent(isTV, pinInputFocusRequester, cancelButtonFocusRequester,
                submitButtonFocusRequester, pin, pinError, context, onSuccess, onDismiss, onError)
        }
    }
}

/**
 * The whole row and its radio button both call `onSelected`, so a click anywhere on the row
 * chooses that option.
 */
@Composable
private fun SettingsChoiceRow(label: String, selected: Boolean, onSelected: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelected() }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelected,
            colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF00C2A8), unselectedColor = Color.White)
        )
        Text(text = label, color = Color.White, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * The row itself is `toggleable` and hands the flipped value to `onCheckedChange`. The `Switch`
 * gets a null callback, so it only displays the state and is not a second click target.
 */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Moves a type's categories up and down; the order is saved as CategoriesViewModel reads it. */
@Composable
private fun SettingsReorderPane(context: Context, apiService: ApiService) {
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    var type by remember { mutableStateOf("movies") }
    val categories = remember { mutableStateListOf<Map<String, Any>>() }
    // Keyed on `type`, this effect runs again each time the type changes, cancelling the previous
    // load.
    LaunchedEffect(type) {
        val order = JSONObject(prefs.getString("custom_category_order", null) ?: "{}").optJSONObject(type)
        // Only the ids from `enabledBouquetIds` are asked for, so hidden bouquets' categories are
        // not listed.
        val loaded = apiService.getParentCategories(type, ids = enabledBouquetIds(context))
        categories.clear()
        // Categories without a saved index get 9999 and sort after the saved ones, keeping their
        // loaded order. For example, saved {"7":0,"3":1} and loaded ids [3,5,7] give [7,3,5].
        categories.addAll(loaded.sortedBy { order?.optInt(it["id"].toString(), 9999) ?: 9999 })
    }
    fun move(from: Int, to: Int) {
        // A target outside the list ends the move, so "up" on the first row and "down" on the last
        // row do nothing.
        if (to !in categories.indices) return
        // Removing the item and inserting it at the neighbouring index swaps two rows. For
        // example, [A,B,C] with move(2,1) removes C to give [A,B], then inserts it at 1 to give
        // [A,C,B].
        categories.add(to, categories.removeAt(from))
        // The stored JSON is read again and only this type's entry is replaced, so the saved
        // orders of the other types are kept.
        val customOrder = JSONObject(prefs.getString("custom_category_order", null) ?: "{}")
        // Every category's current index is saved, not just the two that moved.
        customOrder.put(type, JSONObject(categories.mapIndexed { index, category -> category["id"].toString() to index }.toMap()))
        prefs.edit().putString("custom_category_order", customOrder.toString()).apply()
    }
    Row {
        mapOf("movies" to "Movies", "series" to "Series", "channels" to "Channels").forEach { (key, label) ->
            Box(modifier = Modifier.weight(1f)) { SettingsChoiceRow(label, type == key) { type = key } }
        }
    }
    LazyColumn {
        itemsIndexed(categories) { index, category ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = category["name"].toString(), color = Color.White, modifier = Modifier.weight(1f))
                // `index` is the row's position at composition; `move` checks the target against
                // the list as it is when clicked.
                IconButton(onClick = { move(index, index - 1) }) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move up", tint = Color.White)
                }
                IconButton(onClick = { move(index, index + 1) }) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move down", tint = Color.White)
                }
            }
        }
    }
}
