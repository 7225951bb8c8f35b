/*
 * Tests the race's rule classes inside one game started before all tests. The car helpers write a
 * small track into RacingCanvas's static fields and only then build a CarPhysics through the
 * game's class loader, so each car runs on that track. Obstacle, HighScores and SaveData are
 * called directly. Speeds and lateral positions are fixed point with 1024 to a unit, and track
 * progress counts 260 to a segment.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race rests on: CarPhysics, Obstacle, HighScores and SaveData. */
public class RaceRulesTest {
    @BeforeClass
    public static void phone() throws Exception {
        // One running game serves every test, because gameClass needs its class loader.
        Phone.toMainMenu();
    }

    @AfterClass
    public static void end() throws Exception {
        Phone.quit();
    }

    /** A car of the running game on a straight flat track of 10 segments with the given bend and obstacles. */
    private static Object car(int mode, byte[] settings, int bend, short[] at, byte[] lane, byte[] kind) throws Exception {
        Phone.set("RacingCanvas", "trackLength", Short.valueOf((short) 10));
        byte[] bends = new byte[10];
        java.util.Arrays.fill(bends, (byte) bend);
        Phone.set("RacingCanvas", "trackBends", bends);
        Phone.set("RacingCanvas", "trackHills", new byte[10]);
        // obstacleKind entries index RacingCanvas.obstacles, as the obstacle test shows with index
        // 12.
        Phone.set("RacingCanvas", "obstacleCount", Integer.valueOf(at.length));
        Phone.set("RacingCanvas", "obstaclePos", at);
        Phone.set("RacingCanvas", "obstacleOffset", lane);
        Phone.set("RacingCanvas", "obstacleKind", kind);
        return Phone.gameClass("CarPhysics").getConstructor(int.class, byte[].class).newInstance(mode, settings);
    }

    private static Object car(int mode, byte[] settings) throws Exception {
        return car(mode, settings, 0, new short[0], new byte[0], new byte[0]);
    }

