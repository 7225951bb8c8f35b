/*
 * Buys the second car and tuning tiers through key presses, and checks credits and flags read back
 * by reflection. Each test begins with toGarage, which restarts the game with empty record stores
 * and caches the text table that later assertions index. raceCar then races the result so that its
 * CarPhysics fields can be checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Test;

/** The garage and tuning, each from the game's start. */
public class GarageTest {
    private static String[] text;

    @AfterClass
    public static void end() throws Exception {
        Phone.quit();
    }

    /**
     * Starts fresh, then presses DOWN and FIRE from the main menu; screen 14 shows text[11]
     * followed by the current credits.
     */
    private static void toGarage() throws Exception {
        Phone.toMainMenu();
        text = (String[]) Phone.get("RacingCanvas", "gameText");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(14, Phone.screen());
        assertEquals(text[11] + Phone.credits(), Phone.get("RacingCanvas", "creditsLabel"));
    }

    /** From the main menu into a race on the first track, back out through the pause menu; returns the car. */
    private static Object raceCar() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screen", 23, 10000);
        Object car = Phone.get("RacingCanvas", "playerCar");
        // The car is read while racing, before RIGHT_SOFT, DOWN, FIRE leave through the pause
        // menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        return car;
    }

    @Test
    public void secondCarIsBoughtWithEnoughCreditsAndThenRaced() throws Exception {
        toGarage();
        // The fresh start's 200 credits are too few, so the purchase is refused with text[67].
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(text[67], Phone.get("RacingCanvas", "message"));
        assertEquals(Boolean.FALSE, Phone.get("RacingCanvas", "carBought"));
        Phone.giveCredits(45000);
        Phone.press(Phone.LEFT_SOFT);
        // Credits fall from 45000 to 5000, so the second car costs 40000.
        assertEquals(5000, Phone.credits());
        assertEquals(Boolean.TRUE, Phone.get("RacingCanvas", "carBought"));
        assertEquals(14, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        assertEquals(1, Phone.get("RacingCanvas", "selectedCar"));
        Object car = raceCar();
        assertEquals(147, ((short[]) Phone.get(car, "speedLimits"))[5]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.screen());
    }

    @Test
    public void tuningBuysTiersInTurnAndChangesTheFirstCar() throws Exception {
        toGarage();
        Phone.giveCredits(6000);
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.screen());
        assertEquals(0, Phone.get("RacingCanvas", "selectedCategory"));
        assertEquals(text[26], ((String[]) Phone.get("Menu", "textLines"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4000, Phone.credits());
        Phone.press(Phone.LEFT_SOFT);
        // Even with 4000 credits left, the next tier of category 0 is refused with text[67], and
        // the tier stays at 1.
        assertEquals(text[67], Phone.get("RacingCanvas", "message"));
        assertEquals(1, ((byte[]) Phone.get("RacingCanvas", "carSettings"))[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(text[30], ((String[]) Phone.get("Menu", "textLines"))[1]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        // Three presses in category 1 end at tier 2 with nothing left, so those two tiers took the
        // remaining 4000.
        assertEquals(0, Phone.credits());
        assertEquals(2, ((byte[]) Phone.get("RacingCanvas", "carSettings"))[1]);
        assertEquals(3, Phone.get("Menu", "highlightLimit"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // LEFT twice from category 1 goes to 0 and then wraps to 4, the last of five categories.
        assertEquals(4, Phone.get("RacingCanvas", "selectedCategory"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.screen());
        Object car = raceCar();
        assertEquals(80, Phone.get(car, "brakePower"));
        // Tier 1 of category 0 scales the stock 30 to 30*19/18, which is 31 in integer division.
        assertEquals(30 * 19 / 18, ((short[]) Phone.get(car, "accelRates"))[0]);
    }
}
