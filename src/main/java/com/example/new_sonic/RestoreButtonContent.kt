/*
 * Shows the content of a "Restore" control: an underlined white label, swapped for a small spinner
 * while loadingRecover is true. No click handling lives here.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class RestoreButtonContent(
    private val loadingRecover: MutableState<Boolean>
) {
    @Composable
    /**
     * Cria o conteúdo visual do botão "Restore".
     */
    fun BoxScope.Content() {
        // Se estiver carregando, mostra o indicador de progresso, senão mostra o texto
        if (loadingRecover.value) {
            // The spinner is fixed at 20dp with a 2dp stroke and keeps the default indicator
            // colour, unlike the white label.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            // The underline and 14sp size make this look like a text link.
            Text(
                text = "Restore",
                color = Color.White,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline
            )
        }
    }
}
