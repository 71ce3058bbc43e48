package com.example.new_sonic

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// Full-screen EPG overlay: its list, its focus and key handling for TV remotes,
// and its close button. scrollEpgUp, scrollEpgDown and EpgItemContent are
// defined elsewhere in this file.
@Composable
fun FullEpgOverlay(
    epgList: List<EpgItem>,
    isTvDevice: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Expansion state is keyed by list position, not by item, and survives recomposition but not
    // leaving the composition.
    val expandedIndices = remember { mutableStateMapOf<Int, Boolean>() }

    Box(
        modifier = modifier
            .background(Color(0x80000000))
            .focusable(enabled = isTvDevice)
            .onKeyEvent {
                val ne = it.nativeKeyEvent
                // On non-TV devices every key is left unconsumed, so other handlers still receive
                // it; the Box is also not focusable there.
                if (!isTvDevice) return@onKeyEvent false

                // Only key-down events are acted on, so a press fires once; key-up and repeats of
                // unlisted keys fall through as unhandled.
                if (ne.action == KeyEvent.ACTION_DOWN) {
                    when (ne.keyCode) {
                        // On TV these keys are the only way to close, since the header icon has no
                        // click action there.
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER,
                        KeyEvent.KEYCODE_BACK -> {
                            onClose()
                            return@onKeyEvent true
                        }

                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Scrolling suspends, so it runs in the composition's scope; returning
                            // true stops the default D-pad focus movement from also acting on the
                            // event.
                            scope.launch { scrollEpgUp(listState) }
                            return@onKeyEvent true
                        }

                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            scope.launch { scrollEpgDown(listState, epgList) }
                            return@onKeyEvent true
                        }
                    }
                }
                false
            }
            .clickable(enabled = !isTvDevice) { onClose() }, // Non-TV: click anywhere to close
        contentAlignment = Alignment.TopStart // This might be unused if EPG panel is right aligned
    ) {
        // The empty, indication-free clickable on this panel consumes taps so they don't reach the
        // outer Box's close-on-click.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd) // Align main EPG panel to the end (right)
                .fillMaxHeight() // Takes full height
                .width(300.dp) // Fixed width, adjust as needed
                .background(Color(0xFF051225))
                .padding(8.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {}, // Prevent clicks inside EPG from closing it if not TV
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Full EPG", fontSize = 18.sp, color = Color(0xFFFFA500))
                // The TV branch draws the same icon only as a visual hint; closing there happens
                // through the key handler.
                if (!isTvDevice) {
                    IconButton(
                        onClick = onClose,
                    ) {
                        Icon(
                            painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                            contentDescription = "Close EPG"
                        )
                    }

                } else {
                    // This Icon is not clickable when wrapped in the Box for TV
                    Icon(
                        painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                        contentDescription = "Close EPG",
                        tint = Color.White
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f) // Takes remaining height in the Column
            ) {
                // Items are built by index so EpgItemContent can look up and toggle its entry in
                // expandedIndices.
                items(epgList.size) { index ->
                    EpgItemContent(epgList, expandedIndices, index)
                }
            }
        }
    }
}
