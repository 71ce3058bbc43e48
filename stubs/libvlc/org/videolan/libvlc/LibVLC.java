// Stand-in for org.videolan.libvlc (LibVLC for Android, libvlc-all): libVLC's engine is native device
// code that cannot run here, so this plain-Java class keeps only the members that new_sonic calls
// (see src/main/java/com/example/new_sonic/VlcPlayerActivity.kt, PlayerScreenHelpers.kt, PlaybackDisposable.kt,
// PlayerReleaseDisposable.kt, ComposeMovies.kt, ComposeEpisodes.kt, ChannelItem.kt). No native calls, no decoding.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/** The engine instance: nothing to hold or free without an engine. */
public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
