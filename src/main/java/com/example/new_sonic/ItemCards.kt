/*
 * Draws image cards for series, movies and channels. Each public composable reads a title, an
 * image URL and an optional rating from its source, fills in a fallback title, and passes them to
 * the shared private MediaItemCard. That card wraps its content in AdaptiveFocusableCard and keeps
 * a local focus flag that it updates from the focus callback. The flag switches the title between
 * an ellipsis and a scrolling marquee. Coil loads the image asynchronously, and a gradient, the
 * title and an optional star badge are layered on top of it.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

/**
 * Builds a series card from the item's cover, title and rating. takeIf turns an empty cover into
 * null, so an empty string is handled the same as a missing one. A blank string made only of
 * spaces is still passed through.
 */
@Composable
fun SeriesItemCard(
    item: MediaItem,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier
) {
    val rating = item.rating
    val image = item.cover.takeIf { !it.isNullOrEmpty() }
    val title = item.title ?: "Unknown Series"
    
    MediaItemCard(
        title = title,
        imageUrl = image,
        rating = rating,
        onTap = onClick,
        isTv = isTV,
        modifier = modifier
    )
}

/**
 * Same as SeriesItemCard, but it reads movieImage and displayName instead of cover and title. It
 * falls back to "Unknown Movie" when displayName is null.
 */
@Composable
fun MovieItemCard(
    item: MediaItem,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier
) {
    val rating = item.rating
    val image = item.movieImage.takeIf { !it.isNullOrEmpty() }
    val title = item.displayName ?: "Unknown Movie"
    
    MediaItemCard(
        title = title,
        imageUrl = image,
        rating = rating,
        onTap = onClick,
        isTv = isTV,
        modifier = modifier
    )
}

/**
 * Reads the untyped map with safe casts. A missing key, or a value that is not a String, gives the
 * fallback title or a null icon instead of throwing. The icon is not checked for empty, unlike the
 * image fields in the other cards. Rating is always null, so channel cards never show a badge.
 */
@Composable
fun ChannelItemCard(
    item: Map<String, Any>,
    onClick: () -> Unit,
    isTV: Boolean,
    modifier: Modifier = Modifier
) {
    val displayName = item["displayName"] as? String ?: "Unknown Channel"
    val icon = item["icon"] as? String
    
    MediaItemCard(
        title = displayName,
        imageUrl = icon,
        rating = null,
        onTap = onClick,
        isTv = isTV,
        modifier = modifier
    )
}

/**
 * Shared layout behind all three cards. The caller's modifier goes only to the outer
 * AdaptiveFocusableCard. The inner content sizes itself with fillMaxWidth and fillMaxSize, so the
 * card's height comes from that modifier or the wrapper.
 */
@Composable
private fun MediaItemCard(
    title: String,
    imageUrl: String?,
    rating: Double?,
    onTap: () -> Unit,
    isTv: Boolean,
    modifier: Modifier = Modifier
) {
    // -----------------------
    // Constants
    // -----------------------
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Scales the title font relative to a 360dp-wide screen. For example, a 360dp width gives 8sp
    // and a 720dp width gives factor 2, so 16sp.
    val scaleFactor = screenWidth / 360f
    val titleFontSize  = (8 * scaleFactor).sp

    val cornerRadius = 12.dp
    val starSize = 14.dp

    val leftRightPadding = 4.dp
    val bottomPadding = 8.dp

    // Remembered per card instance and written only by the focus callback below. It is the sole
    // input that chooses between ellipsis and marquee for the title.
    var isFocused by remember { mutableStateOf(false) }

    // onFocusChanged receives the new focus Boolean. It is logged, then stored so the title
    // recomposes with the matching overflow mode.
    AdaptiveFocusableCard(
        modifier = modifier,
        onClick = onTap,
        onFocusChanged = {
            Log.d("FOCUS_DEBUG", "MediaItemCard received: ${it}")
            isFocused = it },
        isTV = isTv
    ) {
        val context = LocalContext.current
        // Built inside the content lambda, so it is recreated on each recomposition of that
        // lambda. crossfade fades the loaded image in over the loading slot.
        val imageRequest = ImageRequest.Builder(context)
            .data(imageUrl)
            .crossfade(true)
            .build()
        
        // Card Content
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerRadius))
                .background(Color.White)
                .clickable(onClick = onTap)
        ) {
            // Children of this Box are drawn in order, so later ones sit on top: image, then
            // gradient, then title, then badge. The gradient's endY of Float.POSITIVE_INFINITY
            // stretches it over the full card height, which keeps white text readable on light
            // images.
            Box(modifier = Modifier.fillMaxSize()) {
                // Crop fills the whole card and trims any overflow instead of letterboxing. The
                // loading slot shows a spinner, and the error slot shows plain dark gray.
                SubcomposeAsyncImage(
                    model = imageRequest,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    loading = {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Centered by the surrounding Box's contentAlignment and visible until
                            // Coil reports success or error.
                            CircularProgressIndicator()
                        }
                    },
                    error = {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.DarkGray)
                        )
                    },
                    contentScale = ContentScale.Crop
                )

                // Vertical Gradient Overlay
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color(0x44154A9A),
                                    Color(0x81071934)
                                ),
                                startY = 0f,
                                endY = Float.POSITIVE_INFINITY
                            )
                        )
                )

                // Title
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Try to enable marquee only when focused
                    Text(
                        text = title,
                        style = TextStyle(
                            color = Color.White,
                            fontSize = titleFontSize,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start
                        ),
                        overflow = if (isFocused) TextOverflow.Clip else TextOverflow.Ellipsis,

                        maxLines = 1,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(
                                start = leftRightPadding,
                                end = leftRightPadding,
                                bottom = bottomPadding
                            )
                            .then(
                                if (isFocused) {
                                    // Int.MAX_VALUE iterations repeat the scroll for as long as
                                    // focus lasts. A zero repeat delay starts each loop right
                                    // after the last one. The 500ms initial delay holds the start
                                    // still briefly after focus arrives. While focused, overflow
                                    // is Clip, so no ellipsis shows during scrolling.
                                    Modifier.basicMarquee(
                                        iterations = Int.MAX_VALUE,
                                        repeatDelayMillis = 0,
                                        initialDelayMillis = 500
                                    )
                                } else {
                                    // When unfocused, the empty Modifier adds nothing, so long
                                    // titles end with an ellipsis on a single line.
                                    Modifier
                                }
                            )
                    )
                }

                // Rating badge
                if (rating != null && rating > 0) {
                    // The badge appears only for a positive rating. Null, zero or negative values
                    // hide it, and channel cards always pass null. It is pinned to the top-end
                    // corner with a translucent pill background.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .background(
                                color = Color.Black.copy(alpha = 0.54f),
                                shape = CircleShape
                            )
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The fixed starSize keeps the icon at 14dp. It does not use
                            // scaleFactor, unlike the title font.
                            Icon(
                                imageVector = Icons.Default.Star,
                                contentDescription = "Rating",
                                modifier = Modifier.size(starSize),
                                tint = Color.Yellow
                            )
                            // Small gap between the star and the number.
                            Spacer(modifier = Modifier.width(2.dp))
                            // Shows one decimal place, so 8.46 becomes "8.5". String.format uses
                            // the default locale, so the decimal separator may be a comma in some
                            // locales.
                            Text(
                                text = String.format("%.1f", rating),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}
