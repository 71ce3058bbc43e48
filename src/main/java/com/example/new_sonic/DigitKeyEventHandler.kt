/*
 * Turns hardware digit and delete keys into edits of a shared PIN string of at most four
 * characters, on TV only. Each accepted edit also clears the shared pinError flag, so an earlier
 * error goes away once the user types again. Returning true consumes the key; false lets it pass
 * on to other handlers.
 */
package com.example.new_sonic

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

// Key event handler for digit input (TV only)
internal class DigitKeyEventHandler(
    private val isTV: Boolean,
    private val pin: MutableState<String>,
    private val pinError: MutableState<Boolean>
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean {
        // On non-TV devices every key is left for other handlers.
        if (!isTV) return false

        // Key-up returns false, so each press edits the PIN only once.
        return when (event.nativeKeyEvent.action) {
            KeyEvent.ACTION_DOWN -> {
                when (event.nativeKeyEvent.keyCode) {
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                    KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
                    KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9 -> {
                        val digit = when (event.nativeKeyEvent.keyCode) {
                            KeyEvent.KEYCODE_0 -> "0"
                            KeyEvent.KEYCODE_1 -> "1"
                            KeyEvent.KEYCODE_2 -> "2"
                            KeyEvent.KEYCODE_3 -> "3"
                            KeyEvent.KEYCODE_4 -> "4"
                            KeyEvent.KEYCODE_5 -> "5"
                            KeyEvent.KEYCODE_6 -> "6"
                            KeyEvent.KEYCODE_7 -> "7"
                            KeyEvent.KEYCODE_8 -> "8"
                            KeyEvent.KEYCODE_9 -> "9"
                            else -> ""
                        }
                        // A full PIN ignores extra digits but still consumes the key: "123" plus 4
                        // gives "1234", and a fifth digit leaves "1234".
                        if (pin.value.length < 4) {
                            pin.value = pin.value + digit
                            pinError.value = false
                        }
                        true
                    }

                    KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> {
                        // Delete on an empty PIN changes nothing yet is still consumed; with a PIN
                        // of "12" it leaves "1".
                        if (pin.value.isNotEmpty()) {
                            pin.value = pin.value.dropLast(1)
                            pinError.value = false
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
