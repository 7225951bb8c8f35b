/*
 * Plays sounds through MMAPI players, one per sound index. load builds each player from a numbered
 * resource whose extension and MIME type come from soundTypes, and prefetches it. play stops the
 * current sound before starting a new index, and unload closes a player. The players sit in a
 * static array that each constructor replaces.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MmapiSoundPlayer extends AbstractSoundPlayer
{
    private static Player[] players;

    public MmapiSoundPlayer(MIDlet app, int stdCount, int wavCount) {
        super(app, stdCount, wavCount);
        players = new Player[stdCount + wavCount];
    }

    public final void play(int i, int loops) {
        // Stopping first keeps at most one sound started through play running.
        stop();
        try {
            currentSound = i;
            players[i].setLoopCount(loops);
            players[i].start();
        } catch (Exception e) {
            // Audio playback should not stop the game.
        }
    }

    public final void stop() {
        try {
            if (currentSound != -1) {
                players[currentSound].stop();
                // Rewinding lets the next start play from the beginning.
                players[currentSound].setMediaTime(0L);
            }
        } catch (Exception e) {
            // Missing sounds are optional.
        }
        currentSound = -1;
    }

    public final void load(int i) {
        try {
            // Sound 3 of type 0 loads "/3.mid" as audio/midi; an index of the wav type loads
            // ".wav" as audio/x-wav.
            InputStream inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(i).append(fileExtensions[soundTypes[i]]).toString());
            players[i] = Manager.createPlayer(inputStream, mimeTypes[soundTypes[i]]);
            players[i].prefetch();
        } catch (Exception e) {
            // Sound loading failure should not stop startup.
        }
    }

    public final void unload(int i) {
        if (players[i] != null) {
            players[i].close();
            players[i] = null;
        }
    }

    public final void setVolume(int vol) {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] == null)
                continue;
            try {
                // Controls are fetched after realize, and MMAPI volume levels run from 0 to 100.
                players[i].realize();
                VolumeControl volCtrl = (VolumeControl)players[i].getControl("VolumeControl");
                if (volCtrl == null)
                    continue;
                volCtrl.setLevel(vol);
            } catch (Exception e) {
                // Some devices do not expose volume controls.
            }
        }
    }

    public final String toString() {
        return "MMAPI_SoundLib";
    }
}
