/*
 * Renders the URLs list settings row; gaining focus claims the shared focused-option key and
 * launches a server URL load that fills the loading, list and selection states.
 */
package com.example.new_sonic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SettingsUrlsItem(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    apiService: ApiService,
    context: android.content.Context,
    isTV: Boolean,
    focusedOption: MutableState<String>,
    isLoadingUrls: MutableState<Boolean>,
    serverUrls: MutableState<List<Map<String, Any>>>,
    selectedUrlId: MutableState<Int?>
) {
    SettingsMenuItem(
        "URLs List",
        focusedOption.value == "URLs List",
        onFocus = {
            focusedOption.value = "URLs List"
            coroutineScope.launch {
                // Runs once per focus event in the passed scope; earlier loads are not cancelled
                // here, so refocusing the row starts another load.
                loadServerUrls(apiService, context, isLoadingUrls, serverUrls, selectedUrlId)
            }
        },
        isTV = isTV
    )
}
