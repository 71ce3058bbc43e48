/*
 * Starts the VLC native libraries, installs one process-wide Coil image loader per Application,
 * hides the system bars and hosts a Compose navigation graph. AppNavigation maps route patterns
 * with path and query arguments to screens. On each destination change it packs the NavController
 * state into a Bundle and passes it up through onSaveState. The activity keeps the latest Bundle
 * in navState and writes it into its instance state under NAV_STATE_KEY. On recreation it hands
 * that Bundle back so AppNavigation can restore the controller.
 */
package com.example.new_sonic

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The native libraries load before any content is composed, so screens that use the VLC
        // bindings find them; a missing library throws UnsatisfiedLinkError here and stops
        // onCreate.
        System.loadLibrary("vlc")
        System.loadLibrary("vlcjni")
        // Once per process (its application); the process-wide loader set earlier is kept across
        // recreation, and a process restored from a saved state sets it too.
        if (loaderApplication !== application) {
            loaderApplication = application
            // Animated images: platform ImageDecoder on API 28+, GIF decoder below
            Coil.setImageLoader {
                ImageLoader.Builder(this)
                    .components {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            add(ImageDecoderDecoder.Factory())
                        } else {
                            add(GifDecoder.Factory())
                        }
                    }
                    .build()
            }
        }
        // Content draws behind the bars; the NavHost adds systemBarsPadding, so screens still keep
        // clear of the bar areas when they show.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemUI()
        enableEdgeToEdge()
        // The saved state is passed down so the navigation Bundle stored by onSaveInstanceState
        // can reach AppNavigation.
        setContent { MainActivityContent(savedInstanceState) }
    }
    /**
     * A swipe from a screen edge shows the hidden bars only for a short time over the content;
     * they then hide again without any app code.
     */
    private fun hideSystemUI() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    // The navigation state AppNavigation handed over last, saved with the activity's state.
    private var navState: Bundle? = null
    @Composable
    private fun MainActivityContent(savedInstanceState: Bundle?) {
        MaterialTheme(colorScheme = darkColorScheme()) {
            AppNavigation(savedState = savedInstanceState?.getBundle(NAV_STATE_KEY), onSaveState = { navState = it })
        }
    }
    /**
     * If no snapshot has arrived yet, navState is null and a null Bundle is stored, so the next
     * creation also starts fresh.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putBundle(NAV_STATE_KEY, navState) }
    /**
     * Replacing the stored intent makes later intent reads return the newest launch data rather
     * than the one that first created the activity.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }
    companion object {
        private const val NAV_STATE_KEY = "nav_state_bundle"
        /**
         * Held in the companion, so it lives as long as the process and outlives activity
         * recreation; process death clears it, and the loader is installed again.
         */
        private var loaderApplication: Application? = null
    }
}

/**
 * Routes are matched against the strings given to navigate; a string that matches no pattern, or a
 * typed argument that fails to parse, reaches no destination.
 */