    private static void advance(Object car, int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            Phone.call(car, "advance", Boolean.FALSE);
        }
    }

    @Test
    public void gearsStayWithinSixAndSetTheTopSpeed() throws Exception {
        Object car = car(0, null);
        for (int i = 0; i < 8; i++) {
            // setInput takes Canvas game actions: UP (1) shifts up, DOWN (6) shifts down and FIRE
            // (8) brakes. Gears stop at 5 and at 0.
            Phone.call(car, "setInput", 1);
        }
        assertEquals(5, Phone.intOf(car, "level"));
        advance(car, 500);
        // After 500 ticks, the stock car holds gear 5's limit of 134.
        assertEquals(134 * 1024, Phone.intOf(car, "speed"));
        assertEquals(9, Phone.intOf(car, "gaugeLevel"));
        for (int i = 0; i < 8; i++) {
            Phone.call(car, "setInput", 6);
        }
        assertEquals(0, Phone.intOf(car, "level"));
        advance(car, 1);
        // In gear 0 at 134 units, one tick takes off 2 units, not the whole excess.
        assertEquals(132 * 1024, Phone.intOf(car, "speed"));
    }

    @Test
    public void brakingSlowsDownToWalkingPaceOnly() throws Exception {
        Object car = car(0, null);
        Phone.call(car, "setInput", 1);
        advance(car, 50);
        int speed = Phone.intOf(car, "speed");
        Phone.call(car, "setInput", 8);
        advance(car, 1);
        // One braking tick takes 40*1024/10 = 4096; after that, speed stops at 10 units and goes
        // no lower.
        assertEquals(speed - 40 * 1024 / 10, Phone.intOf(car, "speed"));
        advance(car, 100);
        assertEquals(10 * 1024, Phone.intOf(car, "speed"));
    }

    @Test
    public void tuningChangesOnlyTheFirstCar() throws Exception {
        Object stock = car(0, new byte[5]);
        Object tuned = car(0, new byte[] {3, 2, 2, 3, 2});
        // With every tier on the first car, speedLimits[5] is 134*20/17 = 157 and accelRates[0] is
        // 30*21/18 + 2 = 37 in integer division, while stock settings keep 30.
        assertEquals(14, Phone.intOf(tuned, "handling"));
        assertEquals(80, Phone.intOf(tuned, "brakePower"));
        assertEquals(134 * 20 / 17, ((short[]) Phone.get(tuned, "speedLimits"))[5]);
        assertEquals(30 * 21 / 18 + 2, ((short[]) Phone.get(tuned, "accelRates"))[0]);
        assertEquals(30, ((short[]) Phone.get(stock, "accelRates"))[0]);
        Object second = car(1, new byte[] {3, 2, 2, 3, 2});
        // Mode 1 with the same tiers keeps its own limit of 147.
        assertEquals(147, ((short[]) Phone.get(second, "speedLimits"))[5]);
        assertEquals(80, Phone.intOf(second, "brakePower"));
    }

    @Test
    public void bendsPullOutwardAndOffRoadHalvesTheSpeed() throws Exception {
        Object car = car(0, null, 6, new short[0], new byte[0], new byte[0]);
        Phone.call(car, "setInput", 1);
        advance(car, 60);
        // Bend 6 pushes lateralPos negative. Beyond -45 units the car slides, is held at -90
        // units, and its speed becomes half of 45 units, which is 23040.
        assertTrue(Phone.intOf(car, "lateralPos") < -45 * 1024);
        assertTrue((Boolean) Phone.call(car, "isSliding"));
        assertEquals(-90 * 1024, Phone.intOf(car, "lateralPos"));
        assertEquals(45 * 1024 / 2, Phone.intOf(car, "speed"));
    }

    @Test
    public void lapsAreCountedWhenTheTrackWrapsAndHillsEvenOut() throws Exception {
        Object car = car(0, null);
        byte[] hills = new byte[10];
        hills[2] = 6;
        hills[7] = -6;
        Phone.set("RacingCanvas", "trackHills", hills);
        for (int i = 0; i < 5; i++) {
            Phone.call(car, "setInput", 1);
        }
        int ticks = 0;
        // The 1000-tick bound ends the loop if no lap is ever counted.
        while (Phone.intOf(car, "lapCount") == 0 && ticks++ < 1000) {
            advance(car, 1);
            // Segment 5 lies after the +6 hill at segment 2 and before the -6 at segment 7, so the
            // gradient there is 6.
            if (Phone.intOf(car, "trackProgress") / 260 == 5) {
                assertEquals(6, Phone.intOf(car, "gradient"));
            }
        }
        assertEquals(1, Phone.intOf(car, "lapCount"));
        assertTrue(Phone.intOf(car, "trackProgress") < 260);
        advance(car, 2);
        // Past the -6 hill, the gradient is back to 0.
        assertEquals(0, Phone.intOf(car, "gradient"));
    }

    @Test
    public void anObstacleInTheLaneSlowsTheCarAndThrowsItOnce() throws Exception {
        Object car = car(0, null, 0, new short[] {3}, new byte[] {0}, new byte[] {12});
        Object wall = Phone.gameClass("Obstacle").getConstructor(int.class, int.class, int.class, int.class, int.class)
                .newInstance(3, 20, 7, 1, 4);
        Object array = java.lang.reflect.Array.newInstance(Phone.gameClass("Obstacle"), 15);
        // Kind 12 in obstacleKind makes the car meet this Obstacle, which is stored at index 12.
        java.lang.reflect.Array.set(array, 12, wall);
        Phone.set("RacingCanvas", "obstacles", array);
        Phone.call(car, "setInput", 1);
        Phone.call(car, "setInput", 1);
        int before = 0;
        // lastEventIndex stays -1 until a hit. before keeps the speed from the tick before it, and
        // the loop stops once the car passes segment 3, at 780.
        while (Phone.intOf(car, "lastEventIndex") == -1 && Phone.intOf(car, "trackProgress") < 3 * 260) {
            before = Phone.intOf(car, "speed");
            advance(car, 1);
        }
        assertEquals(0, Phone.intOf(car, "lastEventIndex"));
        assertTrue(Phone.intOf(car, "speed") < before / 4);
        // The hit leaves slide at 7, the third value given to the Obstacle.
        assertEquals(7, Phone.intOf(car, "slide"));
    }

    @Test
    public void obstaclesHitWithinTheirExtentOrOutsideTheTunnel() {
        Obstacle wall = new Obstacle(3, 20, 7, 1, 4);
        // With the same first argument 110 and width 19, the wall hits at 45 but not at 40, so its
        // reach ends between them.
        assertTrue(wall.collidesWith(110, 45, 19));
        assertFalse(wall.collidesWith(110, 40, 19));
        Obstacle tunnel = new Obstacle(1, 80, 8, 1, 4);
        // The tunnel is the reverse: clear at 40, and a hit at 42 on either side.
        assertFalse(tunnel.collidesWith(0, 40, 19));
        assertTrue(tunnel.collidesWith(0, 42, 19));
        assertTrue(tunnel.collidesWith(0, -42, 19));
        assertFalse(new Obstacle(0, 100, 0, 1, -1).collidesWith(0, 0, 19));
    }

    @Test
    public void computeStepFollowsThePlayerGoesAcrossOrClutters() {
        Obstacle follow = new Obstacle(3, 10, 14, 0, 4);
        // Mode 0 (the fourth argument) steps by 14, the third argument, toward the second
        // argument: up from 0 to 5, down from 10.
        assertEquals(14, follow.computeStep(0, 5, 0));
        assertEquals(-14, follow.computeStep(10, 5, 0));
        Obstacle across = new Obstacle(3, 10, 14, 1, 4);
        // Mode 1 takes the sign of its own position, 14 at 50 and -14 at -50, whatever the second
        // argument is.
        assertEquals(14, across.computeStep(50, -5, 0));
        assertEquals(-14, across.computeStep(-50, 5, 0));
        Obstacle clutter = new Obstacle(3, 10, 14, 2, 4);
        // Mode 2 steps one less, 13, toward the second argument; with a third argument of 3 or -3,
        // its sign gives 14 or -14 instead.
        assertEquals(13, clutter.computeStep(0, 5, 0));
        assertEquals(-13, clutter.computeStep(10, 5, 0));
        assertEquals(14, clutter.computeStep(0, 5, 3));
        assertEquals(-14, clutter.computeStep(0, 5, -3));
    }

    @Test
    public void highScoresInsertInOrderAndShiftTheRestDown() {
        HighScores.initTable(2, 3);
        assertEquals(1, HighScores.insertScore(0, "B", 8200));
        assertEquals(0, HighScores.insertScore(0, "A", 100));
        // Row 1, left untouched, shows the starting row of 8000, 8400, 8800. 8200 went in at index
        // 1, then 100 at index 0 pushed B to index 2 and dropped 8800.
        assertArrayEquals(new int[] {100, 8000, 8200}, HighScores.scores[0]);
        assertEquals("B", HighScores.names[0][2]);
        assertEquals(-1, HighScores.insertScore(0, "C", 9000));
        // A score equal to the last entry does not get in.
        assertEquals(-1, HighScores.findInsertIndex(0, 8200));
        assertArrayEquals(new int[] {8000, 8400, 8800}, HighScores.scores[1]);
    }

    @Test
    public void phoneKeysCycleTheirLettersAndClearDeletes() {
        HighScores.typedText.setLength(0);
        HighScores.setPainter(null);
        for (int i = 0; i < 6; i++) {
            // Six presses of one key come round to A again.
            HighScores.handleKey('2');
        }
        assertEquals("A", HighScores.typedText.toString());
        HighScores.handleKey('3');
        assertEquals("AD", HighScores.typedText.toString());
        HighScores.setPainter(null);
        // Calling setPainter(null) between presses makes the same key start a new letter instead
        // of cycling.
        HighScores.handleKey('3');
        assertEquals("ADD", HighScores.typedText.toString());
        assertTrue(HighScores.handleKey(-8));
        assertEquals("AD", HighScores.typedText.toString());
        // CLEAR (-8) is handled and deletes a letter; LEFT_SOFT (-6) is not handled.
        assertFalse(HighScores.handleKey(-6));
        for (int i = 0; i < 20; i++) {
            HighScores.setPainter(null);
            HighScores.handleKey('1');
        }
        // Two letters plus twenty new ones stop at 16.
        assertEquals(16, HighScores.typedText.length());
    }

    @Test
    public void aRunIsRecordedSavedAndReplayedInStep() {
        SaveData run = new SaveData();
        for (int i = 0; i < 250; i++) {
            run.append(i % 8, i * 2);
        }
        run.car = 1;
        run.carSettings = new byte[] {1, 2, 3, 4, 5};
        run.totalTime = 600;
        run.save("protTest");
        SaveData ghost = new SaveData();
        assertTrue(ghost.load("protTest"));
        assertEquals(600, ghost.totalTime);
        assertEquals(1, ghost.car);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, ghost.carSettings);
        // Entries sit at ticks 0, 2, 4 up to 498, with values i%8. nextEntry gives an entry's
        // value once its tick is reached, and -1 before that, as at tick 1.
        assertEquals(0, ghost.nextEntry(0));
        assertEquals(-1, ghost.nextEntry(1));
        assertEquals(1, ghost.nextEntry(2));
        // At tick 499 every entry is due, so they come one per call: entry 2 now, then the rest.
        assertEquals(2, ghost.nextEntry(499));
        int replayed = 3;
        while (ghost.nextEntry(499) != -1) {
            replayed++;
        }
        assertEquals(250, replayed);
        // A store that was never saved does not load.
        assertFalse(new SaveData().load("protNone"));
    }
}
