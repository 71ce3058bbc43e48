package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The splash video, shipped in the app's assets. */
private const val SPLASH_VIDEO = "asset:///splash.mp4"

/** The longest the splash stays when the video does not end by itself. */
private const val SPLASH_MAX_MILLIS = 5000L

/** Tells the splash that its video has ended, or cannot play. */
class SplashVideoPlayerListener(private val onFinished: () -> Unit) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) onFinished()
    }

    override fun onPlayerError(error: PlaybackException) = onFinished()
}

/** The start destination: the splash image and video, then the app goes on to login or home. */
@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    var finished by remember { mutableStateOf(false) }
    val player = remember { ExoPlayer.Builder(context).build() }

    DisposableEffect(player) {
        val listener = SplashVideoPlayerListener { finished = true }
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(SPLASH_VIDEO))
        player.prepare()
        player.playWhenReady = true
        SplashVideoPlayerDisposableEffect(player, listener)
    }
    LaunchedEffect(Unit) {
        delay(SPLASH_MAX_MILLIS)
        finished = true
    }
    var update by remember { mutableStateOf<Map<String, Any>?>(null) }
    val coroutineScope = rememberCoroutineScope()
    LaunchedEffect(finished) {
        if (!finished) return@LaunchedEffect
        // A newer version on the server holds the start at the update dialog until Skip.
        if (BuildConfig.ENABLE_SELF_UPDATE) update = apiService.getVersion().takeIf {
            ((it["version_code"] as? Number)?.toInt() ?: 0) > BuildConfig.VERSION_CODE
        }
        if (update == null) SplashScreenNavigation(context, apiService, navController)(this)
    }
    update?.let { version ->
        CustomUpdateDialog(version, onSkip = {
            update = null
            coroutineScope.launch { SplashScreenNavigation(context, apiService, navController)(this) }
        })
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.splash),
            contentDescription = "Splash",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize()
        )
    }
}

/** Where the app goes after the splash: home with stored credentials, else the login screen. */
suspend fun navigate(context: Context, apiService: ApiService, navController: NavController) {
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val loggedIn = !prefs.getString("username", null).isNullOrEmpty() &&
        !prefs.getString("password", null).isNullOrEmpty()
    navController.navigate(if (loggedIn) "home" else "login") {
        popUpTo("splash_screen") { inclusive = true }
    }
}
