/*
 * Builds the category browser. CategoriesScreen reads its route arguments, hands them to
 * CategoriesViewModel and draws a header, a tab row of the view model's current categories, and a
 * body chosen from the view model's level flags. A tap on a tab goes through onCategorySelected,
 * which loads a provider's genres, a subcategory's items or a parent's subcategories. A tap on an
 * item opens the channel player or the item details route. Focus is shared through FocusHandler:
 * the view model posts a FocusAction, the screen requests focus on the matching tab, and
 * KeyEventHandler steps focus between tabs with the D-pad while scrolling the row.
 */
package com.example.new_sonic

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Focus moves the categories view model asks its screen for. */
sealed class FocusAction {
    data class ResetFocusNodes(val size: Int) : FocusAction()
    data class RequestFocusWithScroll(val index: Int, val scrollItem: Int, val useCarousel: Boolean) : FocusAction()
}

/** A subcategory as its card shows it. */
object CategoryStructure {
    data class SubcategoryItem(val id: Int, val name: String, val image: String)
}

/** The array's objects as maps; nested objects and arrays stay org.json values. */
fun JSONArray.toMapList(): List<Map<String, Any?>> =
    List(length()) { i -> getJSONObject(i).let { o -> o.keys().asSequence().associateWith { o.get(it) } } }

fun setSelectedIndex(selectedIndex: MutableState<Int>, index: Int) {
    selectedIndex.value = index
}

/**
 * A non-empty searchType replaces type in the path, and a non-empty provider is added as a query.
 * For example, type "movies", searchType "" and provider "X" give "search/movies?provider=X".
 */
fun navigateToSearch(type: String, navController: NavController, watchProvider: String, searchType: String) {
    val provider = if (watchProvider.isNotEmpty()) "?provider=$watchProvider" else ""
    navController.navigate("search/${searchType.ifEmpty { type }}$provider")
}

/** One FocusRequester per tab, made on first use. */
class FocusHandler {
    /**
     * getOrPut hands back the same requester for an index on every call, so the tab and whoever
     * asks it for focus share one object. Entries are never removed.
     */
    private val requesters = mutableMapOf<Int, FocusRequester>()
    fun getFocusRequester(index: Int): FocusRequester = requesters.getOrPut(index) { FocusRequester() }
}

/** D-pad left/right on a tab moves the focus to its neighbour and scrolls the row along. */
class KeyEventHandler(
    private val index: Int,
    private val items: List<Any>,
    private val focusHandler: FocusHandler,
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one press moves focus once and the matching key-up is left
        // alone.
        if (event.type != KeyEventType.KeyDown) return false
        val target = when (event.key) {
            Key.DirectionRight -> index + 1
            Key.DirectionLeft -> index - 1
            else -> return false
        }
        // At either end of the row the event is not consumed, so the default focus search can move
        // focus out of the row.
        if (target !in items.indices) return false
        focusHandler.getFocusRequester(target).requestFocus()
        // Scrolls in proportion to the target's position, with integer arithmetic: maxValue 600, 4
        // items and target 2 give 600*2/3 = 400. maxOf(1, …) keeps a single-item row from dividing
        // by zero.
        coroutineScope.launch { scrollState.animateScrollTo(scrollState.maxValue * target / maxOf(1, items.size - 1)) }
        return true
    }
}

@Composable
fun CustomTabRow(
    items: List<Any>,
    selectedIndex: Int,
    onTabSelected: (Int) -> Unit,
    focusHandler: FocusHandler,
    firstItemFocusRequester: FocusRequester,
    scrollState: ScrollState,
    isSpacetoon: Boolean,
    getTabText: (Any) -> String
) {
    // Scope tied to this composition, used to launch the scroll animations from outside composable
    // code.
    val coroutineScope = rememberCoroutineScope()
    Row(Modifier.horizontalScroll(scrollState), verticalAlignment = Alignment.CenterVertically) {
        items.forEachIndexed { index, item ->
            CustomTabRowBoxContent(
                index, false, firstItemFocusRequester, focusHandler, onTabSelected, items, coroutineScope,
                scrollState, isSpacetoon, getTabText, item, selectedIndex, FontWeight.Bold, FontWeight.Normal,
                18.sp, 14.sp, Color.Yellow, Color.White, Color.Black, Offset(2f, 2f), 4f
            )
        }
    }
}

@Composable
fun ParentCategoriesIcon() {
    Icon(painterResource(R.drawable.menu), contentDescription = "Menu", tint = Color.White)
}

