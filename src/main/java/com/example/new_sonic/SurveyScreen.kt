/*
 * Builds a content-request form screen in Compose and sends its answers as JSON over HTTP.
 * SurveyScreen keeps every form value in remembered MutableState objects and passes the same
 * objects to the item composables of a LazyColumn, so children read and write shared state rather
 * than returning values. The submit item gets those states plus a coroutine scope, and
 * submitSurvey turns submitCustomRequest's callbacks into writes on isLoading, showSuccess and
 * errorMessage. Setting showSuccess makes SurveyScreen show SuccessDialog, which dismisses itself
 * after two seconds and pops the back stack. Sizes, paddings and font sizes switch on an isTV flag
 * throughout.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Lays out a Scaffold with a dark top bar whose body is a scrolling list of form items, with the
 * success dialog drawn over it. Form values are remembered here, so they survive recomposition but
 * reset when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SurveyScreen(navController: NavController) {
    val context = LocalContext.current
    // Evaluated once when the screen enters composition, so the phone or TV layout does not flip
    // on later recompositions.
    val isTV = remember { context.isTvDevice() }
    // Coroutines launched in this scope are cancelled when SurveyScreen leaves composition, so a
    // submission running in it would stop if the user navigates away.
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Variables pour le suivi des données du formulaire
    val selectedContentType = remember { mutableStateOf<String?>(null) }
    // Starts empty and is shared by the title field and the example-requests item.
    val contentTitle = remember { mutableStateOf("") }
    val selectedLanguage = remember { mutableStateOf<String?>(null) }
    val selectedGenre = remember { mutableStateOf<String?>(null) }
    val additionalNotes = remember { mutableStateOf("") }
    val languageExpanded = remember { mutableStateOf(false) }
    val genreExpanded = remember { mutableStateOf(false) }
    // isLoading, showSuccess and errorMessage are written by submitSurvey's callbacks; a non-null
    // errorMessage adds the error item, and a true showSuccess shows the dialog.
    val isLoading = remember { mutableStateOf(false) }
    val showSuccess = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Options pour les menus
    val languages = listOf("Français", "English", "العربية", "Español", "Deutsch", "Italiano", "Português")
    // These lists are not wrapped in remember, so they are rebuilt on each recomposition of
    // SurveyScreen; the genre list goes to GenreSelector as is.
    val genres = listOf(
        "Action", "Comédie", "Drame", "Horreur", "Science-Fiction",
        "Romance", "Thriller", "Aventure", "Animation", "Documentaire",
        "Crime", "Fantastique"
    )

    // Exemples de demandes
    val exampleRequests = listOf(
        "Ajouter le dernier film Marvel",
        "Demander la nouvelle saison de Money Heist",
        "Chercher une comédie romantique française"
    )

    // The same dark colour is set on the top bar, the Scaffold container and the inner Box.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    surveyTopBarTitle(isTV)
                },
                navigationIcon = {
                    surveyTopBarNavigation(navController, isTV)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0A1628)
                )
            )
        },
        containerColor = Color(0xFF0A1628)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A1628))
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Formulaire de demande de contenu
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = if (isTV) 48.dp else 24.dp),
                state = listState,
                contentPadding = PaddingValues(vertical = if (isTV) 32.dp else 24.dp),
                verticalArrangement = Arrangement.spacedBy(if (isTV) 24.dp else 20.dp)
            ) {
                // Titre
                item {
                    surveyHeadlineItem(isTV)
                }

                // Description
                item {
                    surveyDescriptionItem(isTV)
                }

                // Sélection du type de contenu
                item {
                    // A new ContentTypeQuestionItem is built on each recomposition of this item,
                    // and its QuestionContentType member runs with that object as receiver.
                    with(ContentTypeQuestionItem(isTV, selectedContentType)) { QuestionContentType() }
                }

                // Titre du contenu
                item {
                    SurveyTitleItem(isTV, contentTitle)
                }

                // Genre
                item {
                    // GenreSelector gets both the expanded flag and the selected genre, so opening
                    // the menu and picking a value both go through these shared states.
                    with(GenreSelector(isTV, genreExpanded, selectedGenre, genres)) { Content() }
                }

                // Notes additionnelles
                item {
                    surveyNotesItem(isTV, additionalNotes)
                }

                // Exemples de demandes
                item {
                    ExampleRequestsItem(isTV, contentTitle, exampleRequests)
                }

                // Message d'erreur
                if (errorMessage.value != null) {
                    // The error item exists only while errorMessage holds text; once it is cleared
                    // the item leaves the list and the items below move up.
                    item {
                        ErrorMessageItem(isTV, errorMessage)
                    }
                }

                // Bouton de soumission
                item {
                    // Receives every form state and the coroutine scope, then invoke runs with the
                    // built object as receiver.
                    with(SurveySubmitButtonItem(coroutineScope, context,  isTV, selectedContentType, contentTitle, selectedLanguage, selectedGenre, additionalNotes, isLoading, showSuccess, errorMessage)) { invoke() }
                }

                // Bouton de retour
                item {
                    surveyBackButtonItem(navController, isTV)
                }

                // Espace en bas
                item {
                    surveyBottomSpacerItem(isTV)
                }
            }

            // Boîte de dialogue de succès
            if (showSuccess.value) {
                // onDismiss clears showSuccess before popping, which removes the dialog from
                // composition and cancels its pending timer.
                SuccessDialog(
                    isTV = isTV,
                    onDismiss = {
                        showSuccess.value = false
                        navController.popBackStack()
                    }
                )
            }
        }
    }
}

/**
 * Pops a card in with a spring scale from 0 to 1, then calls onDismiss after 2000 ms. If the user
 * dismisses first, the caller in SurveyScreen sets showSuccess to false, the dialog leaves
 * composition and the LaunchedEffect is cancelled, so the delayed call does not run.
 */
