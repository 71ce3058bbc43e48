package com.example.new_sonic

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.delay

@Composable
fun BottomOverlay(channelNumber:String,focusRequester: FocusRequester, channelTitle: String, channelIcon:String?, epgShortList: MutableList<EpgItem>?, onBackPressed: () -> Unit, onAspectRatioClick:()->Unit,onPipClick: () -> Unit,onPlayerClick: () -> Unit,onNextChannel: () -> Unit, onPreviousChannel: () -> Unit,streamInfo: StreamInfo?,
                  onEpgClick:()->Unit,
                  onMenuClick:() ->Unit,
                  cancelHideUI: () -> Unit,
                  isTvDevice: Boolean, modifier: Modifier = Modifier
)
{
    val aspectRationFocusRequester = remember() { FocusRequester() }
    val menuFocusRequester = remember() { FocusRequester() }
    val pipFocusRequester = remember() { FocusRequester() }
    val playerFocusRequester = remember() { FocusRequester() }
    val epgFocusRequester = remember() { FocusRequester() }
    // Index 0..4 follows the button order Player, Aspect, PiP, EPG, Menu. Both the ENTER dispatch
    // and each button's isFocused check rely on that order, so adding or reordering a button means
    // changing all three together. The starting value of 4 puts the highlight on Menu.
    var focusedIndex by remember { mutableStateOf(4) }
    var currentTime by remember { mutableStateOf(getCurrentTime()) }

    // Responsive sizing based on device type
    val responsivePadding = if (isTvDevice) 16.dp else 8.dp
    // TV values are larger throughout because the overlay is viewed from further away. Each pair
    // is picked only by isTvDevice.
    val responsiveSpacing = if (isTvDevice) 24.dp else 16.dp
    val responsiveIconSize = if (isTvDevice) 75.dp else 60.dp
    val responsiveTextSize = if (isTvDevice) 22.sp else 16.sp
    val responsiveTitleSize = if (isTvDevice) 24.sp else 18.sp
    // This is the fixed width of the EPG now/next row on the left of the bottom row.
    val responsiveProgressBarWidth = if (isTvDevice) 400.dp else 350.dp

    // Update time every minute
    LaunchedEffect(Unit) {
        // This loop stops only when the effect leaves composition. Ticks run 60 s apart counted
        // from first composition, not from the start of each clock minute.
        while (true) {
            delay(60000) // 1 minute
            currentTime = getCurrentTime()
        }
    }
    // Focus goes once to the details box, which is the only place that handles keys. Without this,
    // no remote key would reach onKeyEvent until focus arrived some other way.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // The caller's modifier is applied to the details box below, not to this outer box.
    Box(modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart) {
        Column(
            verticalArrangement = Arrangement.Top
            , horizontalAlignment = Alignment.Start
        ){
            // Channel info section
            Box(modifier = Modifier.padding(start = 48.dp), contentAlignment = Alignment.TopStart) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null or empty icon URL skips both the icon box and its spacer, so the
                    // number badge moves to the left edge.
                    if (!channelIcon.isNullOrEmpty()) {
                        Box(
                            modifier = Modifier
                                .background(
                                    brush = Brush.radialGradient(
                                        colors = listOf(
                                            Color(0xFF4A90E2).copy(alpha = 0.8f),
                                            Color.Transparent
                                        ),
                                        center = Offset(0.3f, 0.3f),
                                        radius = 1.8f
                                    ),
                                    shape = RoundedCornerShape(12.dp)
                                )
                                .border(
                                    width = 1.dp,
                                    color = Color.White.copy(alpha = 0.4f),
                                    shape = RoundedCornerShape(12.dp)
                                )
                        ) {
                            val context = LocalContext.current
                            // The painter is remembered per request, and the crossfade applies
                            // only when a new image finishes loading.
                            val painter = rememberAsyncImagePainter(
                                ImageRequest.Builder(context)
                                    .data(channelIcon)
                                    .crossfade(true)
                                    .build()
                            )
                            Image(
                                painter = painter,
                                contentDescription = null,
                                modifier = Modifier.size(responsiveIconSize)
                                    .clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                    }

                    // This background is drawn for the first 120 px of height only. The default
                    // clamp tile mode fills everything below that with the second colour.
                    Box(
                        modifier = Modifier
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0x900A1E3A).copy(alpha = 0.8f),
                                        Color(0xFF051225).copy(alpha = 0.95f)
                                    ),
                                    startY = 0f,
                                    endY = 120f
                                ),
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = 20.dp,
                                    bottomEnd = 12.dp
                                )
                            )
                            .border(
                                width = 1.5.dp,
                                color = Color(0xFF4A90E2).copy(alpha = 0.7f),
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = 20.dp,
                                    bottomEnd = 12.dp
                                )
                            )
                            .shadow(
                                elevation = 12.dp,
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = 20.dp,
                                    bottomEnd = 12.dp
                                ),
                                ambientColor = Color(0xFF4A90E2).copy(alpha = 0.3f),
                                spotColor = Color(0xFF4A90E2).copy(alpha = 0.2f)
                            )
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                    {
                        // The inner pill is drawn inside the outer padding, so its horizontal
                        // gradient spans only the number and the title.
                        Row(
                            modifier = Modifier
                                .background(
                                    brush = Brush.horizontalGradient(
                                        colors = listOf(
                                            Color(0x334A90E2),
                                            Color(0x664A90E2),
                                            Color(0x334A90E2)
                                        )
                                    ),
                                    shape = RoundedCornerShape(24.dp)
                                )
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = channelNumber,
                                modifier = Modifier.shadow(
                                    elevation = 4.dp,
                                    shape = CircleShape,
                                    ambientColor = Color.Blue.copy(alpha = 0.4f)
                                ),
                                color = Color.White,
                                fontSize = responsiveTextSize,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))

                            // The title keeps to one line and ends in an ellipsis, so long names
                            // never push the badge taller.
                            Text(
                                text = channelTitle,
                                modifier = Modifier.shadow(
                                    elevation = 4.dp,
                                    shape = CircleShape,
                                    ambientColor = Color.Blue.copy(alpha = 0.4f)
                                ),
                                color = Color.White,
                                fontSize = responsiveTitleSize,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            // Channel details section
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
                    .height(
                        when {
                            // The branch order matters: the EPG checks come first, so with EPG a
                            // TV gets 180dp and a phone 150dp. Without EPG, a TV gets 160dp and
                            // anything else gets 130dp.
                            !epgShortList.isNullOrEmpty() && isTvDevice -> 180.dp
                            !epgShortList.isNullOrEmpty() && !isTvDevice -> 150.dp
                            isTvDevice -> 160.dp
                            else -> 130.dp
                        }
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0x40051225),
                                Color(0x60051225),
                                Color(0x90051225),
                                Color(0xC0051225),
                                Color(0xE0051225),
                                Color(0xFF051225)
                            )
                        ),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .border(
                        2.dp,
                        Color.White,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .focusRequester(focusRequester)
                    .focusable()
                    .onKeyEvent { event ->

                        if (event.nativeKeyEvent.action == NativeKeyEvent.ACTION_DOWN) {
                            // Only key-down events reach this branch. Key-up events return false,
                            // so they are never consumed here and can still reach other handlers.
                            when (event.nativeKeyEvent.keyCode) {
                                // BACK is consumed, so the default back handling never sees it
                                // while this box holds focus.
                                NativeKeyEvent.KEYCODE_BACK -> {
                                    onBackPressed()
                                    true
                                }

                                // Moving left stops at 0 and does not wrap. Pressing LEFT on
                                // Player (0) leaves the index at 0, but the hide timer is still
                                // cancelled.
                                NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                                    cancelHideUI()
                                    focusedIndex = (focusedIndex - 1).coerceAtLeast(0)
                                    true
                                }

                                // Moving right stops at 4 and does not wrap, so RIGHT on Menu
                                // keeps the index at 4.
                                NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    focusedIndex = (focusedIndex + 1).coerceAtMost(4)
                                    cancelHideUI()
                                    true
                                }

                                // UP and DOWN switch channels without touching focusedIndex or
                                // calling cancelHideUI.
                                NativeKeyEvent.KEYCODE_DPAD_UP -> {
                                    onNextChannel()
                                    true
                                }

                                NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                                    onPreviousChannel()
                                    true
                                }

                                // Centre and Enter run the same callback that the focused button's
                                // onClick would run. A touch and a remote press therefore behave
                                // the same.
                                NativeKeyEvent.KEYCODE_DPAD_CENTER,
                                NativeKeyEvent.KEYCODE_ENTER -> {
                                    // Values outside 0..4 cannot occur because LEFT and RIGHT
                                    // clamp the index. Any other value would match no branch, yet
                                    // the key would still be consumed.
                                    when (focusedIndex) {
                                        0 -> onPlayerClick()// Trigger click action
                                        1 -> onAspectRatioClick()
                                        2 -> onPipClick()
                                        3 -> onEpgClick()
                                        4 -> onMenuClick()
                                    }
                                    true
                                }

                                else -> false
                            }
                        } else {
                            false
                        }
                    }
            ) {
                // SpaceBetween pins the button row to the bottom of the fixed-height box and
                // leaves any top row at the top.
                Column(
                    verticalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(responsivePadding),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Top part: clock in right corner, with StreamInfo on the left when EPG is shown
                    if (!epgShortList.isNullOrEmpty()) {

                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(8.dp)
                            ,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Left side: StreamInfo
                            streamInfo?.let {
                                // The weight lets stream info fill the space left of the clock.
                                // The clock keeps its own width because it has no weight.
                                StreamInfoDisplay(
                                    streamInfo = it,
                                    modifier = Modifier.weight(1f)
                                )
                                // The gap exists only together with stream info, so the clock is
                                // not indented when streamInfo is null.
                                Spacer(modifier = Modifier.width(responsiveSpacing))
                            }
                            // Right side: DigitalClock
                            DigitalClock(
                                modifier = Modifier
                                    .padding(2.dp)
                                    .height(44.dp)
                            )
                        }
                    } else {
                        // Without EPG, the clock row appears only when streamInfo exists. If both
                        // are absent there is no top row at all.
                        if (streamInfo != null) {

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                DigitalClock(
                                    modifier = Modifier
                                        .padding(2.dp)
                                        .height(44.dp)
                                )
                            }
                        }
                    }
                    // Bottom part: EpgNowNextRow (if not null) and all buttons row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // EPG and stream info share the left slot of the bottom row. With EPG,
                        // stream info moves to the top row instead.
                        if (!epgShortList.isNullOrEmpty()) {
                            // The EPG row gets a fixed width, unlike StreamInfoDisplay, which
                            // takes all remaining width through its weight.
                            EpgNowNextRow(
                                epgShortList = epgShortList,
                                modifier = Modifier.width(responsiveProgressBarWidth) // Responsive width for TV
                            )
                        } else if (streamInfo != null) {
                            StreamInfoDisplay(
                                streamInfo = streamInfo,
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // The weighted spacer keeps the buttons at the right edge when there
                            // is neither EPG nor stream info on the left.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                        // Player and Aspect show their highlight only on TV. PiP, EPG and Menu
                        // follow focusedIndex on any device.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {

                            // Player Button
                            FocusableIconButton(
                                isFocused = (focusedIndex == 0) && isTvDevice,
                                icon = R.drawable.settings_icon,
                                contentDescription = "Palyer",
                                onClick = onPlayerClick,
                                focusRequester = playerFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,
                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // Aspect Ratio Button
                            FocusableIconButton(
                                isFocused = (focusedIndex == 1) && isTvDevice,
                                icon = R.drawable.aspect_ratio,
                                contentDescription = "Aspect",
                                onClick = onAspectRatioClick,
                                focusRequester = aspectRationFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,
                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // PiP Button
                            FocusableIconButton(
                                isFocused = focusedIndex == 2,
                                icon = R.drawable.picture_in_picture,
                                contentDescription = "PiP",
                                onClick = onPipClick,
                                focusRequester = pipFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,

                                )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // EPG Button
                            FocusableIconButton(
                                isFocused =  focusedIndex == 3,
                                icon = R.drawable.epg_icon,
                                contentDescription = "EPG",
                                onClick = onEpgClick,
                                focusRequester = epgFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,

                            )
                            Spacer(modifier = Modifier.width(responsiveSpacing))
                            // Menu Button
                            FocusableIconButton(
                                isFocused = focusedIndex == 4,
                                icon = R.drawable.menu,
                                contentDescription = "Menu",
                                onClick = onMenuClick,
                                focusRequester = menuFocusRequester,
                                iconSize = if (isTvDevice) 48.dp else 32.dp,

                            )
                        }
                    }
                }
            }
        }

    }
}
