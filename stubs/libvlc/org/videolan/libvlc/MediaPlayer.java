// Stand-in for org.videolan.libvlc (LibVLC for Android, libvlc-all): libVLC's engine is native device
// code that cannot run here, so this plain-Java class keeps only the members that new_sonic calls
// (see src/main/java/com/example/new_sonic/VlcPlayerActivity.kt, PlayerScreenHelpers.kt, PlaybackDisposable.kt,
// PlayerReleaseDisposable.kt, ComposeMovies.kt, ComposeEpisodes.kt, ChannelItem.kt). No native calls, no decoding.
package org.videolan.libvlc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Player state machine without an engine: play(), pause() and stop() change the state and tell an
 * attached listener at once, on the calling thread (Opening then Playing on a start, Vout once
 * the first time it plays with views attached). A start fetches the media's URI
 * once in the background, as the engine would open it, and drops the bytes: nothing is decoded, so
 * EndReached and EncounteredError are never sent, no video track is reported, and a released
 * player ignores every call.
 */
public class MediaPlayer {

    /** A player event; type is one of the constants below (libvlc_event_e values). */
    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Vout vout = new Vout();
    private Media media;
    private EventListener listener;
    private boolean playing;
    private boolean paused;
    private boolean voutSent;
    private boolean released;
    private boolean videoTrackEnabled = true;
    private int volume = 100;
    private float scale;
    private String aspectRatio;

    public MediaPlayer(LibVLC libVLC) {
    }

    private final class Vout implements IVLCVout {
        VLCVideoLayout layout;

        @Override
        public boolean areViewsAttached() {
            return layout != null;
        }
    }

    private void send(int type) {
        EventListener l = listener;
        if (l != null && !released) {
            l.onEvent(new Event(type));
        }
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Stores the media, opened on the next start; the play state is left as it is. */
    public void setMedia(Media media) {
        if (released) {
            return;
        }
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /** Starts (or resumes) "playback" when a media is set. */
    public void play() {
        if (released || media == null || playing) {
            return;
        }
        boolean resuming = paused;
        playing = true;
        paused = false;
        if (!resuming) {
            open(media);
            send(Event.Opening);
        }
        send(Event.Playing);
        if (!voutSent && vout.layout != null && videoTrackEnabled) {
            voutSent = true;
            send(Event.Vout);
        }
    }

    private static void open(Media media) {
        Thread reader = new Thread(() -> {
            try (InputStream in = new URL(media.uri.toString()).openStream()) {
                in.readAllBytes();
            } catch (IOException | RuntimeException e) {
                // Not reported: the stand-in sends no errors.
            }
        }, "vlc-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    public void pause() {
        if (released || !playing) {
            return;
        }
        playing = false;
        paused = true;
    }

    public void stop() {
        if (released || (!playing && !paused)) {
            return;
        }
        playing = false;
        paused = false;
        voutSent = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Ends the player for good: state is cleared, the listener and views are dropped. */
    public void release() {
        if (released) {
            return;
        }
        playing = false;
        paused = false;
        listener = null;
        vout.layout = null;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void attachViews(VLCVideoLayout surfaceFrame, DisplayManager dm, boolean subtitles,
            boolean textureView) {
        if (released) {
            return;
        }
        vout.layout = surfaceFrame;
        if (playing && !voutSent && surfaceFrame != null && videoTrackEnabled) {
            voutSent = true;
            send(Event.Vout);
        }
    }

    public void detachViews() {
        vout.layout = null;
        voutSent = false;
    }

    public void setVideoTrackEnabled(boolean enabled) {
        this.videoTrackEnabled = enabled;
    }

    /** Nothing is decoded, so there is never a current video track. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    /** Kept between 0 and 200 as libVLC does; returns nothing so Kotlin's `volume = x` works. */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(200, volume));
    }

    public int getVolume() {
        return volume;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setAspectRatio(String aspect) {
        this.aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }
}
