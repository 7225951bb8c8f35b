/*
 * Runs whole races on one game through key presses. The tests run in name order, and each goes on
 * from the screen and saved state the one before left. enterRace picks a track and a row, and
 * drive steers with keys from the car's fields until the race ends on screen 24. The first race
 * earns a prize and a fast time, which later tests use for the name entry, the ghost car and the
 * high score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The race, the pause menu, the ghost car and the high scores; later tests go on from the races before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * Set by the first test and read by the tests after it.
     */
    private static String[] text;

    @AfterClass
    public static void end() throws Exception {
        Phone.quit();
    }

    /** Main menu, race, the track's row (the list starts on the last track raced), then the row of screen 17. */
    private static void enterRace(int track, int row) throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.screen());
        // The cursor wraps, so DOWN reaches any track from wherever the list starts.
        while (((Integer) Phone.get("Menu", "cursor")).intValue() != track) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.screen());
        Phone.pressTimes(Phone.DOWN, row);
        Phone.press(Phone.FIRE);
        // Screen 22 comes before the race itself, which is screen 23.
        Phone.waitFor("screen", 22, 5000);
        Phone.waitFor("screen", 23, 8000);
    }

    /** Drives as a player would: top gear, a gear down before sharp bends, steering against their pull. */
    private static boolean drive() throws Exception {
        int held = 0;
        boolean warned = false;
        long end = System.currentTimeMillis() + 180000;
        while (Phone.screen() == 23 && System.currentTimeMillis() < end) {
            Object car = Phone.get("RacingCanvas", "playerCar");
            byte[] bends = (byte[]) Phone.get("RacingCanvas", "trackBends");
            if (car == null || bends == null) {
                break;
            }
            int segment = Phone.intOf(car, "trackProgress") / 260;
            int sharp = 0;
            for (int i = 0; i < 4; i++) {
                // Takes the sharpest bend in this segment and the next three, wrapping at the
                // track's end.
                sharp = Math.max(sharp, Math.abs(bends[(segment + i) % bends.length]));
            }
            int gear = Phone.intOf(car, "level");
            int wantGear = sharp > 3 ? 3 : 5;
            int speed = Phone.intOf(car, "speed") / 1024;
            int lateral = Phone.intOf(car, "lateralPos") / 1024;
            // The steer target grows with the bend and the speed, and lateral offset pulls it back
            // toward 0, clamped to ±8. For example, bend 4 at 100 units with lateral -12 gives
            // 4*100/50 + 2 = 10, which is held to 8.
            int steer = Math.max(-8, Math.min(8, bends[segment] * speed / 50 - lateral / 6));
            int steering = Phone.intOf(car, "steering");
            // No steering happens while a shift is due; otherwise RIGHT or LEFT moves steering
            // toward the target.
            int want = gear != wantGear ? 0 : steering < steer ? Phone.RIGHT : steering > steer ? Phone.LEFT : 0;
            // A held key that is no longer wanted is let go before anything else is pressed.
            if (want != held && held != 0) {
                Phone.release(held);
                held = 0;
            }
            if (gear != wantGear) {
                Phone.press(gear < wantGear ? Phone.UP : Phone.DOWN);
            } else if (want != held) {
                // hold keeps the key down across later loops until it is released.
                Phone.hold(want);
                held = want;
            }
            // Records whether warnTimer was ever above 0 during the race.
            warned |= ((Integer) Phone.get("RacingCanvas", "warnTimer")).intValue() > 0;
            Thread.sleep(20);
        }
        if (held != 0) {
            Phone.release(held);
        }
        Phone.waitFor("screen", 24, 20000);
        return warned;
    }

    @Test
    public void a_raceTwoLapsForThePrize() throws Exception {
        Phone.toMainMenu();
        text = (String[]) Phone.get("RacingCanvas", "gameText");
        Phone.press(Phone.FIRE);
        Phone.pressTimes(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        // With 200 credits, the third track is refused with text[67], and the list stays open.
        assertEquals(text[67], Phone.get("RacingCanvas", "message"));
        assertEquals(16, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.giveCredits(5000);
        enterRace(1, 1);
        // Row 1 cost 2000 of the 5000.
        assertEquals(3000, Phone.credits());
        // track 1's tyres at lane 50: 30 px of a 240 px road wide, they reach a car (19 wide) up to 14 off their middle
        Object tyres = ((Object[]) Phone.get("RacingCanvas", "obstacles"))[2];
        assertEquals(Boolean.TRUE, Phone.call(tyres, "collidesWith", 50, 64, 19));
        assertEquals(Boolean.FALSE, Phone.call(tyres, "collidesWith", 50, 66, 19));
        assertEquals(Boolean.TRUE, Phone.get("RacingCanvas", "bonusEnabled"));
        assertTrue(drive());
        String[] result = (String[]) Phone.get("Menu", "textLines");
        int ticks = ((Integer) Phone.get("RacingCanvas", "raceTicks")).intValue();
        assertEquals(text[36], result[0]);
        assertEquals(Phone.gameClass("RacingCanvas").getMethod("formatTime", int.class).invoke(null, ticks), result[1]);
        int target = ((Integer) Phone.get("RacingCanvas", "parTicks")).intValue();
        // The rating is 16 times par over the race time, capped at 16, minus 8. With par 1200 and
        // 1500 ticks, 19200/1500 = 12, so the rating is 4 and the prize 8000; only runs under
        // twice par earn anything.
        int rating = Math.max(Math.min(target * 16 / ticks, 16) - 8, 0);
        assertTrue("rating " + rating, rating > 0);
        assertEquals(text[37] + rating * 2000 + " C.", result[4]);
        assertEquals(3000 + rating * 2000, Phone.credits());
        assertEquals(text[39] + "1", result[5]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("prot1"));
    }

    @Test
    public void b_fastTimeAsksForANameTypedWithThePhoneKeys() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(25, Phone.screen());
        Phone.press('2');
        Phone.press('2');
        Phone.press('9');
        Phone.press('4');
        Phone.press(Phone.RIGHT_SOFT);
        // Two presses of 2 give B, 9 and 4 add one letter each, and RIGHT_SOFT removes the last,
        // leaving BW.
        assertEquals("BW", Phone.get("HighScores", "typedText").toString());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, Phone.screen());
        // BW takes first place on track 1.
        assertEquals("BW", ((String[][]) Phone.get("HighScores", "names"))[1][0]);
        assertEquals(0, Phone.get("Menu", "highlightedIndex"));
        assertTrue(((String[]) Phone.get("Menu", "textLines"))[0].startsWith("1. BW ... "));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.screen());
    }

    @Test
    public void c_ghostDrivesTheBestRunAgainThroughAPhonePauseAndPauseMenuLeaves() throws Exception {
        enterRace(1, 0);
        Object ghost = Phone.get("RacingCanvas", "ghostCar");
        assertNotNull(ghost);
        Thread.sleep(1500);
        assertTrue(((Integer) Phone.get(ghost, "trackProgress")).intValue() > 0);
        assertTrue(((Integer) Phone.get(ghost, "level")).intValue() > 0);
        Object canvas = Phone.get("XozRacing", "gameCanvas");
        Phone.pause();
        Thread.sleep(300);
        // While the phone holds the game paused, the ghost does not move.
        int held = Phone.intOf(ghost, "trackProgress");
        Thread.sleep(300);
        assertEquals(held, Phone.intOf(ghost, "trackProgress"));
        Phone.resume();
        Thread.sleep(3000);
        // Resuming keeps the same canvas and goes on with the race.
        assertSame(canvas, Phone.get("XozRacing", "gameCanvas"));
        assertEquals(23, Phone.screen());
        assertTrue(Phone.intOf(ghost, "trackProgress") > held);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.get("RacingCanvas", "quitRequested"));
        int progress = ((Integer) Phone.get(ghost, "trackProgress")).intValue();
        Phone.press(Phone.FIRE);
        // FIRE in the pause menu changes soundMode from 1 to 2, while the race stands still.
        assertEquals(2, Phone.get("RacingCanvas", "soundMode"));
        Thread.sleep(300);
        assertEquals(progress, ((Integer) Phone.get(ghost, "trackProgress")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get("RacingCanvas", "quitRequested"));
        Thread.sleep(300);
        assertTrue(((Integer) Phone.get(ghost, "trackProgress")).intValue() > progress);
        // The same RIGHT_SOFT, DOWN, FIRE as in GarageTest.raceCar leave the race and clear
        // playerCar.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        assertNull(Phone.get("RacingCanvas", "playerCar"));
    }

    @Test
    public void d_slowerPracticeGoesStraightToTheTable() throws Exception {
        int[] fast = ((int[][]) Phone.get("HighScores", "scores"))[2];
        // Every time on track 2 becomes 10 in the game's own array, so the run below cannot enter
        // the table.
        Arrays.fill(fast, 10);
        int credits = Phone.credits();
        enterRace(2, 0);
        // Row 0 of track 2 costs 800, and no prize follows.
        assertEquals(credits - 800, Phone.credits());
        drive();
        assertEquals(credits - 800, Phone.credits());
        assertNull(((String[]) Phone.get("Menu", "textLines"))[4]);
        Phone.press(Phone.LEFT_SOFT);
        // Goes straight to the table, without the name screen 25.
        assertEquals(6, Phone.screen());
        assertEquals(2, Phone.get("RacingCanvas", "trackIndex"));
    }

    @Test
    public void e_highScoresFromTheMenuShowEachTrack() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.pressTimes(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.screen());
        // LEFT steps back one track, from 2 to 1.
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.get("RacingCanvas", "trackIndex"));
        assertTrue(((String[]) Phone.get("Menu", "textLines"))[0].startsWith("1. BW"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // 1, then 0, then a wrap to 3 shows there are four tracks.
        assertEquals(3, Phone.get("RacingCanvas", "trackIndex"));
        Phone.press(Phone.RIGHT);
        // RIGHT from 3 wraps to 0.
        assertEquals(0, Phone.get("RacingCanvas", "trackIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
    }
}
