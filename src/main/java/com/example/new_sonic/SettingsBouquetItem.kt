/*
 * Renders the bouquet visibility row of a settings list, highlighted when the shared
 * focused-option key equals its label and claiming that key on focus.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsBouquetItem(
    isTV: Boolean,
    focusedOption: MutableState<String>
) {
    SettingsMenuItem(
        "Show/Hide Bouquet",
        focusedOption.value == "Show/Hide Bouquet",
        onFocus = { focusedOption.value = "Show/Hide Bouquet" },
        isTV = isTV
    )
}
