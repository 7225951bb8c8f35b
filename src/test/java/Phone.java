import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** Runs Xoz Racing in MicroEmulator's headless mode and presses its keys, as the phone would. */
public final class Phone {
    /**
     * Key codes as the game reads them: -6 and -7 are the soft keys that Menu.handleKey treats as
     * select and back.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            CLEAR = -8;
    /**
     * Deleting this directory empties the file-backed record stores.
     */
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator");
    private static MIDlet midlet;

    /** A new start on a phone whose record stores are empty. */
    public static void startFresh() throws Exception {
        quit();
        delete(STORE);
        start();
    }

    /** Starts the game; the record stores stay as they are. */
    public static void start() throws Exception {
        // File-backed record stores persist between starts, so a restart sees what the last run
        // saved.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "XozRacing"});
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("screen", 1, 20000);
    }

    /** Sound question answered, title passed: the main menu. */
    public static void toMainMenu() throws Exception {
        startFresh();
        press(LEFT_SOFT);
        waitFor("screen", 3, 2000);
        press(FIRE);
        waitFor("screen", 4, 2000);
    }

    /** Ends a running game through its own exit, which saves, and waits for it. */
    public static void quit() throws Exception {
        // Without a started game there is nothing to stop.
        if (midlet == null) {
            return;
        }
        set("XozRacing", "exitRequested", Boolean.TRUE);
        // Waits up to five seconds for the game to exit; the MIDlet is forgotten even if it has
        // not.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet = null;
    }

    public static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** The phone sends the game to the background, as on a call. */
    public static void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** The phone brings the game back. */
    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    public static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    /** Presses a key and waits until the game has taken it in a frame. */
    public static void hold(int key) throws Exception {
        // Waits until no message is counting down before pressing.
        while (((Integer) get("RacingCanvas", "messageTicks")).intValue() > 0) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        long end = System.currentTimeMillis() + 2000;
        // Waits up to two seconds for the game to consume the key, then one more frame's worth of
        // time.
        while (Boolean.TRUE.equals(get("RacingCanvas", "keyPending")) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(70);
    }

    /** Lets a key go; a press that ended the game (quit) has no game left to release it to. */
    public static void release(int key) throws Exception {
        MIDletContext game = MIDletBridge.getMIDletContext(midlet);
        // Null once the press has ended the game.
        if (game != null) {
            game.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        Thread.sleep(70);
    }

    public static void pressTimes(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static int screen() throws Exception {
        return ((Integer) get("RacingCanvas", "screen")).intValue();
    }

    public static int credits() throws Exception {
        return ((Integer) get("RacingCanvas", "credits")).intValue();
    }

    /** What the player already has, set through the game's own field. */
    public static void giveCredits(int credits) throws Exception {
        gameClass("RacingCanvas").getMethod("setCredits", int.class).invoke(null, Integer.valueOf(credits));
    }

    public static void waitFor(String field, Object value, long millis) throws Exception {
        waitFor("RacingCanvas", field, value, millis);
    }

    public static void waitFor(String cls, String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Compares with equals, so the value must have the field's boxed type, e.g. an Integer for
        // an int field.
        while (!value.equals(get(cls, field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + field + " is " + get(cls, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    public static Class<?> gameClass(String name) throws Exception {
        // Loads through the running game's class loader and initialises the class; with no game
        // started, midlet is null and this throws NullPointerException.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public static Object get(String cls, String field) throws Exception {
        return field(gameClass(cls), field).get(null);
    }

    public static Object get(Object target, String field) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones.
        return field(target.getClass(), field).get(target);
    }

    public static int intOf(Object target, String field) throws Exception {
        return ((Integer) get(target, field)).intValue();
    }

    public static void set(String cls, String field, Object value) throws Exception {
        field(gameClass(cls), field).set(null, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first public method with that name and argument count, so same-count overloads
        // cannot be told apart.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            // Children go first because a directory must be empty before it can be deleted.
            for (File child : files) {
                delete(child);
            }
        }
        f.delete();
    }
}