@Composable
fun AppNavigation(
    savedState: Bundle? = null,
    onSaveState: (Bundle) -> Unit = {}
) {
    val navController = rememberNavController()

    // Restaurar el estado si existe
    savedState?.let { bundle ->
        LaunchedEffect(bundle) {
            // The key "nav_state" must match the key written by the listener below. Keying the
            // effect on the Bundle means the restore runs again only when a different Bundle is
            // passed, not on every recomposition.
            navController.restoreState(bundle.getBundle("nav_state"))
        }
    }

    // Escuchar cambios de destino y guardar el estado
    DisposableEffect(navController) {
        // Runs after each navigation; if saveState returns null, an empty Bundle is sent up, and
        // restoring it later finds no "nav_state" entry.
        val listener = NavController.OnDestinationChangedListener { controller, _, _ ->
            val navStateBundle = Bundle().apply {
                controller.saveState()?.let { putBundle("nav_state", it) }
            }
            onSaveState(navStateBundle)
        }
        navController.addOnDestinationChangedListener(listener)
        // Removing the listener when the effect leaves or the controller changes stops a stale
        // listener from calling onSaveState again.
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }

    NavHost(
        navController = navController,
        startDestination = "splash_screen",  // Pantalla inicial
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()   // ← ajusta automáticamente según status+nav bar
    ) {
        // ✅ Pantallas principales
        composable("mac_screen") { MACScreen() }
        // The splash screen gets the controller, so it can navigate away from the start
        // destination.
        composable("splash_screen") { SplashScreen(navController) }

        // ✅ Pantallas sin parámetros obligatorios
        composable("diwan") { DiwanScreen(navController) }

        // ✅ Detalle de partido
        composable("match_detail/{matchId}", arguments = listOf(
            navArgument("matchId") { type = NavType.StringType })
        ) {
            // Each Route function returns content that is called at once with this destination's
            // scope and its back stack entry.
            MatchDetailRoute(navController)(this, it)
        }

        composable("login") { LoginRoute(navController)(this, it) }
        composable("home") { HomeRoute(navController)(this, it) }
        composable("chatbot") { ChatbotRoute(navController)(this, it) }
        composable("survey") { SurveyRoute(navController)(this, it) }

        composable(
            "categories_screen/{type}?specialService={specialService}&watchProvider={watchProvider}&providerIcon={providerIcon}",
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("specialService") {
                    type = NavType.StringType
                    // Nullable with a null default, so "categories_screen/movies" alone matches;
                    // only the type path segment is required.
                    nullable = true
                    defaultValue = null
                },
                navArgument("watchProvider") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("providerIcon") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            CategoriesScreen(navController)
        }

        // Detalle de actor / persona
        composable(
            "actor_details/{actorJson}/{type}",
            arguments = listOf(
                navArgument("actorJson") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            ActorDetailsRoute(navController)(this, backStackEntry)
        }
        // ✅ Detalles de película o serie
        composable(
            "item_details/{itemId}/{itemType}?fromTmdb={fromTmdb}&lastWatchedSeason={lastWatchedSeason}&lastWatchedEpisode={lastWatchedEpisode}&spacetoon={spacetoon}",
            arguments = listOf(
                navArgument("itemId") { type = NavType.IntType },
                navArgument("itemType") { type = NavType.StringType },
                navArgument("fromTmdb") {
                    type = NavType.BoolType
                    defaultValue = false
                },
                navArgument("lastWatchedSeason") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("lastWatchedEpisode") {
                    // Omitting the query gives -1 here; for example "item_details/42/series"
                    // yields fromTmdb false, lastWatchedSeason null, lastWatchedEpisode -1 and
                    // spacetoon false.
                    type = NavType.IntType
                    defaultValue = -1
                },
                navArgument("spacetoon") {
                    type = NavType.BoolType
                    defaultValue = false
                }
            )
        ) {
            // similarItemCardContent navigates here with only the two path segments, so every
            // query argument takes its default.
            ItemDetailsScreen(navController)
        }



        composable(
            "fullscreen_gif/{gifPath}/{providerName}/{providerIcon}",
            arguments = listOf(
                navArgument("gifPath") { type = NavType.StringType },
                navArgument("providerName") { type = NavType.StringType },
                navArgument("providerIcon") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) {
            // Two routes share the fullscreen_gif prefix, and the number of path segments in the
            // navigate string chooses between them. Path values that contain "/" must be
            // URL-encoded, or they add segments and match the wrong route or none.
            FullscreenGifScreen(navController)
        }

        // ✅ GIF fullscreen específico por proveedor
        composable(
            "fullscreen_gif/{gifPath}/{providerName}",
            arguments = listOf(
                navArgument("gifPath") { type = NavType.StringType },
                navArgument("providerName") { type = NavType.StringType }
            )
        ) {
            // Reached by "fullscreen_gif/<gifPath>/<providerName>" with exactly two segments after
            // the prefix.
            FullscreenGifProviderScreen(navController)
        }
        // ✅ Pantalla de búsqueda
        composable(
            "search/{type}?provider={provider}",
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("provider") { type = NavType.StringType; nullable = true; defaultValue = null }
            )
        ) { backStackEntry ->
            SearchPage(navController, backStackEntry.arguments?.getString("type").orEmpty(), backStackEntry.arguments?.getString("provider"))
        }

        // ✅ Información del usuario
        composable("user_info") { UserInfoRoute(navController)(this, it) }

        // ✅ Configuración
        composable("settings") { SettingsRoute(navController)(this, it) }

        // ✅ Reproducción de canal en vivo (TV)
        composable(
            "playChannel?item={item}&items={items}&category={category}&categoryId={categoryId}&allItems={allItems}&isFavoriteOrSearch={isFavoriteOrSearch}&showSideMenuOnInit={showSideMenuOnInit}",
            arguments = listOf(
                navArgument("item") { type = NavType.StringType; nullable = true },
                navArgument("items") { type = NavType.StringType; nullable = true },
                navArgument("category") { type = NavType.StringType; nullable = true },
                navArgument("categoryId") { type = NavType.IntType; defaultValue = -1 },
                navArgument("allItems") { type = NavType.StringType; nullable = true },
                navArgument("isFavoriteOrSearch") { type = NavType.BoolType; defaultValue = false },
                navArgument("showSideMenuOnInit") { type = NavType.BoolType; defaultValue = false }
            )
        ) {
            // Every argument here is a query parameter; when omitted, categoryId reads -1 and both
            // flags read false.
            ChannelPlayerRoute(navController)(this, it)
        }

        // ✅ Reproducción de película
        composable(
            "playMovie?item={item}",
            arguments = listOf(
                navArgument("item") { type = NavType.StringType }
            )
        ) { MoviePlayerRoute(navController)(this, it) }

        // ✅ Reproducción de serie
        composable(
            "playSerie?serieId={serieId}&serieName={serieName}&season={season}&episodeIndex={episodeIndex}&spacetoon={spacetoon}",
            arguments = listOf(
                navArgument("serieId")  { type = NavType.IntType },
                navArgument("serieName") { type = NavType.StringType },
                navArgument("season")   { type = NavType.IntType; defaultValue = 0 },
                navArgument("episodeIndex") { type = NavType.IntType; defaultValue = 0 },
                navArgument("spacetoon") { type = NavType.BoolType; defaultValue = false }
            )
        ) { EpisodesRoute(navController)(this, it) }

        // Takes no arguments, so it is reached by the bare route string.
        composable("favorite"
        ) {
            FavoritesRoute(navController)(this, it)
        }

        // ✅ Destino para Demo Channels
        composable(
            "demo_channels/{categoryId}",
            arguments = listOf(navArgument("categoryId") { type = NavType.IntType })
        ) { backStackEntry ->
            DemoChannelsRoute(navController)(this, backStackEntry)
        }

    }
}
