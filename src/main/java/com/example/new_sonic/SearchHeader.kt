/*
 * Builds the top bar of a search screen as one row of three adaptive cards: back, drawer menu and
 * search field. Each size and padding is larger when isTV is true. Clicks act on state the caller
 * passes in. The back card pops the navigation stack, the menu card sets isDrawerVisible to true,
 * and the search card moves focus through focusRequester. Every voice, keyboard, debounce and API
 * argument goes straight on to SearchFieldContent. The two icon helpers below only draw, and their
 * cards handle the clicks.
 */
package com.example.new_sonic

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.new_sonic.utils.VoiceInputHelper
import kotlinx.coroutines.Job

/**
 * Callable only inside an AnimatedVisibilityScope, since it is declared as an extension on it.
 * isDrawerVisible and debounceJob are caller-owned MutableStates that the header passes on or
 * writes, so their values outlive this composable.
 */
@Composable
internal fun AnimatedVisibilityScope.SearchHeader(
    isTV: Boolean,
    navController: NavController,
    drawerFocusRequester: FocusRequester,
    isDrawerVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
    voiceInputHelper: VoiceInputHelper,
    viewModel: SearchViewModel,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    ids: List<Int>,
    type: String,
    provider: String?,
    apiService: ApiService,
    debounceJob: MutableState<Job?>,
    voiceFocusRequester: FocusRequester,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (isTV) 12.dp else 10.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // popBackStack returns false and leaves the screen in place when there is no entry to
            // pop.
            AdaptiveFocusableCard(
                onClick = { navController.popBackStack() },
                isTV = isTV,
                content = { BackButtonContent(navController = navController, isTV = isTV) }
            )

            // Setting the flag to true only opens the drawer; nothing in this row sets it back to
            // false. drawerFocusRequester lets other code move focus onto this menu card.
            AdaptiveFocusableCard(
                onClick = { isDrawerVisible.value = true },
                focusRequester = drawerFocusRequester,
                isTV = isTV,
                content = { DrawerToggleContent(isTV, isDrawerVisible) }
            )

            // Puts 8dp on TV or 6dp elsewhere between the two icon cards and the search field.
            androidx.compose.foundation.layout.Spacer(Modifier.width(if (isTV) 8.dp else 6.dp))

            // Clicking this card only requests focus on focusRequester. The same requester goes
            // into SearchFieldContent, so focus lands on whatever that content attaches it to;
            // all voice and search work is passed through to it.
            AdaptiveFocusableCard(
                onClick = { focusRequester.requestFocus() },
                isTV = isTV,
                content = { with(SearchFieldContent(voiceInputHelper, viewModel, isTV, focusRequester, keyboardController, coroutineScope, ids, type, provider, apiService, debounceJob, voiceFocusRequester, permissionLauncher)) { invoke() } }
            )
        }
    }
}

/**
 * Draws only the back arrow. Icon plus padding gives 24 + 2×12 = 48dp on TV and 20 + 2×10 = 40dp
 * elsewhere.
 */
@Composable
private fun BackButtonContent(navController: NavController, isTV: Boolean) {
    Icon(
        imageVector = Icons.Filled.ArrowBackIosNew,
        contentDescription = "Back",
        tint = Color.White,
        modifier = Modifier.padding(if (isTV) 12.dp else 10.dp).size(if (isTV) 24.dp else 20.dp)
    )
}

/**
 * Uses the same sizing as the back arrow but loads the menu drawable. It draws the same icon
 * whatever isDrawerVisible holds.
 */
@Composable
private fun DrawerToggleContent(isTV: Boolean, isDrawerVisible: MutableState<Boolean>) {
    Icon(
        painter = painterResource(id = R.drawable.menu),
        contentDescription = "Menu",
        tint = Color.White,
        modifier = Modifier.padding(if (isTV) 12.dp else 10.dp).size(if (isTV) 24.dp else 20.dp)
    )
}
