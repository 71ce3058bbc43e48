/*
 * Builds the activation screen, which shows a background, device identifiers in the top corner,
 * and a card with a code field, a Login button and a Recover button. Login sends the typed code
 * and the device identifiers to ApiService.loginWithCode. On success it stores the returned
 * account and bouquet data in the "AppPrefs" preferences, reconciles the per-bouquet "id_bool_map"
 * and navigates to "home". Recover asks ApiService.restoreWithDeviceId for a code tied to the
 * device, puts that code into the field and then runs the same login path. The code and both
 * loading flags live as MutableState in LoginScreen and are shared by reference with the content
 * helpers, so the field, the buttons and the coroutines all read and write the same values.
 */
package com.example.new_sonic

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds all screen state and wires the three cards to login and restore. The network work runs in
 * coroutineScope, which Compose cancels when this screen leaves composition.
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    // Computed once and kept by remember, then passed to every AdaptiveFocusableCard.
    val isTV = remember { isTvDevice(context) }
    val coroutineScope = rememberCoroutineScope()
    // focusRequester goes to the code field and is requested at start and whenever its card is
    // clicked; loginFocusRequester is attached to the Login card.
    val focusRequester = remember { FocusRequester() }
    val loginFocusRequester = remember { FocusRequester() }

    // The state objects are kept as well as the delegated variables so they can be handed to the
    // content helpers, which write through .value to the same state that the buttons read.
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val loadingLoginState = remember { mutableStateOf(false) }
    var loadingLogin by loadingLoginState
    val loadingRecoverState = remember { mutableStateOf(false) }
    var loadingRecover by loadingRecoverState

    // Placeholder text that stays on screen until the LaunchedEffect below replaces it.
    var macAddress by remember { mutableStateOf("Fetching...") }
    var macAddress2 by remember { mutableStateOf("Fetching...") }
    var androidId by remember { mutableStateOf("Fetching...") }

    val apiService = remember { ApiService(context) }

    // Keyed on Unit, so it runs once when the screen first enters composition. Identifiers are
    // converted with toString, so a null result becomes the text "null", which the info column
    // hides.
    LaunchedEffect(Unit) {
        // Request focus for keyboard
        focusRequester.requestFocus()

        // Fetch device info once
        androidId = getAndroidId(context).toString()
        macAddress = getMacAddress().toString()
        macAddress2 = getTvBoxMacAddress().toString()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Background Image
        Image(
            painter = painterResource(id = R.drawable.login_background),
            contentDescription = "Login Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // ✅ Device Info - Responsive positioning
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // MAC Address 2
            if (macAddress2.isNotBlank() && macAddress2 != "null") {
                // Only the second MAC is displayed. A row is hidden when its value is blank or the
                // literal text "null".
                InfoRow(R.drawable.mac_adress, "MAC Address", macAddress2)
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Android ID
            if (androidId.isNotBlank() && androidId != "null") {
                InfoRow(R.drawable.android_id, "Android ID", androidId)
            }
        }

        // ✅ Main Content - Responsive layout
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .imePadding() // ✅ Push content when keyboard opens
                .navigationBarsPadding() // ✅ Avoid navigation bar
                .verticalScroll(rememberScrollState()), // ✅ Scrollable for small screens
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Activation Card - Responsive sizing
            Card(
                modifier = Modifier
                    .widthIn(max = 400.dp) // ✅ Max width for large screens
                    .padding(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color.Transparent
                )
            ) {
                // spacedBy puts equal 20.dp gaps between the logo and the three cards below it.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Logo - Responsive sizing
                    Image(
                        painter = painterResource(id = R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier.size(120.dp)
                    )

                    // Activation Code Fields
                    AdaptiveFocusableCard(
                        onClick = { focusRequester.requestFocus() },
                        isTV = isTV
                    ) {
                        // The field writes into codeState and, through performLogin, can start a
                        // login that toggles loadingLoginState.
                        loginFieldsContent(
                            focusRequester = focusRequester,
                            coroutineScope = coroutineScope,
                            context = context,
                            navController = navController,
                            apiService = apiService,
                            code = codeState,
                            loadingLogin = loadingLoginState
                        )
                    }

                    // Login Button
                    AdaptiveFocusableCard(
                        onClick = {
                            Log.d("login","clicked")
                            coroutineScope.launch {
                            // Reads code when the click happens, so the latest typed value is
                            // sent. setLoading writes loadingLogin, which the button content
                            // observes.
                            login(
                                context = context,
                                navController = navController,
                                apiService = apiService,
                                code = code,
                                setLoading = { loadingLogin = it }
                            )
                        }
                        },
                        focusRequester = loginFocusRequester,
                        isTV = isTV
                    ) {
                        // Receives the state object rather than its value, so the button
                        // recomposes whenever loading changes.
                        loginButtonContent(loadingLoginState)
                    }

                    // Recover Button
                    AdaptiveFocusableCard(
                        modifier = Modifier
                            .padding(8.dp)
                            .width(100.dp)
                            .height(40.dp),
                        onClick = {
                            coroutineScope.launch {
                                // setCode fills the field with the restored code before restore
                                // calls login. Because restore hands its own setLoading to login,
                                // the Recover button shows progress for that login, not the Login
                                // button.
                                restore(
                                    context = context,
                                    navController = navController,
                                    apiService = apiService,
                                    setCode = { code = it },
                                    setLoading = { loadingRecover = it }
                                )
                            }
                        },
                        isTV = isTV
                    ) {
                        recoverButtonContent(loadingRecoverState)
                    }
                }
            }
        }
    }
}
/**
 * Sends the code with the device identifiers and, on success, stores account data and navigates to
 * home. Loading is set to true at once and cleared on every exit path.
 */
