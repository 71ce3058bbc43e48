package com.example.new_sonic

import android.content.Context
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs the navigation logic after the splash screen.
 *
 * @param context The application context.
 * @param apiService The service for making network requests.
 * @param navController The NavController used for navigation.
 */
internal class SplashScreenNavigation(
    private val context: Context,
    private val apiService: ApiService,
    private val navController: NavController
) {

    /**
     * Invokes the suspending navigation logic.
     *
     * @param scope The CoroutineScope in which this suspend function is called.
     */
    suspend operator fun invoke(scope: CoroutineScope) {

        // This runs in the calling coroutine instead of launching into scope, so invoke returns
        // only after navigate has finished.
        navigate(context, apiService, navController)
    }
}