@Composable
fun SuccessDialog(
    isTV: Boolean,
    onDismiss: () -> Unit
) {
    // Starts at 0 so the first frame draws the card at zero size; setting it to 1 in the effect
    // gives animateFloatAsState a new target to spring toward.
    val scale = remember { mutableStateOf(0f) }

    // Keyed on Unit, so it runs once each time the dialog enters composition.
    LaunchedEffect(Unit) {
        scale.value = 1f
        delay(2000)
        onDismiss()
    }

    // Medium bouncy damping makes the card overshoot past full size before settling, and low
    // stiffness slows the whole motion.
    val animatedScale by animateFloatAsState(
        targetValue = scale.value,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "scaleAnimation"
    )

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .width(if (isTV) 400.dp else 300.dp)
                .scale(animatedScale),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1A2942)
            )
        ) {
            successDialogContent(isTV)
        }
    }
}

// Fonction pour soumettre une demande de contenu personnalisée
suspend fun submitCustomRequest(
    context: Context,
    contentType: String,
    title: String,
    language: String,
    genre: String?,
    notes: String,
    onLoading: (Boolean) -> Unit,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // The blocking network call runs on the IO dispatcher. onLoading(true) here and
    // onLoading(false) in the response branch are called on that IO thread, while onSuccess,
    // onError and the catch path's onLoading(false) switch to Main.
    withContext(Dispatchers.IO) {
        // Any exception from building or executing the call, such as a 30-second timeout or an
        // unreachable host, lands in the catch below, as does one thrown by the callbacks.
        try {
            onLoading(true)

            // Construction du client OkHttp
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            // Création du corps JSON
            val json = JSONObject().apply {
                put("content_type", contentType)
                put("title", title)
                // A null genre is sent as an empty string, not left out or sent as JSON null.
                put("genre", genre ?: "")
                put("additional_notes", notes)
            }

            // Envoi de la requête à l'endpoint approprié
            val mediaType = "application/json; charset=utf-8".toMediaType()
            // The body is the object's compact JSON text, e.g.
            // {"content_type":"…","title":"Dune","genre":"","additional_notes":""}; org.json does
            // not promise key order.
            val requestBody = json.toString().toRequestBody(mediaType)

            // The target address goes through ServerSetting.url before the request is built.
            val request = Request.Builder()
                .url(ServerSetting.url("https://api.media-portal.example/survey"))
                .post(requestBody)
                .build()

            // execute blocks until the response headers arrive, and use closes the response when
            // the block ends; the body is never read.
            client.newCall(request).execute().use { response ->
                onLoading(false)

                // isSuccessful is true for codes 200 to 299. A 404 becomes "Erreur 404: " followed
                // by the status message, which can be empty on HTTP/2.
                if (response.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        onSuccess()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onError("Erreur ${response.code}: ${response.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // The tag differs from this function's name, so logcat filters must use
            // "CustomRequestScreen".
            Log.e("CustomRequestScreen", "Error submitting request", e)
            withContext(Dispatchers.Main) {
                onLoading(false)
                // An exception without a message falls back to a fixed French text so the error
                // item still has something to show.
                onError(e.message ?: "Erreur lors de l'envoi de la demande")
            }
        }
    }
}

// Sends the request through submitCustomRequest and reports back into the form's states.
suspend fun submitSurvey(
    context: Context,
    contentType: String,
    contentTitle: String,
    language: String?,
    genre: String?,
    notes: String,
    isLoading: MutableState<Boolean>,
    showSuccess: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) = submitCustomRequest(
    context = context,
    contentType = contentType,
    title = contentTitle,
    language = language ?: "",
    genre = genre,
    notes = notes,
    onLoading = { isLoading.value = it },
    onSuccess = {
        errorMessage.value = null
        showSuccess.value = true
    },
    onError = { errorMessage.value = it }
)

/**
 * Top bar title; only the font size changes between TV and phone.
 */
@Composable
fun surveyTopBarTitle(isTV: Boolean) {
    Text(
        text = "Demande de contenu",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = if (isTV) 24.sp else 20.sp
    )
}

/**
 * popBackStack returns false when there is nothing to pop, and that result is ignored.
 */
@Composable
fun surveyTopBarNavigation(navController: NavController, isTV: Boolean) {
    TextButton(
        onClick = { navController.popBackStack() },
        modifier = Modifier.padding(start = if (isTV) 8.dp else 4.dp)
    ) {
        Icon(
            imageVector = Icons.Filled.ArrowBackIosNew,
            contentDescription = "Retour",
            tint = Color.Gray,
            modifier = Modifier.size(if (isTV) 28.dp else 20.dp)
        )
    }
}

/**
 * The LazyItemScope receiver is unused in the body but lets this be called only inside a list item
 * block, as with the other survey item functions.
 */
@Composable
fun LazyItemScope.surveyHeadlineItem(isTV: Boolean) {
    Text(
        text = "Vous ne trouvez pas un film ou une série ?",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        fontSize = if (isTV) 28.sp else 22.sp
    )
}

@Composable
fun LazyItemScope.surveyDescriptionItem(isTV: Boolean) {
    Text(
        text = "Dites-nous ce que vous aimeriez regarder et nous l'ajouterons.",
        color = Color.Gray,
        fontSize = if (isTV) 18.sp else 14.sp
    )
}

/**
 * Controlled field: each keystroke writes the shared state, and the shown text comes back from it
 * on recomposition.
 */
@Composable
fun LazyItemScope.surveyNotesItem(isTV: Boolean, additionalNotes: MutableState<String>) {
    Column {
        Text(
            "Notes additionnelles (optionnel)",
            color = Color.White,
            fontSize = if (isTV) 18.sp else 16.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = if (isTV) 12.dp else 10.dp)
        )
        // Fixed height of 120 dp on TV and 100 dp on phone; the text length is not limited.
        OutlinedTextField(
            value = additionalNotes.value,
            onValueChange = { additionalNotes.value = it },
            modifier = Modifier.fillMaxWidth().height(if (isTV) 120.dp else 100.dp),
            placeholder = { Text("Année, acteurs, saison...", color = Color.White.copy(alpha = 0.7f)) },
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = Color.White,
                focusedIndicatorColor = Color(0xFF2196F3),
                unfocusedIndicatorColor = Color.White.copy(alpha = 0.5f),
            )
        )
    }
}

/**
 * Pops the back stack like the top-bar arrow, through AdaptiveFocusableCard given full width.
 */
@Composable
fun LazyItemScope.surveyBackButtonItem(navController: NavController, isTV: Boolean) {
    AdaptiveFocusableCard(
        onClick = { navController.popBackStack() },
        modifier = Modifier.fillMaxWidth(),
        isTV = isTV
    ) {
        Text(
            text = "Retour",
            color = Color(0xFF7A8B9C),
            fontSize = if (isTV) 18.sp else 16.sp,
            modifier = Modifier.padding(if (isTV) 16.dp else 12.dp)
        )
    }
}

/**
 * Adds to the list's bottom content padding and item gap: on a phone, 20 dp gap + 32 dp spacer +
 * 24 dp padding leaves 76 dp below the back button.
 */
@Composable
fun LazyItemScope.surveyBottomSpacerItem(isTV: Boolean) {
    Spacer(modifier = Modifier.height(if (isTV) 48.dp else 32.dp))
}

/**
 * Runs inside the Card's ColumnScope; the inner Column fills the card width and centres its
 * children.
 */
@Composable
fun ColumnScope.successDialogContent(isTV: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(if (isTV) 32.dp else 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(if (isTV) 16.dp else 12.dp)
    ) {
        // contentDescription is null because the text below carries the message.
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = Color(0xFF00FFC5),
            modifier = Modifier.size(if (isTV) 64.dp else 48.dp)
        )
        Text(
            text = "Demande envoyée !",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = if (isTV) 22.sp else 18.sp
        )
        Text(
            text = "Merci, nous vous informerons dès que le contenu sera disponible.",
            color = Color.Gray,
            fontSize = if (isTV) 16.sp else 14.sp,
            textAlign = TextAlign.Center
        )
    }
}
