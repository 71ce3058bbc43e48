/*
 * Draws one entry in a URL picker, with a radio button and a name on a full-width row. The shared
 * selectedUrlIdState connects all rows: each row writes its own id into it and compares against it
 * to decide whether it shows as selected. After a choice, the row launches a coroutine on the
 * given scope that calls onChangedUrl and then onDismiss.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxScope.PlayerUrlOption(
    id: Int,
    coroutineScope: CoroutineScope,
    context: Context,
    onChangedUrl: () -> Unit,
    onDismiss: () -> Unit,
    selectedUrlIdState: MutableState<Int?>,
    name: String
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The id is stored before the coroutine starts, so this row recomposes as selected
                // at once, whatever onChangedUrl does later.
                selectedUrlIdState.value = id
                coroutineScope.launch {
                    // Both callbacks run one after the other in the same coroutine, so the
                    // dismissal happens only after onChangedUrl returns or finishes suspending.
                    onChangedUrl()
                    onDismiss()
                }
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        RadioButton(
            selected = selectedUrlIdState.value == id,
            onClick = {
                selectedUrlIdState.value = id
                coroutineScope.launch {
                    onChangedUrl()
                    onDismiss()
                }
            },
            colors = RadioButtonDefaults.colors(
                selectedColor = Color(0xFF00C2A8),
                unselectedColor = Color.White
            )
        )
        Text(
            text = name,
            color = Color.White,
            modifier = Modifier.padding(start = 8.dp)

        )
    }
}
