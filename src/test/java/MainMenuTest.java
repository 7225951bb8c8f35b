/*
 * Walks the main menu from a fresh start: the sound question, help, options with volume and reset,
 * and quit. Every test restarts through Phone, so none depends on another. The reset and quit
 * tests also check what the record stores keep, through RecordStore and through a reload after
 * quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

/** Start, help, options and quit, each from the game's start. */
public class MainMenuTest {
    @AfterClass
    public static void end() throws Exception {
        Phone.quit();
    }

    @Test
    public void startAsksForSoundThenShowsTitleAndMenu() throws Exception {
        Phone.startFresh();
        assertEquals(1, Phone.screen());
        // LEFT_SOFT accepts sound (mode 1) and RIGHT_SOFT declines it (mode 0); either answer goes
        // on to screen 3.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.screen());
        assertEquals(1, Phone.get("RacingCanvas", "soundMode"));
        // UP passes screen 3 and reaches the main menu with its seven items.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.screen());
        assertEquals(7, ((byte[]) Phone.get("Menu", "indices")).length);
    }

    @Test
    public void declinedSoundTurnsItOff() throws Exception {
        Phone.startFresh();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        assertEquals(0, Phone.get("RacingCanvas", "soundMode"));
    }

    @Test
    public void helpShowsItsTextScrollsAndReturns() throws Exception {
        Phone.toMainMenu();
        Phone.pressTimes(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.screen());
        String[] lines = (String[]) Phone.get("Menu", "textLines");
        String help = ((String[]) Phone.get("RacingCanvas", "helpLines"))[0];
        // The first wrapped line must be a non-empty start of the help text, and the line itself
        // is the failure message.
        assertTrue(lines[0], help.startsWith(lines[0]) && lines[0].length() > 0);
        Phone.press(Phone.DOWN);
        assertTrue((Integer) Phone.get("Menu", "firstVisible") > 0);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("Menu", "firstVisible"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.screen());
    }

    @Test
    public void volumeCyclesAndItsLabelFollows() throws Exception {
        Phone.toMainMenu();
        Phone.pressTimes(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.screen());
        String[] words = (String[]) Phone.get("RacingCanvas", "gameText");
        // toMainMenu left mode 1, so FIRE cycles it to 2, then 0, then back to 1; label 7 reads
        // words[40] plus that mode's name.
        int[] modes = {2, 0, 1};
        String[] names = {words[45], words[42], words[44]};
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
            assertEquals(modes[i], Phone.get("RacingCanvas", "soundMode"));
            assertEquals(words[40] + names[i], ((String[]) Phone.get("Menu", "labels"))[7]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.screen());
    }

    @Test
    public void resetAsksFirstThenPutsProgressBack() throws Exception {
        Phone.toMainMenu();
        Phone.giveCredits(50000);
        Phone.set("RacingCanvas", "carBought", Boolean.TRUE);
        Phone.set("RacingCanvas", "carSettings", new byte[] {2, 1, 1, 2, 1});
        Object ghost = Phone.gameClass("SaveData").newInstance();
        Phone.call(ghost, "save", "prot1");
        // A run saved under prot1 gives the reset below a store to delete.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("prot1"));
        Phone.pressTimes(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.screen());
        // Declining on the confirmation screen 7 returns to options, and nothing is reset.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, Phone.screen());
        assertEquals(50000, Phone.credits());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Confirming puts credits back to the fresh start's 200 and clears the car and its tiers.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.screen());
        assertEquals(200, Phone.credits());
        assertEquals(Boolean.FALSE, Phone.get("RacingCanvas", "carBought"));
        assertEquals(0, Phone.get("RacingCanvas", "selectedCar"));
        assertTrue(Arrays.equals(new byte[5], (byte[]) Phone.get("RacingCanvas", "carSettings")));
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null once no store is left, so null also counts as deleted.
        assertFalse(stores != null && Arrays.asList(stores).contains("prot1"));
        assertEquals(((String[]) Phone.get("RacingCanvas", "gameText"))[63], Phone.get("RacingCanvas", "message"));
    }

    @Test
    public void quitSavesProgressAndScoresForTheNextStart() throws Exception {
        Phone.toMainMenu();
        Phone.giveCredits(1234);
        Phone.set("RacingCanvas", "carBought", Boolean.TRUE);
        ((byte[]) Phone.get("RacingCanvas", "carSettings"))[3] = 2;
        ((String[][]) Phone.get("HighScores", "names"))[2][0] = "XOZ";
        // UP wraps the cursor from the first item to the last one, which is quit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // The half-second sleep gives the exit time to finish before running() is checked.
        Thread.sleep(500);
        assertFalse(Phone.running());
        // start keeps the record stores, so the values below come from what quitting saved;
        // LEFT_SOFT answers the sound question.
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1234, Phone.credits());
        assertEquals(Boolean.TRUE, Phone.get("RacingCanvas", "carBought"));
        assertEquals(2, ((byte[]) Phone.get("RacingCanvas", "carSettings"))[3]);
        assertEquals("XOZ", ((String[][]) Phone.get("HighScores", "names"))[2][0]);
    }
}
