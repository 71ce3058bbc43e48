/*
 * Shows a numeric code field that keeps only digits in a shared state and starts a login when the
 * keyboard's Done action fires. The class holds the focus requester, coroutine scope, context,
 * navigation controller, API service and two MutableState values, and Content passes them on to
 * performLogin. The caller owns code and loadingLogin, so whatever else holds those same states
 * sees each edit and loading change.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content is an extension on BoxScope, so it can only be called from inside a Box's content block.
 */
class CodeFieldContent(
    private val focusRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val navController: NavController,
    private val apiService: ApiService,
    private val code: MutableState<String>,
    private val loadingLogin: MutableState<Boolean>
) {
    @Composable
    fun BoxScope.Content() {
        // Attaching focusRequester here lets the caller move focus into this field; requesting
        // focus only works once this modifier is in composition.
        val modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)

        // The container is 20% white, and every indicator colour is transparent, so the field
        // shows no underline whether focused, unfocused or disabled.
        val colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color.White.copy(alpha = 0.2f),
            unfocusedContainerColor = Color.White.copy(alpha = 0.2f),
            cursorColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            focusedLabelColor = Color.White,
            unfocusedLabelColor = Color.White
        )

        // The Number keyboard only limits what is offered on screen; the filter in onValueChange
        // still strips anything else that arrives.
        val keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        )

        // Done launches performLogin in a coroutine on the supplied scope, so the keyboard
        // callback returns at once.
        val keyboardActions = KeyboardActions(
            onDone = {
                coroutineScope.launch {
                    // Faz o login com o código digitado
                    performLogin(context, navController, apiService, code, loadingLogin)
                }
            }
        )

        TextField(
            value = code.value,
            onValueChange = { newText: String ->
                // Aceita apenas dígitos
                code.value = newText.filter { char -> char.isDigit() }
            },
            modifier = modifier,
            label = { Text("Code") },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            shape = RoundedCornerShape(10.dp),
            colors = colors
        )
    }
}
