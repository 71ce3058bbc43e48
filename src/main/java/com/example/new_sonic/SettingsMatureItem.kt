/*
 * Renders the mature-content visibility row of a settings list, highlighted when the shared
 * focused-option key equals its label, and setting that key when focused.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsMatureItem(
    isTV: Boolean,
    focusedOption: MutableState<String>
) {
    SettingsMenuItem(
        "Show/Hide Mature content",
        focusedOption.value == "Show/Hide Mature content",
        onFocus = { focusedOption.value = "Show/Hide Mature content" },
        isTV = isTV
    )
}