@Composable
fun DropdownMenuButton(
    currentGridSize: GridSize,
    onGridSizeSelected: (GridSize) -> Unit,
    dropdownExpanded: Boolean,
    onDropdownExpandedChange: (Boolean) -> Unit,
    currentDisplayMode: DisplayMode,
    onDisplayModeSelected: (DisplayMode) -> Unit,
    isTV: Boolean
) {
    // The Box gives the DropdownMenu its anchor, so the menu opens at the button's position.
    Box {
        IconButton(onClick = { onDropdownExpandedChange(!dropdownExpanded) }) {
            Icon(painterResource(R.drawable.grid), contentDescription = "Grid size", tint = Color.White)
        }
        // Only a dismiss request collapses the menu. Picking an entry just calls the selection
        // callback and leaves expansion to the caller.
        DropdownMenu(expanded = dropdownExpanded, onDismissRequest = { onDropdownExpandedChange(false) }) {
            // Grid sizes and display modes share one menu as two radio groups. Each label is the
            // constant's name in lower case with the first letter capitalised, so a constant LARGE
            // would read "Large".
            GridSize.values().forEach { size ->
                DropdownMenuItem(
                    text = { Text(size.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    leadingIcon = { RadioButton(selected = size == currentGridSize, onClick = null) },
                    onClick = { onGridSizeSelected(size) }
                )
            }
            DisplayMode.values().forEach { mode ->
                DropdownMenuItem(
                    text = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    leadingIcon = { RadioButton(selected = mode == currentDisplayMode, onClick = null) },
                    onClick = { onDisplayModeSelected(mode) }
                )
            }
        }
    }
}

/**
 * Categories of a type (`movies`, `series`, `channels`), of kids or a special service, or of a
 * watch provider by genre, as the route `categories_screen/{type}?specialService&watchProvider&providerIcon` names them.
 */
@Composable
fun CategoriesScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = isTvDevice(context)
    // Remembered once, so the arguments stay fixed for as long as this screen stays composed.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    val type = arguments?.getString("type") ?: "movies"
    // Parsed from JSON only once. A string that is not a valid JSON object throws JSONException
    // here.
    val specialService = remember { arguments?.getString("specialService")?.let { JSONObject(it).toMap() } }
    val watchProvider = arguments?.getString("watchProvider")
    val providerIcon = arguments?.getString("providerIcon")
    // The factory runs only when no CategoriesViewModel exists yet for this owner, so its
    // ApiService is built once, not on every recomposition.
    val viewModel: CategoriesViewModel = viewModel { CategoriesViewModel(ApiService(context), context) }
    val (moviesIds, seriesIds, channelsIds) = rememberCategoryIds()
    // The display mode is read from preferences once on entry. After that only the dropdown
    // changes it.
    val displayMode = remember { mutableStateOf(DisplayModePreferences.getDisplayMode(context)) }
    val dropdownExpanded = remember { mutableStateOf(false) }
    val focusHandler = remember { FocusHandler() }
    val firstItemFocusRequester = remember { FocusRequester() }
    val tabScroll = rememberScrollState()

    // The Unit key runs the effect once when the screen enters composition: preference ids first,
    // then the load for the route's type.
    LaunchedEffect(Unit) {
        viewModel.initFromPrefs(moviesIds, seriesIds, channelsIds)
        viewModel.initialize(type, specialService, watchProvider)
    }
    // Keeps the view model's carousel flag in step with the chosen mode, including the first value
    // read from preferences.
    LaunchedEffect(displayMode.value) { viewModel.useCarouselLayout.value = displayMode.value == DisplayMode.CAROUSEL }
    // Keyed on the action itself, so each new action restarts the effect. Every action, handled or
    // not, ends in clearFocusAction.
    LaunchedEffect(viewModel.focusAction.value) {
        val action = viewModel.focusAction.value
        if (action is FocusAction.RequestFocusWithScroll) {
            // Lets the new tabs attach their requesters first.
            delay(100)
            // requestFocus throws IllegalStateException when no node holds that requester yet.
            // Catching it lets a tab that is missing or not yet attached pass without crashing.
            try {
                focusHandler.getFocusRequester(action.index).requestFocus()
            } catch (e: IllegalStateException) {
            }
        }
        viewModel.clearFocusAction()
    }
    // Back is routed to the view model, which gets the NavController to decide what to do.
    BackHandler { viewModel.handleBackPress(navController) }

    val categories = viewModel.currentCategories.value
    // In provider mode the items follow the content type picked from the tabs. Otherwise a special
    // service's chosen type wins over the route's type.
    val itemType = when {
        viewModel.isProviderMode.value -> viewModel.selectedContentType.value
        else -> viewModel.specialSelectedType.value ?: type
    }
    val onItemTap: (Map<*, *>) -> Unit = { item ->
        if (itemType == "channels") {
            // The player steps through the subcategory's channels and, in its side menu, the subcategories.
            val categoryId = viewModel.selectedSubcategoryId.value ?: -1
            navigateToChannelPlayer(
                navController, item as Map<String, Any>, categories.find { it["id"] == categoryId }?.get("name").toString(),
                viewModel.itemsMap[categoryId].orEmpty() as List<Map<String, Any>>, categoryId,
                categories as List<Map<String, Any>>, context
            )
        } else {
            // When lastWatchedSeason is present, the route carries season and episode and the
            // provider flag is dropped, e.g.
            // "item_details/<id>/series?lastWatchedSeason=2&lastWatchedEpisode=5".
            val lastWatched = item["lastWatchedSeason"]?.let { "?lastWatchedSeason=$it&lastWatchedEpisode=${item["lastWatchedEpisode"]}" }
            val spacetoon = if (watchProvider == "Spacetoon") "?spacetoon=true" else ""
            navController.navigate("item_details/${idText(item["id"])}/$itemType${lastWatched ?: spacetoon}")
        }
    }
    // The parent index is always recorded first. Then exactly one branch runs, chosen by provider
    // mode, then subcategory level, then the parent level.
    val onCategorySelected: (Int) -> Unit = { index ->
        val category = categories[index]
        val id = category["id"] as Int
        viewModel.setSelectedParentIndex(index)
        when {
            viewModel.isProviderMode.value -> {
                // Provider tabs carry their content type under "type". The genre choice is reset
                // before any new fetch for that type.
                val contentType = category["type"].toString()
                viewModel.setSelectedContentType(contentType)
                viewModel.resetGenreSelection()
                // The named special provider skips the fetch of all genre rows. ProviderGenres
                // shows it only the row of a picked genre.
                if (watchProvider != "Spacetoon") viewModel.fetchAllGenresItemsForType(contentType, watchProvider!!)
            }
            viewModel.isSubcategoryLevel.value -> {
                viewModel.setSelectedSubcategoryId(id)
                // The subcategory id is stored before the fetch, so the body already switches to
                // that id and shows its loading state.
                viewModel.fetchItems(id, category["name"].toString(), viewModel.selectedParentId.value, type)
            }
            else -> {
                viewModel.setSelectedParentId(id)
                // The parent's remote_ids and items are passed on raw, in whatever form the
                // category map holds them.
                viewModel.fetchSubcategories(id, category["remote_ids"], category["items"], type)
            }
        }
    }

    Row(Modifier.fillMaxSize().background(Color(0xFF071934))) {
        // The drawer shares the Row with the content column. Showing it narrows the column, which
        // takes the remaining width through weight(1f).
        if (viewModel.isDrawerVisible.value) {
            CustomDrawer(onClose = { viewModel.setDrawerVisibility(false) }, navController = navController, isTV = isTV)
        }
        Column(Modifier.weight(1f).fillMaxSize().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box { with(CategoriesBoxContent(viewModel)) { invoke() } }
                // A numeric string is passed to Coil as an Int, which it loads as a drawable
                // resource. Any other string is loaded as a URL.
                providerIcon?.let { AsyncImage(model = it.toIntOrNull() ?: it, contentDescription = watchProvider, modifier = Modifier.size(48.dp)) }
                Box {
                    with(CategoriesDropdownContent(viewModel, displayMode, context, isTV, viewModel.currentGridSize, dropdownExpanded)) { Content() }
                }
                Box {
                    with(
                        CategoriesFilterContent(
                            viewModel, viewModel.isFilterDropdownVisible, isTV, viewModel.itemsMap,
                            viewModel.selectedSubcategoryId, viewModel.selectedGenreFilter, viewModel.selectedRatingFilter
                        )
                    ) { Content() }
                }
                Box { with(CategoriesSearchContent(type, navController, watchProvider ?: "", itemType)) { invoke() } }
            }
            // With no tab chosen, the first tab is shown as selected. Each tab's label is its
            // category's "name".
            CustomTabRow(categories, viewModel.selectedParentIndex.value ?: 0, onCategorySelected, focusHandler,
                firstItemFocusRequester, tabScroll, false) { (it as Map<*, *>)["name"].toString() }
            viewModel.errorMessage.value?.let { Text(it, color = Color.Red) }

            val parentId = viewModel.selectedParentId.value
            val subcategoryId = viewModel.selectedSubcategoryId.value
            // The body is picked in this order: loading, provider genres, the chosen subcategory's
            // items, parent ids -1 and -999 listed straight as items, then any other parent's
            // subcategories. No branch matches while no parent is chosen.
            when {
                viewModel.isLoading.value -> CircularProgressIndicator()
                viewModel.isProviderMode.value -> ProviderGenres(viewModel, watchProvider ?: "", isTV, focusHandler, onItemTap)
                viewModel.isSubcategoryLevel.value && subcategoryId != null -> CategoryItems(
                    viewModel.itemsMap[subcategoryId], subcategoryId in viewModel.loadingCategories.value,
                    viewModel.getCrossAxisCount(), itemType, isTV, firstItemFocusRequester, onItemTap
                )
                parentId == -1 || parentId == -999 -> CategoryItems(
                    viewModel.subcategoriesMap[parentId], false, viewModel.getCrossAxisCount(), itemType, isTV,
                    firstItemFocusRequester, onItemTap
                )
                // orEmpty shows an empty list for a parent whose subcategories have not arrived
                // yet.
                parentId != null -> Subcategories(
                    viewModel.subcategoriesMap[parentId].orEmpty(), parentId, displayMode.value == DisplayMode.CAROUSEL,
                    viewModel.getCrossAxisCount(), isTV
                ) { id, name -> viewModel.onSubcategorySelected(id, name, type) }
            }
        }
    }
}

