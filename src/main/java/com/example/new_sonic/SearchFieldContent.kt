/*
 * Renders a search screen's text field, with typing, voice input and the microphone permission all
 * wired in from outside. The class keeps the field's dependencies and draws it through an operator
 * invoke on BoxScope. Each edit is written to the view model, then starts a new searchSuggestions
 * coroutine after cancelling the previous one, and that job lives in the shared debounceJob state.
 * VoiceInputHelper's partial result can replace the shown text, its listening flag picks the
 * placeholder and the trailing button's action, while isTV changes sizes, fonts and the
 * placeholder layout.
 */
package com.example.new_sonic

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.new_sonic.utils.VoiceInputHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * debounceJob is owned by the caller and shared between calls, so each keystroke can cancel the
 * job that the previous keystroke started.
 */
class SearchFieldContent(
    private val voiceInputHelper: VoiceInputHelper,
    private val viewModel: SearchViewModel,
    private val isTV: Boolean,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val ids: List<Int>,
    private val type: String,
    private val provider: String?,
    private val apiService: ApiService,
    private val debounceJob: MutableState<Job?>,
    private val voiceFocusRequester: FocusRequester,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    @Composable
    operator fun BoxScope.invoke() {
        // While listening with a non-empty partial result, the recognizer's words replace
        // viewModel.searchText on screen. Keystrokes made meanwhile still reach the view model,
        // but stay hidden until listening stops or the partial result is empty.
        val displayText =
            if (voiceInputHelper.isListening.value && voiceInputHelper.partialResult.value.isNotEmpty()) {
                voiceInputHelper.partialResult.value
            } else {
                viewModel.searchText
            }

        // The container and indicator colors give a borderless, translucent dark box. TV gets 56
        // dp height, 14 dp corners and 16 sp text, against 52 dp, 12 dp and 14 sp on phones. Done
        // only hides the keyboard, because every edit has already started a search.
        TextField(
            value = displayText,
            onValueChange = { newText ->
                viewModel.updateSearchText(newText)
                // Drop the pending search so only the latest input is searched
                debounceJob.value?.cancel()
                debounceJob.value = coroutineScope.launch {
                    // newText is passed directly, not read back from the view model. Cancelling a
                    // coroutine only takes effect at its next suspension point, so a
                    // searchSuggestions call that never suspends would still run to the end.
                    searchSuggestions(viewModel, newText, ids, type, provider, apiService)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isTV) 56.dp else 52.dp)
                .focusRequester(focusRequester)
                .clip(RoundedCornerShape(if (isTV) 14.dp else 12.dp)),
            textStyle = LocalTextStyle.current.copy(
                color = Color.White,
                fontSize = if (isTV) 16.sp else 14.sp
            ),
            placeholder = {
                if (isTV) {
                    // TextField shows its placeholder only while the value is empty. On TV the
                    // hint and the listening label share one row, and the hint's weight pushes the
                    // label to the right end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Search movies, TV shows...",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 16.sp,
                            modifier = Modifier.weight(1f)
                        )

                        VoiceInputPlaceholder(voiceInputHelper, isTV)
                    }
                } else {
                    // On phones the whole placeholder comes from VoiceInputPlaceholder, which
                    // shows either the hint or "Listening...".
                    VoiceInputPlaceholder(voiceInputHelper, isTV)
                }
            },
            leadingIcon = {
                SearchLeadingIcon(isTV)
            },
            trailingIcon = {
                VoiceInputTrailingIcon(
                    voiceInputHelper = voiceInputHelper,
                    isTV = isTV,
                    voiceFocusRequester = voiceFocusRequester,
                    permissionLauncher = permissionLauncher
                )
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    keyboardController?.hide()
                }
            ),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color(0xFF494545).copy(alpha = 0.8f),
                unfocusedContainerColor = Color(0xFF494545).copy(alpha = 0.8f),
                cursorColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }

}

/**
 * The icon is decorative, so contentDescription is null and accessibility services skip it.
 */
@Composable
private fun SearchLeadingIcon(isTV: Boolean) {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.6f),
        modifier = Modifier.size(if (isTV) 24.dp else 20.dp)
    )
}

// While listening this tells so; otherwise phones show the hint here (TV shows it beside it).
@Composable
private fun VoiceInputPlaceholder(voiceInputHelper: VoiceInputHelper, isTV: Boolean) {
    if (voiceInputHelper.isListening.value) {
        // This appears on both TV and phone. On TV it is the only text the helper adds, because
        // the hint is already drawn beside it.
        Text("Listening...", color = Color.Red.copy(alpha = 0.8f), fontSize = if (isTV) 16.sp else 14.sp)
    } else if (!isTV) {
        Text("Search movies, TV shows...", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
    }
}

// The permission launcher starts listening once RECORD_AUDIO is granted (at once if it already is).
@Composable
private fun VoiceInputTrailingIcon(
    voiceInputHelper: VoiceInputHelper,
    isTV: Boolean,
    voiceFocusRequester: FocusRequester,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // isListening is read twice: once when drawing, to set the button's look, and again inside
    // onClick. A click therefore acts on the value at the moment of the click: it stops listening
    // if active, otherwise it goes through the permission request instead of starting listening
    // directly.
    VoiceInputButton(
        isListening = voiceInputHelper.isListening.value,
        isTV = isTV,
        focusRequester = voiceFocusRequester,
        onClick = {
            if (voiceInputHelper.isListening.value) {
                voiceInputHelper.stopListening()
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    )
}
