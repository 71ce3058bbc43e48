package com.example.new_sonic

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.Coil
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // vlc loads before vlcjni, which links against it; a missing library throws
        // UnsatisfiedLinkError here.
        System.loadLibrary("vlc")
        System.loadLibrary("vlcjni")
        // Only on a fresh start; the process-wide loader set earlier is kept across recreation.
        if (savedInstanceState == null) {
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
        // Content draws behind the system bars, which stay hidden until a swipe briefly shows
        // them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemUI()
        enableEdgeToEdge()
        setContent { MainActivityContent(savedInstanceState) }
    }
    private fun hideSystemUI() {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState) }
    /**
     * Later getIntent calls then return this newest intent, not the launch one.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }
    companion object {
        private const val NAV_STATE_KEY = "nav_state_bundle"
    }
}
