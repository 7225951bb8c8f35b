/*
 * Exercises Menu and BitmapFont directly, without the running game. The menu helper gives Menu a
 * window of exactly the given number of rows and item indices counting up from 10, so each result
 * of handleKey can be matched to an item. wrap passes text through to wrapText with the font.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Menu's key handling and BitmapFont's wrapping, the rules the menus and texts rest on. */
public class MenuRulesTest {
    private static final BitmapFont FONT = new BitmapFont("/font", false);

    private static void menu(int rows, int items) {
        Menu.setup(FONT, FONT, 176, null, new String[20]);
        Menu.setBounds(0, rows * FONT.lineHeight - 1);
        byte[] indices = new byte[items];
        for (int i = 0; i < items; i++) {
            indices[i] = (byte) (10 + i);
        }
        Menu.setIndices(indices);
    }

    @Test
    public void keysMoveSelectAndGoBack() {
        menu(7, 3);
        // handleKey takes a key code and its Canvas game action. It returns -1 when nothing is
        // chosen, the item's index on FIRE or LEFT_SOFT, and -2 for RIGHT_SOFT.
        assertEquals(-1, Menu.handleKey(-2, 6));
        assertEquals(11, Menu.handleKey(-5, 8));
        assertEquals(11, Menu.handleKey(-6, 0));
        assertEquals(11, Menu.getCurrentIndex());
        assertEquals(-2, Menu.handleKey(-7, 0));
        assertEquals(-1, Menu.handleKey(52, 0));
    }

    @Test
    public void cursorWrapsAtBothEndsAndScrollsTheWindow() throws Exception {
        menu(2, 4);
        // With four items and two rows, UP at 0 wraps to 3 and scrolls to show rows 2 and 3; DOWN
        // then wraps back to 0.
        Menu.handleKey(-1, 1);
        assertEquals(3, Menu.cursor);
        assertEquals(2, field("firstVisible"));
        Menu.handleKey(-2, 6);
        assertEquals(0, Menu.cursor);
        assertEquals(0, field("firstVisible"));
        Menu.handleKey(-2, 6);
        Menu.handleKey(-2, 6);
        // With the cursor at 2, the window scrolls by one row only, to show rows 1 and 2.
        assertEquals(1, field("firstVisible"));
    }

    private static int field(String name) throws Exception {
        java.lang.reflect.Field f = Menu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static Vector wrap(String text, int width) {
        return FONT.wrapText(text, width);
    }

    @Test
    public void chineseTextBreaksWhereTheLineIsFullAndLosesNothing() {
        String help = "上下换挡，左右转向，确定键刹车。跑完两圈。";
        Vector lines = wrap(help, 172);
        // Twelve characters fit in 172 pixels; the break falls mid-phrase, and the two lines join
        // back into the input.
        assertEquals("上下换挡，左右转向，确定", lines.elementAt(0));
        assertEquals("键刹车。跑完两圈。", lines.elementAt(1));
        assertEquals(2, lines.size());
    }

    @Test
    public void latinTextBreaksAtSpacesHyphensAndBackslashes() {
        assertEquals("[abcd, efgh]", wrap("abcd efgh", 40).toString());
        assertEquals("[ab-, cdef]", wrap("ab-cdef", 40).toString());
        // A backslash forces a break and is dropped, even though both parts would fit on one line.
        assertEquals("[ab, cd]", wrap("ab\\cd", 100).toString());
    }
}