@Composable
private fun CategoryItems(
    items: List<Map<String, Any?>>?,
    loading: Boolean,
    columns: Int,
    type: String,
    isTV: Boolean,
    firstItemFocusRequester: FocusRequester,
    onItemTap: (Map<*, *>) -> Unit
) {
    // Loading is checked before emptiness, so a category that is still fetching shows a spinner
    // rather than "No items found".
    when {
        loading -> CircularProgressIndicator()
        items.isNullOrEmpty() -> Text("No items found", color = Color.White, modifier = Modifier.padding(16.dp))
        else -> LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize()) {
            items(items.size) { index -> ItemsGridItemContent(items, firstItemFocusRequester, type, onItemTap, isTV)(this, index) }
        }
    }
}

@Composable
private fun Subcategories(
    subcategories: List<Map<String, Any?>>,
    parentId: Int,
    carousel: Boolean,
    columns: Int,
    isTV: Boolean,
    onSubcategoryTap: (Int, String) -> Unit
) {
    // A missing image becomes an empty string, so every card gets a non-null image value.
    val cards = subcategories.map { CategoryStructure.SubcategoryItem(it["id"] as Int, it["name"].toString(), it["image"]?.toString() ?: "") }
    // One selection index is shared by all cards in either layout. It starts at -1, which is
    // outside every index.
    val selectedIndex = remember { mutableStateOf(-1) }
    // Items are keyed by subcategory id, so lazy item state follows the subcategory when the list
    // changes. Ids must be unique, since lazy layouts reject duplicate keys.
    val key = SubcategoryItemKey({ _, item -> item.id }, cards)
    if (carousel) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            items(cards.size, key = key, contentType = SubcategoryItemContentType(cards)) { index ->
                val focused = remember { mutableStateOf(false) }
                // A focused card animates to scale 1.1, faces front, is fully opaque and is raised
                // 12dp. Other cards ease to 0.9, turn 10 degrees, fade to 0.8 and sit at 4dp.
                val scale = animateFloatAsState(if (focused.value) 1.1f else 0.9f, label = "scale")
                val rotationY = animateFloatAsState(if (focused.value) 0f else 10f, label = "rotationY")
                val alpha = animateFloatAsState(if (focused.value) 1f else 0.8f, label = "alpha")
                val elevation = animateDpAsState(if (focused.value) 12.dp else 4.dp, label = "elevation")
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // On a TV, the card's own 1.05 focus scale stacks on the layer scale, so a
                    // focused card ends near 1.1 × 1.05 ≈ 1.155.
                    AdaptiveFocusableCard(
                        modifier = Modifier.graphicsLayer(CarouselGraphicsLayerBlock(scale, rotationY, alpha)),
                        onClick = SubcategoryTapAction(index, onSubcategoryTap, parentId, cards[index].name, selectedIndex),
                        isTV = isTV,
                        onFocusChanged = { focused.value = it }
                    ) {
                        AdaptiveFocusableCardContent(200.dp, 150.dp, elevation, cards[index].image)
                    }
                    Text(cards[index].name, color = Color.White)
                }
            }
        }
    } else {
        // The grid gives each subcategory a span of one cell, in the chosen number of columns.
        LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize()) {
            items(
                cards.size,
                key = key,
                span = SubcategoryItemSpan({ _, _, _ -> GridItemSpan(1) }, cards),
                contentType = SubcategoryItemContentType(cards)
            ) { index ->
                Box(Modifier.padding(4.dp)) {
                    SubcategoryCardContent(index, onSubcategoryTap, parentId, cards[index].name, selectedIndex, cards[index].image, 14.sp)
                }
            }
        }
    }
}

