/*
 * Runs a Compose assistant chat: the user types a message or taps a suggestion, the text and the
 * chosen films/series type are posted as JSON to a recommendation endpoint, and the reply with its
 * recommendation cards is added to the conversation. ChatbotScreen owns all the state (selected
 * type, input text, welcome flag and a SnapshotStateList of ConversationItem) and passes the list
 * to ChatbotSuggestionChip, so both entry points write to it. Each request first adds an entry
 * flagged isLoading. sendChatRequest then runs on the IO dispatcher and reports back through
 * onLoading, onSuccess and onError, which find that entry with indexOfLast { it.isLoading } and
 * add the reply or the error after it. The list drives the LazyColumn, the auto-scroll and the
 * send button's spinner, and tapping a recommendation that has an id navigates to an item_details
 * route.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatbotScreen(navController: NavController) {
    val context = LocalContext.current
    // Computed once and kept by remember. Every size, padding and font choice below branches on
    // this flag.
    val isTV = remember { isTvDevice(context) }
    val coroutineScope = rememberCoroutineScope()
    // Holds "films" or "series", the two keys ChatbotFilmsSeriesSelector offers. It is sent as the
    // request's type field.
    var selectedType by remember { mutableStateOf("films") }
    var userInput by remember { mutableStateOf("") }
    // A SnapshotStateList, so adds, removals and index assignments all trigger recomposition.
    // Entries are immutable data classes, so an update replaces the element with a copy.
    val conversationHistory = remember { mutableStateListOf<ConversationItem>() }
    // Only the typed-send path sets this to false. A suggestion tap leaves it true, so the welcome
    // item then stays above the conversation.
    var showWelcomeMessage by remember { mutableStateOf(true) }
    // Set from the field's content, not from the keyboard.
    var hasInputText by remember { mutableStateOf(false) }
    // Shared by the LazyColumn and the scroll effect, which needs it to move the list.
    val listState = rememberLazyListState()

    // Keyed on size only. Replacing an entry in place, as onLoading does, keeps the size and does
    // not re-scroll; only an add or a removal does.
    LaunchedEffect(conversationHistory.size) {
        if (conversationHistory.isNotEmpty()) {
            // The welcome item, when shown, is LazyColumn index 0, so history indexes shift by
            // one. Example: welcome shown and 2 entries gives itemCount 3, so the list scrolls to
            // index 2, the newest entry.
            val itemCount = conversationHistory.size + if (showWelcomeMessage) 1 else 0
            listState.animateScrollToItem(itemCount - 1)
        }
    }

    // Shown as chips while the conversation is empty. Only the one containing "Séries" forces the
    // series type.
    val suggestionPhrases = listOf("Films d'action populaires", "Séries tendance", "Contenu familial", "Nouveautés")

    Scaffold(
        modifier = Modifier,
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 8.dp)
                    ) {
                        // The icon and title sit in the same title Row as the films/series
                        // selector.
                        chatbotTopRow(isTV)
                        // Writing selectedType here changes the type of every later request, and
                        // the selector restyles from the same state.
                        ChatbotFilmsSeriesSelector(
                            isTV = isTV,
                            selectedType = selectedType,
                            onTypeSelected = { selectedType = it }
                        )
                    }
                },
                navigationIcon = {
                    TextButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.padding(start = if (isTV) 8.dp else 4.dp)
                    ) {
                        // Icon and label share one TextButton, so the whole area pops the back
                        // stack.
                        Icon(
                            imageVector = Icons.Filled.ArrowBackIosNew,
                            contentDescription = "Retour",
                            tint = Color.Gray,
                            modifier = Modifier.size(if (isTV) 28.dp else 20.dp)
                        )
                        Spacer(modifier = Modifier.width(if (isTV) 8.dp else 4.dp))
                        Text(
                            text = "Précédent",
                            color = Color.Gray,
                            style = MaterialTheme.typography.labelMedium,
                            fontSize = if (isTV) 18.sp else 14.sp
                        )
                    }
                },
                actions = {
                    Row(
                        modifier = Modifier.padding(horizontal = if (isTV) 16.dp else 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(if (isTV) 8.dp else 4.dp)
                    ) {
                        // Has no click handling; it only shows the info glyph in the actions slot.
                        Badge(
                            containerColor = Color(0xFF3B82F6),
                            modifier = Modifier.height(if (isTV) 18.dp else 14.dp),
                            contentColor = Color.White
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "ℹ",
                                    color = Color(0xFFFFFFFF),
                                    fontSize = if (isTV) 12.sp else 10.sp,
                                    modifier = Modifier.padding(start = 6.dp, end = 4.dp)
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A1628))
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .background(Color(0xFF0A1628))
                    .padding(horizontal = if (isTV) 32.dp else 16.dp)
                    .padding(bottom = if (isTV) 24.dp else 16.dp)
            ) {
                // Suggestions - only visible while the input is empty and no conversation has started
                if (!hasInputText && conversationHistory.isEmpty()) {
                    // The row disappears after the first tap, because the chip adds to
                    // conversationHistory synchronously and the condition above turns false.
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = if (isTV) 16.dp else 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 8.dp)
                    ) {
                        // Each chip receives the shared list, the scope and an
                        // onSelectedTypeChange callback, so its request follows the same state
                        // path as a typed message.
                        items(suggestionPhrases) { phrase ->
                            ChatbotSuggestionChip(
                                text = phrase,
                                isTV = isTV,
                                coroutineScope = coroutineScope,
                                context = context,
                                conversationHistory = conversationHistory,
                                showWelcomeMessage = showWelcomeMessage,
                                selectedType = selectedType,
                                onSelectedTypeChange = { selectedType = it }
                            )
                        }
                    }
                }

                // Input field and send button
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Reads only the last entry. A request blocks sending while its entry is last
                    // and still flagged, which lasts until sendChatRequest calls onLoading(false).
                    val isLoading = conversationHistory.lastOrNull()?.isLoading == true

                    // onValueChange keeps hasInputText in step with the text, which hides the
                    // suggestions as soon as anything is typed.
                    OutlinedTextField(
                        value = userInput,
                        onValueChange = {
                            userInput = it
                            hasInputText = it.isNotEmpty()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isTV) 64.dp else 56.dp),
                        placeholder = {
                            Text(
                                text = "Écrivez votre message...",
                                color = Color.Gray
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(28.dp),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = Color.White,
                            focusedIndicatorColor = Color(0xFF2196F3),
                            unfocusedIndicatorColor = Color.White.copy(alpha = 0.5f)
                        )
                    )

                    // Rebuilt on each recomposition, so it captures the current isLoading. Blank
                    // input or a pending request makes a click do nothing.
                    val sendMessage: () -> Unit = {
                        if (userInput.isNotBlank() && !isLoading) {
                            // The text is copied before the field is cleared, because the request
                            // runs later in a coroutine.
                            val message = userInput
                            userInput = ""
                            hasInputText = false
                            // Hiding the welcome item here also changes the arithmetic in the
                            // scroll effect, which reads this flag when it runs.
                            showWelcomeMessage = false

                            // Add user message
                            conversationHistory.add(ConversationItem(message = message, isLoading = true))

                            // Send request
                            coroutineScope.launch {
                                // Launched in the composition's scope. sendChatRequest switches to
                                // IO itself, so this coroutine never blocks the UI.
                                sendChatRequest(
                                    context = context,
                                    message = message,
                                    type = selectedType,
                                    onLoading = { loading ->
                                        // Update loading state
                                        val lastIndex = conversationHistory.indexOfLast { it.isLoading }
                                        if (lastIndex != -1) {
                                            // The entry found is the request just added, because
                                            // isLoading blocks a second typed send while it is
                                            // pending.
                                            val item = conversationHistory[lastIndex]
                                            conversationHistory[lastIndex] = item.copy(isLoading = loading)
                                        }
                                    },
                                    onSuccess = { chatMessage ->
                                        // Remove loading and add response
                                        val lastIndex = conversationHistory.indexOfLast { it.isLoading }
                                        if (lastIndex != -1) {
                                            // sendChatRequest always calls onLoading(false) before
                                            // onSuccess, which already cleared this request's
                                            // flag. The search therefore finds an entry only if
                                            // another one is still flagged; otherwise the request
                                            // entry stays and the reply follows it.
                                            conversationHistory.removeAt(lastIndex)
                                        }
                                        conversationHistory.add(
                                            ConversationItem(
                                                message = chatMessage.message,
                                                recommendations = chatMessage.recommendations
                                            )
                                        )
                                    },
                                    onError = { error ->
                                        // Remove loading and add error message
                                        val lastIndex = conversationHistory.indexOfLast { it.isLoading }
                                        if (lastIndex != -1) {
                                            // The same ordering holds on the error path:
                                            // onLoading(false) runs before onError, so the request
                                            // entry normally stays and the error text is added
                                            // after it.
                                            conversationHistory.removeAt(lastIndex)
                                        }
                                        conversationHistory.add(ConversationItem(message = error))
                                    }
                                )
                            }
                        }
                    }

                    // The send control is the only caller of sendMessage. Its guard decides
                    // whether a click sends anything.
                    AdaptiveFocusableCard(
                        onClick = sendMessage,
                        isTV = isTV
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                            modifier = Modifier.padding(if (isTV) 16.dp else 12.dp)
                        ) {
                            // The spinner and "Envoi..." label replace the send icon for as long
                            // as the last entry is flagged as loading.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Envoi...",
                                    color = Color.White,
                                    fontSize = if (isTV) 18.sp else 14.sp
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Filled.Send,
                                    contentDescription = "Envoyer",
                                    tint = Color.White,
                                    modifier = Modifier.size(if (isTV) 24.dp else 20.dp)
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = Color(0xFF0A1628)
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A1628))
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Items are the optional welcome block followed by one item per history entry. The
            // scroll effect's index arithmetic depends on this order.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = if (isTV) 32.dp else 24.dp),
                contentPadding = PaddingValues(vertical = if (isTV) 24.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTV) 24.dp else 16.dp),
                state = listState
            ) {
                // Rendered as a single item at index 0 while the flag is true.
                if (showWelcomeMessage) {
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = if (isTV) 48.dp else 32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(if (isTV) 24.dp else 16.dp)
                        ) {
                            Text(
                                text = "Bonjour Alex",
                                style = MaterialTheme.typography.headlineMedium,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontSize = if (isTV) 32.sp else 24.sp,
                                textAlign = TextAlign.Center
                            )
                            Text(
                                text = "Comment puis-je t'aider à trouver ton prochain film ou série préféré ?",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.Gray,
                                fontSize = if (isTV) 20.sp else 16.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // Indexed by position, so a removal shifts later entries. Request entries and
                // errors have null recommendations; replies from onSuccess always carry a list,
                // which may be empty.
                items(conversationHistory.size) { index ->
                    val item = conversationHistory[index]
                    // User message
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Every entry shows its message as centered text: the request text, the
                        // reply text or the error text.
                        Text(
                            text = item.message,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.LightGray,
                            fontSize = if (isTV) 18.sp else 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // Shown from the moment the request is added until onLoading(false)
                        // replaces the entry with an unflagged copy.
                        if (item.isLoading) {
                            LoadingBubbles()
                        }

                        // A non-null list marks a server reply. An empty list shows only the AI
                        // label; a non-empty one shows a card that repeats the reply message above
                        // the label, followed by one card per recommendation.
                        if (item.recommendations != null) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 8.dp)
                            ) {
                                // A reply whose recommendations array was absent or had zero
                                // elements lands here.
                                if(item.recommendations.isEmpty())
                                {
                                    Text(
                                        text = "Données générées par IA",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color.Gray,
                                        fontSize = if (isTV) 14.sp else 10.sp
                                    )
                                }
                                else
                                {
                                    // A non-empty reply gets its message again inside this card,
                                    // in addition to the centered text above.
                                    Card(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .wrapContentHeight(),
                                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1E2838)),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(if (isTV) 16.dp else 12.dp),
                                            verticalArrangement = Arrangement.spacedBy(if (isTV) 8.dp else 6.dp)
                                        ) {
                                            // Title
                                            Text(
                                                text = item.message,
                                                style = MaterialTheme.typography.bodyLarge,
                                                color = Color.LightGray,
                                                fontSize = if (isTV) 18.sp else 14.sp,
                                                lineHeight = if (isTV) 24.sp else 18.sp
                                            )

                                            Text(
                                                text = "Données générées par IA",
                                                style = MaterialTheme.typography.labelSmall,
                                                color = Color.Gray,
                                                fontSize = if (isTV) 14.sp else 10.sp
                                            )
                                        }
                                    }
                                }
                            }
                            // Recommendations
                            item.recommendations.forEach { rec ->
                                RecommendationCard(
                                    recommendation = rec,
                                    isTV = isTV,
                                    onClick = {
                                        if (!rec.id.isNullOrEmpty()) {
                                            // Reached only with a non-empty id. The parser turns a
                                            // missing id into "", so such a card does nothing when
                                            // clicked. Example: id "42" with type "movies" becomes
                                            // the route "item_details/42/movies"; the three
                                            // Boolean flags do not reach the route.
                                            navController.navigate(
                                                Screen.WatchLaterDescription.createRoute(
                                                    id = rec.id,
                                                    type = rec.type,
                                                    heartbeat = true,
                                                    favorite = true,
                                                    watchlater = false
                                                )
                                            )
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Three dots animated from one infinite transition. Each grows from 1x to 1.5x in 600 ms and
 * shrinks back, so a full pulse takes 1200 ms.
 */
