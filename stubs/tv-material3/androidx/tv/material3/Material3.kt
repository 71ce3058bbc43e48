// Stand-in for androidx.tv:tv-material3 (androidx.tv.material3): that artifact is not served by the
// package registry this project can reach, so the two composables new_sonic uses from it
// (Custom_drawer.kt: Icon and IconButton) are given here with tv-material3's parameter names and
// handed on to androidx.compose.material3's Icon and IconButton. Only the parameters the app passes
// or that tv-material3 puts first are kept; focus scale, glow, shape and border are not modelled.
package androidx.tv.material3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

/** Draws [painter] tinted with [tint], as androidx.compose.material3.Icon does. */
@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    androidx.compose.material3.Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * A clickable icon holder. tv-material3 gives [content] a BoxScope, so it is wrapped in a centred
 * Box inside androidx.compose.material3.IconButton.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    androidx.compose.material3.IconButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
    ) {
        Box(contentAlignment = Alignment.Center) {
            content()
        }
    }
}
