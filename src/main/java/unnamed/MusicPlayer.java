/*
 * Wraps the single shared MIDI Player, with the on/off flag and the volume kept as static state.
 * playTrack builds and prefetches a player for menu.mid or game.mid. restartMusic swaps the track
 * and starts looping playback, stopMusic rewinds, and adjustVolume changes the level by a delta.
 * stopMusic and adjustVolume use player directly, so playTrack must already have run.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    /**
     * 音频播放器
     */
    private static Player player;
    /**
     * Read only by restartMusic.
     */
    static boolean musicEnabled;
    /**
     * Last known VolumeControl level, which is clamped to 0..100.
     */
    static int volume;
    static VolumeControl volumeControl;

    /**
     * trackIndex 0 is menu.mid and 1 is game.mid. player is cleared first, so it stays null if
     * creation fails. The stream is closed after realize and prefetch, and the player is not
     * started here.
     */
    static void playTrack(int trackIndex) {
        InputStream inputStream = null;
        String[] musicFiles = {"menu.mid", "game.mid"};
        String basePath = "";
        try {
            player = null;
            inputStream = "".getClass().getResourceAsStream("/res/" + musicFiles[trackIndex]);
            player = Manager.createPlayer(inputStream, "audio/midi");
            player.realize();
            player.prefetch();
            if (player != null && inputStream != null) {
                inputStream.close();
                System.gc();
            }
        } catch (Exception e) {
            System.out.println("set music err is " + e + "   papp   ==== " + basePath + "  bug = " + 0);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Ids 8 and 10 select game.mid, 9 leaves the music untouched, and all others select menu.mid.
     * When music is off, the current player is not touched. The old player
     * is closed before a new one is built. A loop count of -1 loops forever, and the saved volume
     * is reapplied.
     */
    static void restartMusic(int musicId) {
        if (musicId == 9) {
            return;
        }
        int trackIndex = 0;
        if (musicId == 8 || musicId == 10) {
            trackIndex = 1;
        }
        try {
            //播放

            if (!musicEnabled) {
                return;
            }
            // Rewinds a playing track to 0 before its resources are freed.
            if (player.getState() == Player.STARTED) {
                player.stop();
                player.setMediaTime(0L);
            }

            player.deallocate();
            player.close();
            playTrack(trackIndex);
            // A freshly prefetched player is not yet STARTED, so this branch runs whenever
            // playTrack succeeded.
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(-1);
                player.start();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                volumeControl.setLevel(volume);
            }
        } catch (Exception e) {
            System.out.println(" start music er:" + e);
        }
    }

    /**
     * Does nothing unless a track is playing; rewinding to 0 makes the next start play from the
     * beginning.
     */
    static void stopMusic() {
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
                player.setMediaTime(0L);
            } catch (MediaException e) {
                System.out.println(" stop music er: " + e);
            }
        }
    }

    /**
     * Acts only while playing. It reads the current level back first so changes made elsewhere are
     * kept, adds value, and stores what setLevel returns, which is the level clamped to 0..100.
     * Example: 95 plus 10 stores 100.
     */
    static void adjustVolume(int value) {
        if (player.getState() == Player.STARTED) {
            if (volumeControl != null) {
                volume = volumeControl.getLevel();
            }
            volume += value;
            volume = volumeControl.setLevel(volume);
        }
    }
}