/**
 * A watch provider's genres of the chosen type, one row of items each, with the language filter;
 * Spacetoon shows its featured row and genre circles, and a genre's row once it is picked.
 */
@Composable
private fun ProviderGenres(
    viewModel: CategoriesViewModel,
    watchProvider: String,
    isTV: Boolean,
    focusHandler: FocusHandler,
    onItemTap: (Map<*, *>) -> Unit
) {
    val contentType = viewModel.selectedContentType.value
    val isSpacetoon = watchProvider == "Spacetoon"
    // Outside the special provider, the genre level shows the view model's current genres.
    // Otherwise the list follows the content type, and any type other than "movies" takes the
    // series genres.
    val genres = when {
        viewModel.isGenreLevel.value && !isSpacetoon -> viewModel.currentGenres.value
        contentType == "movies" -> viewModel.movieGenres.value
        else -> viewModel.seriesGenres.value
    }
    // Every card has a fixed size of 120×140dp. "series" uses the series card, and every other
    // type uses the movie card.
    val itemCard: @Composable (Map<*, *>) -> Unit = { item ->
        val modifier = Modifier.size(width = 120.dp, height = 140.dp).padding(4.dp)
        if (contentType == "series") SeriesItemCard(mapToMediaItem(item), { onItemTap(item) }, isTV, modifier)
        else MovieItemCard(mapToMediaItem(item), { onItemTap(item) }, isTV, modifier)
    }
    LazyColumn(Modifier.fillMaxSize()) {
        if (isSpacetoon) {
            item {
                LazyRow { items(viewModel.featuredSpacetoon.value, contentType = FeaturedSpacetoonContentType) { itemCard(it) } }
                // indexOf gives -1 when no genre is picked or the picked one is not in the list,
                // so no tab is marked.
                CustomTabRow(genres, genres.indexOf(viewModel.selectedGenre.value), { index ->
                    viewModel.onGenreSelected(genres[index], contentType, watchProvider)
                }, focusHandler, remember { FocusRequester() }, rememberScrollState(), true) { it.toString() }
            }
        } else if (viewModel.availableLanguages.value.isNotEmpty()) {
            // The language row appears only when languages exist, with "All" put before them.
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (listOf("All") + viewModel.availableLanguages.value).forEach { language ->
                        AdaptiveFocusableCard(onClick = { viewModel.setLanguageFilter(language) }, isTV = isTV) {
                            Text(
                                language, modifier = Modifier.padding(8.dp),
                                color = if (language == viewModel.selectedLanguageFilter.value) Color.Yellow else Color.White
                            )
                        }
                    }
                }
            }
        }
        // The special provider shows at most one row: the picked genre's, and only at genre level.
        // Every other provider shows all genres.
        val shown = if (isSpacetoon) listOfNotNull(viewModel.selectedGenre.value.takeIf { viewModel.isGenreLevel.value }) else genres
        shown.forEach { genre ->
            val items = viewModel.itemsByGenre.value[if (isSpacetoon) genre else "${contentType}_$genre"]
            // A genre with no items is left out entirely, its header included.
            if (!items.isNullOrEmpty()) {
                // The genre name is the lazy key, so two genres with the same name in one list
                // would clash.
                item(key = genre) {
                    AdaptiveFocusableCard(onClick = { viewModel.onGenreSelected(genre, contentType, watchProvider) }, isTV = isTV) {
                        Text(genre, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(8.dp))
                    }
                    LazyRow { items(items) { itemCard(it) } }
                }
            }
        }
    }
}
