/*
 * Handles the PIN dialog's confirm, back and left/right keys on key-down, sharing pin and pinError
 * with the digit handler and the buttons. Confirm checks the PIN with verifyAdultPin only when it
 * is exactly four digits; otherwise it flags an error and keeps the typed text. Left and right
 * move focus to the Cancel and Submit buttons through their requesters.
 */
package com.example.new_sonic

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

// Key event handler for PIN input
internal class PinKeyEventHandler(
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val onError: () -> Unit,
    private val pinInputFocusRequester: FocusRequester,
    private val cancelButtonFocusRequester: FocusRequester,
    private val submitButtonFocusRequester: FocusRequester,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
        return when (event.nativeKeyEvent.action) {
            KeyEvent.ACTION_DOWN -> {
                when (event.nativeKeyEvent.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Both tests must pass: "12a4" or "123" skip verification and go to the
                        // else branch.
                        if (pin.value.length == 4 && pin.value.all { it.isDigit() }) {
                            if (verifyAdultPin(context, pin.value)) {
                                onSuccess()
                            } else {
                                // A rejected PIN is flagged, reported, then cleared, and the input
                                // is refocused so the next try starts empty.
                                pinError.value = true
                                onError()
                                pin.value = ""
                                // requestFocus throws when its requester is not attached to a
                                // composed node; the exception is swallowed so the key is still
                                // consumed.
                                try {
                                    pinInputFocusRequester.requestFocus()
                                } catch (_: Exception) {
                                }
                            }
                        } else {
                            pinError.value = true
                            onError()
                        }
                        true
                    }

                    // Back is consumed here, so it dismisses the dialog instead of passing on to
                    // other handlers.
                    KeyEvent.KEYCODE_BACK -> {
                        onDismiss()
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        try {
                            cancelButtonFocusRequester.requestFocus()
                        } catch (_: Exception) {
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        try {
                            submitButtonFocusRequester.requestFocus()
                        } catch (_: Exception) {
                        }
                        true
                    }

                    else -> false
                }
            }

            else -> false
        }
    }
}