@Composable
fun LoadingBubbles() {
    // One transition drives all three animations, so they share a clock, and the start offsets
    // below keep them apart.
    val infiniteTransition = rememberInfiniteTransition(label = "loading")
    val scale1 by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale1"
    )
    // The 200 ms start offset puts this dot a third of a half-cycle behind the first.
    val scale2 by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(200)
        ),
        label = "scale2"
    )
    // With 400 ms of offset, the three dots start in turn and read as a wave.
    val scale3 by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
            initialStartOffset = StartOffset(400)
        ),
        label = "scale3"
    )
    // The 8 dp spacing is fixed and does not depend on isTV.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // scale is applied before background, so the drawn circle grows beyond its 12 dp layout
        // box without moving its neighbours.
        Box(
            modifier = Modifier
                .size(12.dp)
                .scale(scale1)
                .background(Color(0xFF00D9FF), CircleShape)
        )
        Box(
            modifier = Modifier
                .size(12.dp)
                .scale(scale2)
                .background(Color(0xFF00D9FF), CircleShape)
        )
        Box(
            modifier = Modifier
                .size(12.dp)
                .scale(scale3)
                .background(Color(0xFF00D9FF), CircleShape)
        )
    }
}

/**
 * Sizes and colors a recommendation card by whether cover holds text, then shows the title and
 * type. The cover string itself is never drawn.
 */
