/*
 * Draws a transparent clickable area in the top-left of an enclosing Box, holding a 48dp icon
 * button, and a tap on either one asks the view model to show the drawer. Because the receiver is
 * BoxScope, it can only be invoked inside a Box's content lambda.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CategoriesBoxContent(private val viewModel: CategoriesViewModel) {
    @Composable
    operator fun BoxScope.invoke() {
        // This Box has no size of its own, so it wraps the 48dp button. Its click handler only
        // gets taps that the button does not consume.
        Box(
            modifier = Modifier
                .clickable(
                    onClick = {
                        Log.d("DrawerDebug", "Box area clicked")
                        viewModel.setDrawerVisibility(true)
                    }
                )
                .background(Color.Transparent),
            contentAlignment = Alignment.TopStart
        ) {
            // Both handlers pass true, so this content only opens the drawer and never sets its
            // visibility to false.
            IconButton(
                onClick = {
                    Log.d("DrawerDebug", "IconButton clicked")
                    viewModel.setDrawerVisibility(true)
                },
                modifier = Modifier.size(48.dp),
                content = {
                    ParentCategoriesIcon()
                }
            )
        }
    }
}