private suspend fun login(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: String,
    setLoading: (Boolean) -> Unit
) {
    setLoading(true)

    // This return happens before the try, so the finally block does not run and loading has to be
    // cleared here by hand.
    if (!isNetworkAvailable(context)) {
        showSnackbar(context, "No internet connection")
        setLoading(false)
        return
    }

    try {
        val androidId= getAndroidId(context)
        val macAddress= getMacAddress()
        // A MAC equal to this fixed value is treated as absent, so no key is sent for it.
        val processedMac1= if (macAddress != "02:00:00:00:00:00") macAddress else null
        val macAddress2= getTvBoxMacAddress()
        val processedMac2= if (macAddress2 != "02:00:00:00:00:00") macAddress2 else null

        // Example: code "123" with only an Android ID "abc" available yields {username=123,
        // app=sonic, device_id=abc}. The key spellings must stay exactly as written.
        val requestParams = mutableMapOf("username" to code, "app" to "sonic")

            // Add optional parameters if they are not null
        androidId?.let { requestParams["device_id"] = it }
        processedMac1?.let { requestParams["mac_adress"] = it }
        processedMac2?.let { requestParams["mac_adress2"] = it }

            // If the result is not a Map, this cast throws, and the catch shows the error in a
            // toast.
            val data = apiService.loginWithCode(requestParams) as Map<String, Any>

            // The password entry is filtered out before the response is logged.
            Log.d("API_RESPONSE", data.filterKeys { it != "password" }.toString())

            // Only a Boolean true counts as success; the string "true" or the number 1 falls
            // through to the failure message.
            if (data["success"] == true) {
                val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

                // A missing or non-map bouquet becomes empty. That leaves bouquet_ids empty and
                // strips every entry from an existing id_bool_map below.
                val bouquetMap = data["bouquet"] as? Map<*, *> ?: emptyMap<Any, Any>()

                // Each value is coerced to Int: 7, 7.9 and "7" all give 7, because the Double
                // branch truncates toward zero. Values such as "x" or null are dropped.
                val bouquetIds: List<Int> = bouquetMap.values.mapNotNull { value ->
                    when (value) {
                        is Int -> value
                        is Double -> value.toInt()
                        is Number -> value.toInt()
                        is String -> value.toIntOrNull()
                        else -> null
                    }
                }

                // Absent or mistyped fields are stored as 0, "" or false. apply() writes to disk
                // in the background, but later reads through these preferences see the new values
                // at once.
                prefs.edit().apply {
                    putInt("user_id", (data["user_id"] as? Number)?.toInt() ?: 0)
                    putString("exp_date", data["exp_date"] as? String ?: "")
                    putString("username", data["username"] as? String ?: "")
                    putString("password", data["password"] as? String ?: "")
                    putString("activation_code", code)
                    // Serialises the whole bouquet map with its original keys and values, not just
                    // the parsed ids.
                    putString("bouquet_names", JSONObject(bouquetMap).toString())
                    // Stored as a set, so order and duplicate ids are lost.
                    putStringSet("bouquet_ids", bouquetIds.map { it.toString() }.toSet())
                    putBoolean("demo", data["demo"] as? Boolean ?: false)
                    apply()
                }

                // An absent or empty map is built fresh; otherwise the stored map is reconciled so
                // that flags the user already has are kept.
                val idBoolMapString = prefs.getString("id_bool_map", null)

                if (idBoolMapString.isNullOrEmpty()) {
                    initializeMapWithDefaults(context, prefs, bouquetIds)
                } else {
                    updateIdBoolMap(context, prefs, bouquetIds)
                }

                // Popping "login" inclusively removes this screen from the back stack, so Back
                // from home does not return here.
                navController.navigate("home") {
                    popUpTo("login") { inclusive = true }
                }

            } else {
                // The server's message is preferred; any non-null value is shown via toString.
                val message = data["message"]?.toString() ?: "Login failed. Please check your activation code."
                showSnackbar(context, message)
            }


    } catch (e: Exception) {
        // Show a snackbar on error
        showSnackbar(context, "Error during login: ${e.message}")
        Log.e("LOGIN_ERROR", "Login failed", e) // Log the full error for debugging
    } finally {
        // Also runs after a successful navigate and after every caught error.
        setLoading(false) // Always set loading to false in finally block
    }
}

