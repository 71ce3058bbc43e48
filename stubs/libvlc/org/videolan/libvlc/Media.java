// Stand-in for org.videolan.libvlc (LibVLC for Android, libvlc-all): libVLC's engine is native device
// code that cannot run here, so this plain-Java class keeps only the members that new_sonic calls
// (see src/main/java/com/example/new_sonic/VlcPlayerActivity.kt, PlayerScreenHelpers.kt, PlaybackDisposable.kt,
// PlayerReleaseDisposable.kt, ComposeMovies.kt, ComposeEpisodes.kt, ChannelItem.kt). No native calls, no decoding.
package org.videolan.libvlc;

import android.net.Uri;

/** A media item: remembers its URI, which the player opens; options and decoder flags have no engine to set. */
public class Media {
    /** Video track description; the stand-in never decodes, so the player reports none. */
    public static class VideoTrack {
        public final int width;
        public final int height;
        public final int bitrate;
        public final int frameRateNum;
        public final int frameRateDen;

        public VideoTrack(int width, int height, int bitrate, int frameRateNum, int frameRateDen) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
        }
    }

    /** Input statistics; all zero here since nothing is read from the network. */
    public static class Stats {
        public final float inputBitrate;

        public Stats(float inputBitrate) {
            this.inputBitrate = inputBitrate;
        }
    }

    final Uri uri;
    private final Stats stats = new Stats(0f);

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    /** Reports success; nothing is fetched. */
    public boolean parse() {
        return true;
    }

    public Stats getStats() {
        return stats;
    }
}
