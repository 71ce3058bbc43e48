/*
 * Builds the body of the adult-content PIN dialog: a title, a hint, a masked PIN field, an error
 * line and a row with cancel and submit cards. The caller owns the `pin` and `pinError` states and
 * the three focus requesters, so it can read the entry, reset it and move focus between the field
 * and the buttons. Typing, focusing or deleting clears the error flag. Submitting checks the PIN
 * with `verifyAdultPin` and either calls `onSuccess` or raises the flag and calls `onError`. On TV
 * the text sizes are larger.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Main composable content for Adult Content PIN Dialog.
 */
@Composable
internal fun AdultContentPinDialogContent(
    isTV: Boolean,
    pinInputFocusRequester: FocusRequester,
    cancelButtonFocusRequester: FocusRequester,
    submitButtonFocusRequester: FocusRequester,
    pin: MutableState<String>,
    pinError: MutableState<Boolean>,
    context: Context,
    onSuccess: () -> Unit,
    onDismiss: () -> Unit,
    onError: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "Adult Content",
            color = Color.White,
            fontSize = if (isTV) 24.sp else 20.sp,
            fontWeight = FontWeight.Bold
        )
        
        Spacer(modifier = Modifier.height(8.dp))
        
        Text(
            text = "Enter PIN to access this content",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = if (isTV) 16.sp else 14.sp,
            textAlign = TextAlign.Center
        )
        
        Spacer(modifier = Modifier.height(24.dp))
        
        // The PIN field is bound to the shared `pin` state, so every accepted edit, and every
        // clear done by the caller, updates it on the next recomposition.
        TextField(
            value = pin.value,
            onValueChange = { newValue ->
                // Accept at most four digits
                if (newValue.length <= 4 && newValue.all { it.isDigit() }) {
                    // An edit is taken whole or not at all. For example, "12345" or a paste of
                    // "12a" leaves the old value in place. An empty string passes the check,
                    // because `all` is true on no characters, so the field can be cleared.
                    pin.value = newValue
                    // Any accepted edit hides a previous "Incorrect PIN" message.
                    pinError.value = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(pinInputFocusRequester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // Returning to the field after a failed submit clears the error state
                        // straight away.
                        pinError.value = false
                    }
                }
                .onKeyEvent { keyEvent ->
                    // On TV, let the remote's delete key remove the last digit
                    if (isTV && keyEvent.type == KeyEventType.KeyDown &&
                        (keyEvent.key == Key.Backspace || keyEvent.key == Key.Delete)
                    ) {
                        // The digit is removed only if there is one. With "123" the field becomes
                        // "12", and with an empty field nothing changes.
                        if (pin.value.isNotEmpty()) {
                            pin.value = pin.value.dropLast(1)
                            pinError.value = false
                        }
                        // Returning true consumes the delete key even when the field is empty, so
                        // it is not handled by anything further up.
                        true
                    } else {
                        // Other keys, such as D-pad moves, are left unconsumed so focus navigation
                        // and normal typing still work.
                        false
                    }
                },
            label = { Text("PIN") },
            isError = pinError.value,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
        
        // The error line is shown only while `pinError` is true. It disappears once an edit, a
        // focus change or a TV delete resets the flag.
        if (pinError.value) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Incorrect PIN",
                color = Color.Red,
                fontSize = 12.sp
            )
        }
        
        Spacer(modifier = Modifier.height(24.dp))
        
        // Buttons section
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            AdaptiveFocusableCard(
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                isTV = isTV
            ) {
                // `CancelButtonSurface` returns a value that is invoked at once, so its content is
                // drawn inside this card.
                CancelButtonSurface(
                    cancelButtonFocusRequester = cancelButtonFocusRequester,
                    onDismiss = onDismiss,
                    isTV = isTV
                )()
            }
            
            // The submit card checks the current entry when clicked. If "1234" fails
            // `verifyAdultPin`, the field turns red, "Incorrect PIN" appears and `onError` runs.
            // If it passes, only `onSuccess` runs.
            AdaptiveFocusableCard(
                onClick = {
                    if (verifyAdultPin(context, pin.value)) {
                        onSuccess()
                    } else {
                        // The flag is set before `onError` is called, so the error state is
                        // already in place when the callback runs.
                        pinError.value = true
                        onError()
                    }
                },
                modifier = Modifier.weight(1f),
                isTV = isTV
            ) {
                // `SubmitButtonSurface` receives the same states and callbacks as this card, and
                // the value it returns is invoked at once to draw the card's content.
                SubmitButtonSurface(
                    submitButtonFocusRequester = submitButtonFocusRequester,
                    context = context,
                    onSuccess = onSuccess,
                    onError = onError,
                    pin = pin,
                    pinError = pinError,
                    isTV = isTV
                )()
            }
        }
    }
}