/**
 * Initialize a new id_bool_map with all bouquet IDs from login set to true
 */
private fun initializeMapWithDefaults(
    context: Context,
    prefs: android.content.SharedPreferences,
    bouquetIds: List<Int>
) {
    // Example: ids [3, 5] give {"3":true,"5":true}. Whatever was stored under id_bool_map is
    // replaced.
    val idBoolMap = bouquetIds.associate { it.toString() to true }
    val jsonString = JSONObject(idBoolMap).toString()
    prefs.edit().putString("id_bool_map", jsonString).apply()
}

/**
 * Reconciles the stored flags with the current bouquet list. Ids no longer present are removed,
 * new ids get true, and existing ids keep their flag. Example: stored {"1":false,"2":true} with
 * ids [2,3] becomes {"2":true,"3":true}.
 */
private fun updateIdBoolMap(
    context: Context,
    prefs: SharedPreferences,
    bouquetIds: List<Int>
) {
    // The "{}" default makes a missing key parse as an empty map, so every id is then added as
    // true.
    val idBoolMapString = prefs.getString("id_bool_map", "{}") ?: "{}"
    // The cast is not checked element by element; stored values are written back as they were
    // parsed.
    val idBoolMap = JSONObject(idBoolMapString).toMap() as MutableMap<String, Boolean>

    // Convert List<Int> to List<String> for easier comparison
    val bouquetIdsAsStrings = bouquetIds.map { it.toString() }

    // Remove entries that are not in the new bouquetIds
    idBoolMap.keys.removeAll { !bouquetIdsAsStrings.contains(it) }

    // Add new bouquet IDs to the map with a default value (if they don't exist)
    bouquetIdsAsStrings.forEach { id ->
        if (!idBoolMap.containsKey(id)) {
            idBoolMap[id] = true  // Default value
        }
    }

    // Save the updated map back to SharedPreferences
    val updatedJsonString = JSONObject(idBoolMap).toString()
    // Written back through apply(), so the preference reflects the reconciled map immediately.
    prefs.edit().putString("id_bool_map", updatedJsonString).apply()
}

