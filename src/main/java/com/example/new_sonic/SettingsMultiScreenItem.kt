/*
 * Renders the "MultiScreen" settings row; its highlight and focus use the hyphenated key
 * "Multi-Screen", which differs from the label, in the shared focused-option state.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsMultiScreenItem(
    isTV: Boolean,
    focusedOption: MutableState<String>
) {
    SettingsMenuItem(
        "MultiScreen",
        focusedOption.value == "Multi-Screen",
        onFocus = { focusedOption.value = "Multi-Screen" },
        isTV = isTV
    )
}
