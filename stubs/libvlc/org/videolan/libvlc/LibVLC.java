// Stand-in for org.videolan.libvlc (LibVLC for Android, libvlc-all): libVLC's engine is native device
// code that cannot run here, so this plain-Java class keeps only the members that new_sonic calls
// (see src/main/java/com/example/new_sonic/VlcPlayerActivity*.kt, PlaybackDisposable.kt,
// PlayerReleaseDisposable.kt, ComposePlayerScreenKeyHandler.kt). No native calls, no decoding.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds the instance-wide options it was built with; release() only marks it released. */
public class LibVLC {
    private final Context context;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(options));
    }

    public void release() {
        released = true;
    }
}
