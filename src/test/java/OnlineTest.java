/*
 * Checks buying credits online. proxy routes the game's HTTP requests to a local port, which is
 * either a GateStandIn that grants credits for a number or a closed port. end runs after each test
 * because each test sets up its own gate and proxy.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** Online credits through the gate stand-in, and with no gate reachable. */
public class OnlineTest {
    private GateStandIn gate;

    @After
    public void end() throws Exception {
        Phone.quit();
        if (gate != null) {
            gate.stop();
        }
    }

    private static void proxy(int port) {
        // These standard properties send java.net HTTP connections through the given local port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** From the main menu through the online text to the number screen, typing the number. */
    private static void typeNumber(String number) throws Exception {
        Phone.pressTimes(Phone.DOWN, 5);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, Phone.screen());
        for (int i = 0; i < number.length(); i++) {
            // A digit char widens to its code, which is also the MIDP number-key code.
            Phone.press(number.charAt(i));
        }
    }

    private static String shown() throws Exception {
        StringBuffer text = new StringBuffer();
        for (String line : (String[]) Phone.get("Menu", "textLines")) {
            text.append(line);
        }
        return text.toString();
    }

    @Test
    public void aPaidNumberGetsTheGatesCredits() throws Exception {
        gate = GateStandIn.start(0);
        gate.grant("5551234", 3000);
        proxy(gate.port());
        Phone.toMainMenu();
        // With an empty number, RIGHT_SOFT leaves to the main menu, while LEFT_SOFT is refused
        // with a message.
        typeNumber("");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.screen());
        typeNumber("");
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("无号码", Phone.get("RacingCanvas", "message"));
        Phone.press('5');
        Phone.press('5');
        Phone.press('5');
        Phone.press('9');
        // CLEAR deletes the 9 just typed.
        Phone.press(Phone.CLEAR);
        Phone.press('1');
        Phone.press('2');
        Phone.press('3');
        Phone.press('4');
        assertEquals("5551234", Phone.get("RacingCanvas", "textBuffer").toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("screen", 13, 10000);
        // The result is the fresh start's 200 plus the 3000 granted.
        assertEquals(3200, Phone.credits());
        assertEquals("号码5551234已付款，获得3000积分。", shown());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, Phone.screen());
    }

    @Test
    public void withNoGateTheCreditsStay() throws Exception {
        // Port 0 picks a free port, and closing it leaves nothing listening there, so the
        // connection fails.
        ServerSocket closed = new ServerSocket(0);
        proxy(closed.getLocalPort());
        closed.close();
        Phone.toMainMenu();
        typeNumber("123");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("screen", 13, 10000);
        // Credits stay at 200, and helpLines[2] is shown instead.
        assertEquals(200, Phone.credits());
        assertEquals(((String[]) Phone.get("RacingCanvas", "helpLines"))[2], shown());
    }
}
