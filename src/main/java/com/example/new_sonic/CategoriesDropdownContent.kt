/*
 * Shows the grid-size and display-mode menu button, using state holders passed in by the caller.
 * Each choice is applied first and then closes the menu by clearing the shared expanded flag.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CategoriesDropdownContent(
    private val viewModel: CategoriesViewModel,
    private val displayMode: MutableState<DisplayMode>,
    private val context: Context,
    private val isTV: Boolean,
    private val currentGridSize: MutableState<GridSize>,
    private val dropdownExpanded: MutableState<Boolean>

) {
    @Composable
    fun BoxScope.Content() {
        val currentGridSize = currentGridSize.value

        // Grid size goes only to the view model. The currentGridSize state is not written here, so
        // the size shown changes only when its holder is updated.
        val onGridSizeSelected = remember(viewModel) {
            { size: GridSize ->
                viewModel.setGridSize(size)
                dropdownExpanded.value = false
            }
        }
        val onDropdownExpandedChange = remember { { it: Boolean -> dropdownExpanded.value = it } }
        // The mode is stored through DisplayModePreferences and also set in displayMode, which the
        // button reads for its current mode.
        val onDisplayModeSelected = remember(context) {
            { mode: DisplayMode ->
                DisplayModePreferences.setDisplayMode(context, mode)
                displayMode.value = mode
                dropdownExpanded.value = false
            }
        }
        DropdownMenuButton(
            currentGridSize = currentGridSize,
            onGridSizeSelected = onGridSizeSelected,
            dropdownExpanded = dropdownExpanded.value,
            onDropdownExpandedChange = onDropdownExpandedChange,
            currentDisplayMode = displayMode.value,
            onDisplayModeSelected = onDisplayModeSelected,
            isTV = isTV,
        )
    }
}
