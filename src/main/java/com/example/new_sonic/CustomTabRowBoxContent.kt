/*
 * Draws one focusable, clickable tab for a horizontal tab row and styles it by whether its index
 * equals the selected index. A modifier chain attaches a focus requester, click selection and a
 * key handler. The content then shows either a circular image badge with a genre color and a
 * label, or a plain text label. Clicks report the tab's index through onTabSelected. Arrow-key
 * handling is passed to KeyEventHandler along with the shared items, focus handler, coroutine
 * scope and scroll state.
 */
package com.example.new_sonic

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * items, coroutineScope and scrollState are only passed on to the key handler, and selectedIndex
 * is only compared with index to pick styles.
 */
@Composable
fun CustomTabRowBoxContent(
    index: Int,
    requestFocusOnFirst: Boolean,
    firstItemFocusRequester: FocusRequester,
    focusHandler: FocusHandler,
    onTabSelected: (Int) -> Unit,
    items: List<Any>,
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    isSpacetoon: Boolean,
    getTabText: (Any) -> String,
    item: Any,
    selectedIndex: Int,
    selectedFontWeight: FontWeight,
    unselectedFontWeight: FontWeight,
    selectedFontSize: TextUnit,
    unselectedFontSize: TextUnit,
    selectedColor: Color,
    unselectedColor: Color,
    shadowColor: Color,
    shadowOffset: Offset,
    shadowBlurRadius: Float
) {
    // The focusRequester comes before focusable so it binds to this item's focus target. When
    // requestFocusOnFirst is set, item 0 uses the caller's firstItemFocusRequester instead of the
    // handler's requester for index 0. The padding comes last, so it sits inside the focus and
    // click area.
    val itemModifier = Modifier
        .then(
            if (index == 0 && requestFocusOnFirst) Modifier.focusRequester(firstItemFocusRequester)
            else Modifier.focusRequester(focusHandler.getFocusRequester(index))
        )
        .focusable()
        .clickable {
            onTabSelected(index)
        }
        .onKeyEvent(
            remember(index, items, focusHandler, coroutineScope, scrollState) {
                // remember keeps one handler instance across recompositions and builds a new one
                // only when one of these five inputs changes.
                KeyEventHandler(index, items, focusHandler, coroutineScope, scrollState)
            }
        )
        .padding(horizontal = 16.dp, vertical = 8.dp)

    Box(modifier = itemModifier, contentAlignment = Alignment.TopStart) {
        // The spacetoon style ignores selectedColor and unselectedColor, while the text style
        // ignores the genre colors.
        if (isSpacetoon) {
            // The tab text is used as the image file name, the color lookup key, the content
            // description and the label, so it must match the map keys exactly for a fixed color.
            val pngName = getTabText(item)
            val pngUrl = ServerSetting.url("https://cdn.example/static/spacetoon_genres/$pngName.png")
            // Colors for each spacetoon genre
            val spacetoonGenreColors: Map<String, Color> = mapOf(
                "مغامرات" to Color(0xFF4FC3F7),      // Adventures
                "علوم" to Color(0xFF81C784),         // Science
                "أفلام" to Color(0xFFFFD54F),         // Movies
                "كوميدي" to Color(0xFFF48FB1),       // Comedy
                "أكشن" to Color(0xFFFF8A65),         // Action
                "رياضة" to Color(0xFF64B5F6),        // Sports
                "أبجد" to Color(0xFFBA68C8),         // Abjad
                "سبيس باور" to Color(0xFF90CAF9),      // Space Power
                "بون بون" to Color(0xFFFFB74D),      // BON BON
                "زمردة" to Color(0xFF4DB6AC)         // Emerald
            )
            // Unknown genres get a hue derived from the name
            val genreColor = spacetoonGenreColors[pngName] ?: Color(
                android.graphics.Color.HSVToColor(
                    floatArrayOf(pngName.hashCode().mod(360).toFloat(), 0.6f, 0.95f)
                )
            )
            // Only the border color and the label's size and weight mark the selected badge.
            val borderColor = if (selectedIndex == index) Color.Yellow else Color.White.copy(alpha = 0.8f)
            // A name missing from the map gets a hue from hashCode().mod(360), which is never
            // negative. For example, a hash of -7 gives hue 353, drawn at saturation 0.6 and value
            // 0.95 and then at 70% alpha here.
            val circleModifier = Modifier
                .size(90.dp)
                .clip(CircleShape)
                .background(genreColor.copy(alpha = 0.7f))
                .border(width = 3.dp, color = borderColor, shape = CircleShape)
                .clickable {
                    // This has the same callback as the outer box, so a tap on the circle or its
                    // padding selects the same index.
                    onTabSelected(index)
                }
            Box(modifier = circleModifier, contentAlignment = Alignment.Center) {
                // The image is clipped to the same 90dp circle and cropped to fill it, so the
                // border and background show only where the image is transparent or still loading.
                AsyncImage(
                    model = pngUrl,
                    contentDescription = pngName,
                    modifier = Modifier
                        .size(90.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                // The same shadow settings are used in both branches, so callers control the label
                // shadow in one place.
                val shadow = Shadow(
                    color = shadowColor,
                    offset = shadowOffset,
                    blurRadius = shadowBlurRadius
                )
                // The label is always white on a translucent black pill so it stays readable over
                // any image. It is limited to one line with an ellipsis because the circle limits
                // its width.
                Text(
                    text = pngName.uppercase(),
                    style = TextStyle(
                        fontSize = if (selectedIndex == index) selectedFontSize else unselectedFontSize,
                        fontWeight = if (selectedIndex == index) selectedFontWeight else unselectedFontWeight,
                        textAlign = TextAlign.Center,
                        color = Color.White,
                        shadow = shadow
                    ),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.3f), shape = CircleShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            val shadow = Shadow(
                color = shadowColor,
                offset = shadowOffset,
                blurRadius = shadowBlurRadius
            )
            // Here the text color also follows the selection, unlike the badge label.
            Text(
                text = getTabText(item).uppercase(),
                style = TextStyle(
                    fontSize = if (selectedIndex == index) selectedFontSize else unselectedFontSize,
                    fontWeight = if (selectedIndex == index) selectedFontWeight else unselectedFontWeight,
                    textAlign = TextAlign.Center,
                    color = if (selectedIndex == index) selectedColor else unselectedColor,
                    shadow = shadow
                )
            )
        }
    }
}