@Composable
fun RecommendationCard(recommendation: Recommendation, isTV: Boolean, onClick: () -> Unit) {
    // Both null and "" count as no image. The parser turns an absent, null or non-string cover
    // into null.
    val hasImage = recommendation.cover != null && recommendation.cover.isNotEmpty()
    // Example: a card with a cover on a phone is 130 dp tall, and one without a cover on a TV is
    // 100 dp.
    val cardHeight = if (hasImage) {
        if (isTV) 180.dp else 130.dp
    } else if (isTV) {
        100.dp
    } else {
        70.dp
    }

    // The click handler goes to the outer wrapper; the inner Card has no click of its own.
    AdaptiveFocusableCard(
        onClick = onClick,
        isTV = isTV
    ) {
        // The height is fixed, so a long title is cut by the maxLines rule below rather than
        // growing the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (hasImage) Color(0xFF1A2942) else Color(0xFF2D3E50)
            )
        ) {
            // Content is centered vertically inside the fixed height.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (isTV) 16.dp else 12.dp),
                verticalArrangement = Arrangement.Center
            ) {
                // Three lines fit only in the taller image-sized card; the shorter card allows
                // one.
                Text(
                    text = recommendation.title,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (isTV) 18.sp else 14.sp,
                    maxLines = if (hasImage) 3 else 1
                )
                // Shows the type string exactly as the server sent it.
                Text(
                    text = recommendation.type,
                    color = Color.Gray,
                    fontSize = if (isTV) 14.sp else 11.sp
                )
            }
        }
    }
}

