/*
 * Renders the reorder categories settings row, highlighted when the shared focused-option key
 * equals its label and setting that key whenever the row gains focus.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsReorderItem(
    isTV: Boolean,
    focusedOption: MutableState<String>
) {
    SettingsMenuItem(
        "Reorder Categories",
        focusedOption.value == "Reorder Categories",
        onFocus = { focusedOption.value = "Reorder Categories" },
        isTV = isTV
    )
}
