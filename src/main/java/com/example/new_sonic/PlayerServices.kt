package com.example.new_sonic

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.View
import com.google.android.exoplayer2.ExoPlayer

// App-wide player state that the live player clears when it closes.

object AudioManager {
    var isVlcPlaying: Boolean = false
}

class BackGroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        var player: ExoPlayer? = null
        var playerView: View? = null
    }
}

object ComposePlayerActivity {
    var currentKeyListener: View.OnKeyListener? = null
}

// Nothing in the app fills a video cache or starts speech or voice commands yet, so closing the
// player has nothing of theirs to free.
object VideoCache {
    fun release() {}
}

object SpeechToTextManager {
    fun shutdown() {}
}

fun clearVuiCommands() {}
