// Stand-in for org.videolan.libvlc (LibVLC for Android, libvlc-all): libVLC's engine is native device
// code that cannot run here, so this plain-Java class keeps only the members that new_sonic calls
// (see src/main/java/com/example/new_sonic/VlcPlayerActivity.kt, PlayerScreenHelpers.kt, PlaybackDisposable.kt,
// PlayerReleaseDisposable.kt, ComposeMovies.kt, ComposeEpisodes.kt, ChannelItem.kt). No native calls, no decoding.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

/** The view libVLC draws video into; here an empty FrameLayout that a MediaPlayer attaches to. */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
