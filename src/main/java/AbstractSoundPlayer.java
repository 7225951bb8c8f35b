/*
 * Base class for the sound players. It maps each sound index to a media type, and create returns
 * the MMAPI implementation. Indices below stdCount use the first entry of mimeTypes and
 * fileExtensions, and the next wavCount indices use the fourth.
 */
import javax.microedition.midlet.MIDlet;

public abstract class AbstractSoundPlayer {
    protected int currentSound = -1;
    /**
     * Holds one index into mimeTypes and fileExtensions for each sound; with stdCount 2 and
     * wavCount 1 it is {0, 0, 3}.
     */
    protected final int[] soundTypes;

    protected AbstractSoundPlayer(MIDlet midlet, int stdCount, int wavCount) {
        soundTypes = new int[stdCount + wavCount];
        int stdIdx = typeIndexFor(0);
        for (int i = 0; i < stdCount; ++i) {
            soundTypes[i] = stdIdx;
        }
        int wavIdx = typeIndexFor(1);
        for (int i = stdCount; i < stdCount + wavCount; ++i) {
            soundTypes[i] = wavIdx;
        }
    }

    public static final AbstractSoundPlayer create(MIDlet midlet, int stdCount, int wavCount) {
        return new MmapiSoundPlayer(midlet, stdCount, wavCount);
    }

    public abstract void play(int i, int loops);

    public abstract void stop();

    public abstract void load(int i);

    public abstract void unload(int i);

    public abstract void setVolume(int vol);

    /**
     * Category 0 gives 0, category 1 gives 3, and any other value gives -1.
     */
    protected final int typeIndexFor(int category) {
        int result = -1;
        if (category == 0) {
            result = 0;
        } else if (category == 1) {
            result = 3;
        }
        return result;
    }

    public static final String[] mimeTypes = new String[]{
            "audio/midi", "audio/basic", "audio/mpeg", "audio/x-wav",
            "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf"
    };
    public static final String[] fileExtensions = new String[]{
            ".mid", ".au", ".mp3", ".wav", ".amr", ".ott", ".imy", ".mmf"
    };
}