/**
 * Recursively convert a JSONObject into a Map<String, Any>
 */
fun JSONObject.toMap(): Map<String, Any> {
    // Walks the keys in the JSONObject's iteration order. Nested objects become maps recursively,
    // while other values such as JSONArray or JSONObject.NULL are stored as they are.
    val result = mutableMapOf<String, Any>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        var value = this.get(key)

        if (value is JSONObject) {
            value = value.toMap() // Recursively convert nested JSONObjects
        }

        value?.let { result[key] = it }
    }
    return result
}

/**
 * Asks the server for the code bound to this device. On success it puts that code in the field and
 * runs login with the same setLoading, so loading stays true across both calls until login's
 * finally clears it.
 */
private suspend fun restore(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    setCode: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    setLoading(true)

    // Same early exit as in login; loading is cleared here because no finally follows.
    if (!isNetworkAvailable(context)) {
        showSnackbar(context, "No internet connection")
        setLoading(false)
        return
    }

    try {
        val androidId = getAndroidId(context)
        val mac1 = getMacAddress()
        val processedMac1 = if (mac1 != "02:00:00:00:00:00") mac1 else null

        val mac2 = getTvBoxMacAddress()
        val processedMac2 = if (mac2 != "02:00:00:00:00:00") mac2 else null

        // Restore needs the Android ID or the first MAC; the second MAC alone is not enough to
        // make the call.
        if (androidId == null && processedMac1 == null) {
            showSnackbar(context, "Device identifiers not available")
            setLoading(false)
            return
        }

        println("Android ID: $androidId")
        println("MAC Address: $processedMac1")

        Log.d("restore", "Calling restoreWithDeviceId with Android ID: $androidId and MAC Address: $processedMac1")

        // The nullable identifiers are passed straight through, so the second MAC may be sent as
        // null.
        val restoreData = apiService.restoreWithDeviceId(androidId, processedMac1, processedMac2)

        Log.d("restore", restoreData.toString())

        // Success needs a Boolean true and a non-null username. If the username is not a String,
        // the cast throws and the catch below handles it.
        if (restoreData["success"] == true && restoreData["username"] != null) {
            val restoredCode = restoreData["username"] as String
            setCode(restoredCode)
            // No navController.navigate() here. Just call login.
            login(context, navController, apiService, restoredCode, setLoading)
        } else {
            val message = restoreData["message"] as? String
            showSnackbar(context, message ?: "Failed to restore activation code")
            // Cleared by hand because this function has no finally; on the success path, login
            // clears it instead.
            setLoading(false)
        }

    } catch (error: Exception) {
        println("Restore error: $error")
        showSnackbar(context, "An error occurred during restore")
        // Error details are printed only, while the user sees a generic message.
        setLoading(false)
    }
}

/** The code field's Done action: logs in with the typed code, as the Login button does. */
suspend fun performLogin(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: MutableState<String>,
    loadingLogin: MutableState<Boolean>
) = login(context, navController, apiService, code.value, setLoading = { loadingLogin.value = it })

/**
 * Each helper builds its content object from the shared state and renders its Content with the
 * caller's BoxScope as receiver, which the AdaptiveFocusableCard lambda supplies.
 */
@Composable
private fun BoxScope.loginFieldsContent(
    focusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: MutableState<String>,
    loadingLogin: MutableState<Boolean>
) = with(CodeFieldContent(focusRequester, coroutineScope, context, navController, apiService, code, loadingLogin)) { Content() }

@Composable
private fun BoxScope.loginButtonContent(loadingLogin: MutableState<Boolean>) =
    with(LoginButtonContent(loadingLogin)) { Content() }

@Composable
private fun BoxScope.recoverButtonContent(loadingRecover: MutableState<Boolean>) =
    with(RestoreButtonContent(loadingRecover)) { Content() }

private fun isNetworkAvailable(context: Context): Boolean {
    // Placeholder: always reports the network as available.
    return true
}

/**
 * Shows the message as a long-duration Toast rather than a snackbar.
 */
private fun showSnackbar(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
