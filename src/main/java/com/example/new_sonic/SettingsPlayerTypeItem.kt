/*
 * Renders the player type settings row, highlighted when the shared focused-option key equals
 * "Player Type" and setting that key whenever the row gains focus.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsPlayerTypeItem(
    isTV: Boolean,
    focusedOption: MutableState<String>
) {
    SettingsMenuItem(
        "Player Type",
        focusedOption.value == "Player Type",
        onFocus = { focusedOption.value = "Player Type" },
        isTV = isTV
    )
}
