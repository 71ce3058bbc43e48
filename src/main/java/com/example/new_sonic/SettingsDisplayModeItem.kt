/*
 * Renders the "Categories View" settings row; its highlight and focus use the shared key "Display
 * Mode", not the label, so other code must match that key.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsDisplayModeItem(
    isTV: Boolean,
    focusedOption: MutableState<String>
) {
    SettingsMenuItem(
        "Categories View",
        focusedOption.value == "Display Mode",
        onFocus = { focusedOption.value = "Display Mode" },
        isTV = isTV
    )
}
