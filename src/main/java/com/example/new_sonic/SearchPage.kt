/*
 * Builds a media search screen: a header with text and voice input, a paged grid of results and an
 * overlay drawer. SearchPage keeps the query, results, page counter and loading flags in a
 * SearchViewModel scoped to the search back-stack entry. Voice results and the header start
 * searches through viewModel.search. Scrolling near the end of the grid calls fetchMoreResults,
 * which goes through fetchResults to append the next page and advance the counter. Header
 * visibility follows scroll direction and vertical drags. VoiceInputButton wraps a pulsing
 * microphone icon in a focusable card.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.new_sonic.utils.VoiceInputHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Composable
fun SearchPage(navController: NavController, type: String, provider: String?) {
    val context = LocalContext.current
    // Computed once and kept. It picks the column count, paddings, spacing and font size used
    // below.
    val isTV = remember { isTvDevice(context) }
    val apiService = remember { ApiService(context) }
    // The route string must match the search route pattern exactly, because getBackStackEntry
    // throws if no such entry is on the back stack. Scoping the ViewModel to this entry keeps
    // results and paging state for as long as the entry stays on the stack.
    val backStackEntry = remember { navController.getBackStackEntry("search/{type}?provider={provider}") }
    val viewModel: SearchViewModel = viewModel(backStackEntry)
    val isDrawerVisible = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val drawerFocusRequester = remember { FocusRequester() }
    val scrollState = rememberLazyGridState()
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The header receives this as debounceJob, and the voice callback cancels it before starting
    // its own search.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val voiceFocusRequester = remember { FocusRequester() }

    // derivedStateOf means readers are told only when the first visible index changes, not on
    // every pixel of scroll offset.
    val firstVisibleItemIndex = remember { derivedStateOf { scrollState.firstVisibleItemIndex } }
    val previousIndex = remember { mutableIntStateOf(0) }

    // An unrecognised type gives an empty id list, which is still passed to every search.
    val (moviesCategory, seriesCategory, channelsCategory) = rememberCategoryIds()
    val categoryIds = when (type.lowercase()) {
        "movies" -> moviesCategory
        "series" -> seriesCategory
        "channels" -> channelsCategory
        else -> emptyList()
    }

    // Show the header when scrolling up, hide it when scrolling down
    LaunchedEffect(firstVisibleItemIndex.value) {
        // For example, moving from index 4 to 2 shows the header and moving from 4 to 7 hides it.
        // An unchanged index keeps the current state.
        val newValue = when {
            firstVisibleItemIndex.value < previousIndex.intValue -> true
            firstVisibleItemIndex.value > previousIndex.intValue -> false
            else -> viewModel.isHeaderVisible
        }
        viewModel.updateHeaderVisibility(newValue)
        // The index is stored only after the comparison, so the next change is measured against
        // this one.
        previousIndex.intValue = firstVisibleItemIndex.value
    }

    // Remembered without keys, so onResult keeps the categoryIds, type and provider captured in
    // the first composition.
    val voiceInputHelper = remember {
        VoiceInputHelper(
            context = context,
            onResult = { text ->
                viewModel.updateSearchText(text)
                searchJob.value?.cancel()
                viewModel.search(text, categoryIds, type, provider, apiService)
            },
            onError = { error ->
                Log.e("VoiceInput", error)
            }
        )
    }

    // Listening starts only after the microphone permission is granted. A denial is only logged.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            voiceInputHelper.startListening()
        } else {
            Log.e("SearchPage", "Microphone permission denied")
        }
    }

    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. requestFocus throws if the requester is
        // not yet attached to a composed node, so the header's field must exist by the time the
        // 600 ms delay ends.
        delay(600)
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // Releases the voice helper when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            voiceInputHelper.destroy()
        }
    }

    // Load the next page when the end of the grid comes into view
    LaunchedEffect(scrollState) {
        // Emits whenever the set of visible cells changes. For example, with 40 results and the
        // last visible index at 37, the check 37 >= 37 passes and the next page is requested. An
        // empty grid also passes the index check (0 >= -3), so the non-empty query test is what
        // stops a fetch there.
        snapshotFlow { scrollState.layoutInfo.visibleItemsInfo }
            .collect { visibleItems ->
                val totalItems = viewModel.searchResults.size
                val lastVisibleIndex = visibleItems.lastOrNull()?.index ?: 0
                if (lastVisibleIndex >= totalItems - 3 && viewModel.hasMoreResults.value && !viewModel.isLoading && viewModel.searchText.isNotEmpty()) {
                    // The ViewModel's state holders are passed by reference, so fetchMoreResults
                    // updates the ViewModel's page, result list and flags directly.
                    fetchMoreResults(
                        viewModel.searchText, categoryIds, type, provider, apiService,
                        viewModel.page, viewModel.searchResults, viewModel.hasMoreResults,
                        viewModel.isFetchingMore
                    )
                }
            }
    }

    // Layers from bottom to top: a black fill, a cropped background image, a 60% black scrim, the
    // header and results, then the drawer overlay when it is open.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.home_background),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f)),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header is forced visible while there are no results, so the search field
                // stays reachable. It slides in and out by its own full height.
                AnimatedVisibility(
                    visible = viewModel.isHeaderVisible || viewModel.searchResults.isEmpty(),
                    enter = slideInVertically(initialOffsetY = { -it }),
                    exit = slideOutVertically(targetOffsetY = { -it })
                ) {
                    SearchHeader(
                        isTV = isTV,
                        navController = navController,
                        drawerFocusRequester = drawerFocusRequester,
                        isDrawerVisible = isDrawerVisible,
                        focusRequester = focusRequester,
                        voiceInputHelper = voiceInputHelper,
                        viewModel = viewModel,
                        keyboardController = keyboardController,
                        coroutineScope = coroutineScope,
                        ids = categoryIds,
                        type = type,
                        provider = provider,
                        apiService = apiService,
                        debounceJob = searchJob,
                        voiceFocusRequester = voiceFocusRequester,
                        permissionLauncher = permissionLauncher
                    )
                }
                // Dragging down reveals the header. Dragging up hides it only when results exist,
                // which matches the visibility condition above.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            detectVerticalDragGestures { _, dragAmount ->
                                if (dragAmount > 0 && !viewModel.isHeaderVisible) {
                                    viewModel.updateHeaderVisibility(true)
                                } else if (dragAmount < 0 && viewModel.isHeaderVisible && viewModel.searchResults.isNotEmpty()) {
                                    viewModel.updateHeaderVisibility(false)
                                }
                            }
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Branch order matters: loading wins first, and "No results" needs a non-empty
                    // query. An empty query with no results falls through to an empty grid.
                    when {
                        viewModel.isLoading -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                        viewModel.searchResults.isEmpty() && viewModel.searchText.isNotEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "No results found.",
                                    modifier = Modifier.align(Alignment.Center),
                                    color = Color.White,
                                    fontSize = if (isTV) 18.sp else 16.sp
                                )
                            }
                        }
                        else -> {
                            // Six columns on TV and five elsewhere. Spacing and padding follow the
                            // same TV split.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(if (isTV) 6 else 5),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = if (isTV) 8.dp else 6.dp),
                                state = scrollState,
                                contentPadding = PaddingValues(top = if (isTV) 8.dp else 6.dp, bottom = if (isTV) 16.dp else 12.dp),
                                verticalArrangement = Arrangement.spacedBy(if (isTV) 8.dp else 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(if (isTV) 8.dp else 6.dp)
                            ) {
                                // Creates a SearchResultItem for each cell and invokes it with
                                // that cell's index.
                                items(viewModel.searchResults.size) { index ->
                                    with(SearchResultItem(
                                        viewModel = viewModel,
                                        type = type,
                                        provider = provider,
                                        navController = navController,
                                        isTV = isTV
                                    )) { invoke(index) }
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the content, so the scrim and drawer sit on top of it. Tapping the scrim
            // closes the drawer.
            if (isDrawerVisible.value) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.54f))
                        .clickable {
                            isDrawerVisible.value = false
                        }
                )
                CustomDrawer(
                    onClose = { isDrawerVisible.value = false },
                    navController = navController,
                    isTV = isTV
                )
            }
        }
        // Back is intercepted only while the drawer is open. Otherwise normal back navigation
        // applies.
        BackHandler(enabled = isDrawerVisible.value) {
            isDrawerVisible.value = false
        }
    }
}

@Composable
fun VoiceInputButton(
    isListening: Boolean,
    isTV: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit
) {
    // Both animations share one transition and run 800 ms each way, reversing. Alpha cycles 0.3 →
    // 1 → 0.3 and scale cycles 0.9 → 1.1 → 0.9, each over 1.6 s.
    val infiniteTransition = rememberInfiniteTransition(label = "voice_pulse")
    val alpha = infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "voice_alpha"
    )
    val scale = infiniteTransition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "voice_scale"
    )

    // The same onClick goes to both the card and the inner IconButton, so activating either one
    // triggers it.
    AdaptiveFocusableCard(
        onClick = onClick,
        focusRequester = focusRequester,
        isTV = isTV
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(if (isTV) 44.dp else 40.dp)
        ) {
            // Receives the animation State objects rather than their current values, and the
            // returned content is invoked immediately.
            VoiceInputButtonIcon(
                isListening = isListening,
                isTV = isTV,
                pulseAlpha = alpha,
                pulseScale = scale
            )()
        }
    }
}

/**
 * Fetches one page and advances the counter only when the page has items. For example, page 2
 * returning 20 items appends them and sets page to 3. If page 3 then returns nothing,
 * hasMoreResults becomes false and page stays 3.
 */