/**
 * Posts one chat request and reports the outcome through callbacks. onLoading(true) and the
 * success path's onLoading(false) run on the IO dispatcher; onSuccess, onError and the catch
 * block's onLoading(false) run on Main. Every path that reaches onSuccess or onError first calls
 * onLoading(false).
 */
suspend fun sendChatRequest(
    context: Context,
    message: String,
    type: String,
    onLoading: (Boolean) -> Unit,
    onSuccess: (ChatMessage) -> Unit,
    onError: (String) -> Unit
) = withContext(Dispatchers.IO) {
    // The try covers building, sending and parsing, so a network failure and malformed JSON both
    // end in the same catch.
    try {
        // Called before any network work, so the caller's entry stays flagged for the whole call.
        onLoading(true)

        // A new client with 30-second connect, read and write timeouts is built on each call.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // The body is a two-field object, for example {"message":"Nouveautés","type":"films"}.
        val jsonBody = JSONObject().apply {
            put("message", message)
            put("type", type)
        }

        // The explicit UTF-8 charset keeps accented text intact in transit.
        val requestBody = jsonBody.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        // ServerSetting.url is given the endpoint string, and the request is sent to whatever URL
        // it returns.
        val request = Request.Builder()
            .url(ServerSetting.url("https://api.streaming.example/recommend"))
            .post(requestBody)
            .build()

        // execute blocks, which this IO context allows. use closes the response on every path,
        // including when parsing throws.
        client.newCall(request).execute().use { response ->
            onLoading(false)

            // Any status outside 2xx skips parsing and reports the code and reason phrase.
            if (response.isSuccessful) {
                // A missing body becomes "". JSONObject("") then throws, so the catch reports a
                // network error even though the HTTP call succeeded.
                val responseBody = response.body?.string() ?: ""
                val jsonResponse = JSONObject(responseBody)

                // A missing status defaults to "", which fails the check below.
                val status = jsonResponse.optString("status", "")
                // Only the exact string "success" is accepted. Any other value, or none, gives the
                // generic invalid-response error.
                if (status == "success") {
                    val responseMessage = jsonResponse.optString("message", "")
                    // optJSONArray returns null when the key is missing or not an array, and the
                    // loop is then skipped.
                    val recommendationsArray: JSONArray? = jsonResponse.optJSONArray("recommendations")
                    val recommendations = mutableListOf<Recommendation>()

                    // With no array, or an array with zero elements, the reply still succeeds with
                    // an empty list.
                    if (recommendationsArray != null) {
                        for (i in 0 until recommendationsArray.length()) {
                            // getJSONObject throws if an element is not an object. The whole
                            // request then fails in the catch, and the items parsed so far are
                            // dropped.
                            val recJson = recommendationsArray.getJSONObject(i)
                            // Log.d rejects a null message, and "cover" may be absent
                            Log.d("item image", recJson.optString("cover", null) ?: "")

                            // Missing id, title or type become "". cover uses opt with a safe
                            // cast, so an absent key, JSON null or a non-string value all become
                            // null.
                            recommendations.add(
                                Recommendation(
                                    id = recJson.optString("id", ""),
                                    title = recJson.optString("title", ""),
                                    type = recJson.optString("type", ""),
                                    cover = recJson.opt("cover") as? String
                                )
                            )
                        }
                    }

                    // The callbacks write Compose state, and this block runs them on the main
                    // dispatcher.
                    withContext(Dispatchers.Main) {
                        onSuccess(
                            ChatMessage(
                                message = responseMessage,
                                recommendations = recommendations,
                                isLoading = false
                            )
                        )
                    }
                } else {
                    // The HTTP call succeeded but the status check failed; loading was already
                    // cleared.
                    withContext(Dispatchers.Main) {
                        onError("Réponse invalide du serveur")
                    }
                }
            } else {
                // For example, a 500 response produces "Erreur: 500" followed by the server's
                // reason phrase, which may be empty.
                withContext(Dispatchers.Main) {
                    onError("Erreur: ${response.code} ${response.message}")
                }
            }
        }
    } catch (e: Exception) {
        // Logged with the throwable so the stack trace is kept. The user sees only e.message, and
        // a null message prints as "null".
        Log.e("ChatbotScreen", "Error sending request", e)
        // onLoading(false) is repeated here because the exception may come before the response
        // path cleared the flag.
        withContext(Dispatchers.Main) {
            onLoading(false)
            onError("Erreur réseau: ${e.message}")
        }
    }
}

