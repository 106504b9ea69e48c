/*
 * Plays one music track at a time from resources listed in pairs, sharing a single MMAPI Player
 * across static methods. play reuses the player for the same track and closes it first for a
 * different one. When infinite looping is requested and loopMode is 0, the player is set to one
 * pass, and the listener restarts it at end of media. Calls do nothing while Options.soundOn is
 * false, and they print errors instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Thin wrapper around the MMAPI Manager for playing music tracks. Listens
 * for end-of-media so that a track meant to loop forever can be restarted
 * by hand when loopMode is 0.
 */
public final class SoundPlayer implements PlayerListener {
    private static final SoundPlayer INSTANCE = new SoundPlayer();
    private static Player player;
    /**
     * Pairs per track, with the resource path at index 2*i and the content type at 2*i+1.
     */
    private static String[] sources;
    private static int currentTrack = -1;
    /**
     * The last loop count given to play; -1 asks for endless looping.
     */
    private static int loopCount = 1;
    public static byte loopMode;

    private SoundPlayer() {
    }

    public static void setSources(String[] sources, byte loopMode) {
        SoundPlayer.sources = sources;
        SoundPlayer.loopMode = loopMode;
    }

    /**
     * Plays a track. If the same track is already started, this is a no-op;
     * a different track releases the current player before a new one is
     * created.
     */
    public static void play(int trackIndex, int loopCount) {
        // With sound off, nothing is created or changed, including currentTrack.
        if (!Options.soundOn) {
            return;
        }

        // A different track closes the old player so that a new one is built below. The same track
        // that is already playing is left alone. The same track while stopped is restarted from
        // its current player.
        if (player != null) {
            if (currentTrack != trackIndex) {
                release();
            } else if (player.getState() == Player.STARTED) {
                return;
            }
        }
        try {

            if (player == null) {
                // Track 2, for example, reads its path from sources[4] and its content type from
                // sources[5].
                InputStream stream = "".getClass().getResourceAsStream(sources[trackIndex << 1]);
                player = Manager.createPlayer(stream, sources[(trackIndex << 1) + 1]);
                player.addPlayerListener(INSTANCE);
            }

            player.realize();
            // MMAPI treats -1 as looping indefinitely. With loopMode 0, the player makes one pass
            // and playerUpdate restarts it instead, so the track repeats either way.
            player.setLoopCount(loopCount == -1 && loopMode == 0 ? 1 : loopCount);
            player.start();
            currentTrack = trackIndex;
            SoundPlayer.loopCount = loopCount;
            return;
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void resume() {
        if (player != null && Options.soundOn) {
            try {
                player.start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Resetting currentTrack makes the next play call build a fresh player even for the same
     * index.
     */
    public static void release() {
        if (player != null) {

            player.close();
            player = null;
        }
        currentTrack = -1;
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // Restarts the shared static player instead of the one passed in. A failed restart is
        // ignored, so the music simply stops.
        if (event.equals(END_OF_MEDIA) && loopCount == -1 && loopMode == 0) {
            try {
                player.start();
            } catch (MediaException e) {
            }
        }
    }
}