private suspend fun fetchResults(
    query: String,
    ids: List<Int>,
    type: String,
    provider: String?,
    apiService: ApiService,
    page: MutableState<Int>,
    searchResults: MutableList<Map<String, Any>>,
    hasMoreResults: MutableState<Boolean>
) {
    // Once the end has been reached, later calls return without any network request.
    if (!hasMoreResults.value) return
    val currentPage = page.value
    val results = apiService.search(query, ids, type, provider, currentPage)
    if (results.isEmpty()) {
        hasMoreResults.value = false
    } else {
        searchResults.addAll(results)
        page.value++
    }
}

/**
 * Public entry point for paging. It marks a fetch in progress around a single fetchResults call.
 */
suspend fun fetchMoreResults(
    query: String,
    ids: List<Int>,
    type: String,
    provider: String?,
    apiService: ApiService,
    page: MutableState<Int>,
    searchResults: MutableList<Map<String, Any>>,
    hasMoreResults: MutableState<Boolean>,
    isFetchingMore: MutableState<Boolean>
) {
    isFetchingMore.value = true
    fetchResults(query, ids, type, provider, apiService, page, searchResults, hasMoreResults)
    isFetchingMore.value = false
}

private fun playChannelInNativeVLC(item: Map<String, Any>, searchQuery: String, context: Context) {}