/** One entry of the conversation: a request (loading while its reply is pending) or a reply. */
data class ConversationItem(
    val message: String,
    val isLoading: Boolean = false,
    val recommendations: List<Recommendation>? = null,
    val errorMessage: String? = null,
    val botResponse: ChatMessage? = null
)

/**
 * The parsed result of a successful reply. sendChatRequest always builds it with isLoading false
 * and a non-null, possibly empty list.
 */
data class ChatMessage(
    val message: String,
    val recommendations: List<Recommendation>,
    val isLoading: Boolean
)

/**
 * Built only in sendChatRequest, where id is never null but may be "". title and type default to
 * "", and cover is null unless the server sent a string.
 */
data class Recommendation(
    val id: String?,
    val title: String,
    val type: String,
    val cover: String?
)

/** Routes opened from the chatbot. */
object Screen {
    // A recommendation opens the item's details; the server gives its type as movies/series.
    object WatchLaterDescription {
        /**
         * Only id and type go into the route string; heartbeat, favorite and watchlater do not
         * affect it.
         */
        fun createRoute(id: String, type: String, heartbeat: Boolean, favorite: Boolean, watchlater: Boolean) =
            "item_details/$id/$type"
    }
}

/**
 * Shows the assistant icon, tinted in the loading dots' color, next to the "Assistant IA" title.
 * The sizes grow on TV.
 */
@Composable
fun chatbotTopRow(isTV: Boolean) {
    // The spacing follows the same TV/phone split as the enclosing title row.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (isTV) 12.dp else 8.dp)
    ) {
        // The tint replaces the drawable's own colors with a single cyan.
        Icon(
            painter = painterResource(id = R.drawable.ic_chatbot),
            contentDescription = "Chatbot",
            tint = Color(0xFF00D9FF),
            modifier = Modifier.size(if (isTV) 32.dp else 24.dp)
        )
        // The bold title sits to the right of the icon.
        Text(
            text = "Assistant IA",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = if (isTV) 22.sp else 18.sp
        )
    }
}

/**
 * Renders the two type options. Each click passes its key up, and styling comes only from
 * comparing selectedType with that key, so the parent's state is the single source of truth.
 */
@Composable
fun ChatbotFilmsSeriesSelector(isTV: Boolean, selectedType: String, onTypeSelected: (String) -> Unit) {
    // The two options sit side by side with TV-dependent spacing.
    Row(horizontalArrangement = Arrangement.spacedBy(if (isTV) 8.dp else 4.dp)) {
        // Pairs are (request key, label). The key, not the label, is stored and sent to the
        // server.
        listOf("films" to "Films", "series" to "Séries").forEach { (type, label) ->
            AdaptiveFocusableCard(
                onClick = { onTypeSelected(type) },
                isTV = isTV
            ) {
                // The blue background and bold weight mark the chip whose key equals selectedType;
                // any other value leaves both chips grey.
                Text(
                    text = label,
                    color = if (selectedType == type) Color.White else Color.Gray,
                    fontWeight = if (selectedType == type) FontWeight.Bold else FontWeight.Normal,
                    fontSize = if (isTV) 18.sp else 14.sp,
                    modifier = Modifier
                        .background(
                            if (selectedType == type) Color(0xFF3B82F6) else Color(0xFF1E2838),
                            RoundedCornerShape(16.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
    }
}

/** A suggestion that sends its own text as the first request, as the send button does. */
@Composable
fun ChatbotSuggestionChip(
    text: String,
    isTV: Boolean,
    coroutineScope: CoroutineScope,
    context: Context,
    conversationHistory: SnapshotStateList<ConversationItem>,
    showWelcomeMessage: Boolean,
    selectedType: String,
    onSelectedTypeChange: (String) -> Unit
) {
    // Unlike the typed path, this click does not check for a pending request and does not hide the
    // welcome item. Chips are rendered only while the history is empty, so after the first tap
    // they are gone.
    AdaptiveFocusableCard(
        onClick = {
            // A suggestion about series asks for series.
            val type = if (text.contains("Séries")) "series" else selectedType
            onSelectedTypeChange(type)
            conversationHistory.add(ConversationItem(message = text, isLoading = true))
            coroutineScope.launch {
                // onSuccess and onError here only add entries, without looking for a flagged one.
                // Because onLoading(false) runs first, the suggestion entry stays and the reply or
                // error follows it, as on the typed path.
                sendChatRequest(
                    context = context,
                    message = text,
                    type = type,
                    onLoading = { loading ->
                        val lastIndex = conversationHistory.indexOfLast { it.isLoading }
                        if (lastIndex != -1) conversationHistory[lastIndex] = conversationHistory[lastIndex].copy(isLoading = loading)
                    },
                    onSuccess = { chatMessage ->
                        conversationHistory.add(ConversationItem(message = chatMessage.message, recommendations = chatMessage.recommendations))
                    },
                    onError = { error -> conversationHistory.add(ConversationItem(message = error)) }
                )
            }
        },
        isTV = isTV
    ) {
        // The chip shows its phrase, and that same text is sent as the request message.
        Text(
            text = text,
            color = Color.White,
            fontSize = if (isTV) 16.sp else 13.sp,
            modifier = Modifier
                .background(Color(0xFF1E2838), RoundedCornerShape(20.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}
