/*
 * Static menu state that shows either selectable labels or scrolling text lines inside a vertical
 * region. setup supplies the fonts, screen width, arrow images and label table, and setBounds must
 * follow to size the rows. Then setIndices starts a selection list, or setItems or setTextLines
 * starts text mode. render draws the rows each frame and advances the slide-in, highlight and
 * blink animations, while handleKey and scroll move through the content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
    private static String[] labels = null;
    private static byte[] indices = null;
    private static String[] textLines = null;
    private static Image[] arrowImages = null;
    public static int cursor = 0;
    public static int highlightedIndex = -1;
    public static int highlightLimit = 0;

    private static BitmapFont itemFont;
    private static BitmapFont textFont;
    private static boolean textMode = false;
    private static int regionTop = 0;
    private static int regionBottom = 0;
    private static int rowsVisible = 0;
    private static int visibleCount = 0;
    private static int firstVisible = 0;
    private static int screenWidth = 0;
    private static int listY = 0;

    private static int bounceOffset = 0;
    private static int animPhase = 0;
    private static int highlightY = 0;
    private static int arrowSpread = 0;
    private static int blinkTimer = 0;

    public static final void setup(BitmapFont itemFont, BitmapFont textFont, int screenWidth, Image[] arrowImages, String[] labelTable) {
        Menu.itemFont = itemFont;
        Menu.textFont = textFont;
        Menu.screenWidth = screenWidth;
        Menu.arrowImages = arrowImages;
        labels = labelTable;
    }

    public static final void setBounds(int top, int bottom) {
        regionTop = top;
        regionBottom = bottom;
        // Example: top 40 and bottom 159 with a 12-pixel line give 120 / 12 = 10 rows.
        rowsVisible = (bottom - top + 1) / itemFont.lineHeight;
    }

    public static final void setItems(String[] items) {
        textLines = items;
        visibleCount = rowsVisible <= textLines.length ? rowsVisible : textLines.length;
        // Centres the visible rows: with top 40, bottom 159 and five rows, listY is (199 - 60) / 2
        // = 69.
        listY = (regionTop + regionBottom - (visibleCount * itemFont.lineHeight)) / 2;
        highlightedIndex = -1;
        highlightLimit = 1000;
        textMode = true;
        firstVisible = 0;
        // Rows start a full screen width off centre and slide in as render halves the offset.
        bounceOffset = screenWidth;
    }

    public static final void setTextLines(String rawText) {
        // Wraps to the screen width less 4 pixels, using the same font that draws the rows.
        Vector lines = itemFont.wrapText(rawText, screenWidth - 4);
        String[] items = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            items[i] = (String) lines.elementAt(i);
        }
        setItems(items);
    }

    public static final void setIndices(byte[] sel) {
        indices = sel;
        visibleCount = rowsVisible <= indices.length ? rowsVisible : indices.length;
        listY = (regionTop + regionBottom - (visibleCount * itemFont.lineHeight)) / 2;
        cursor = 0;
        highlightY = listY;
        highlightedIndex = -1;
        highlightLimit = 1000;
        textMode = false;
        firstVisible = 0;
        arrowSpread = screenWidth / 2;
        bounceOffset = screenWidth;
    }

    public static final void setLabel(byte slot, String text) {
        labels[slot] = text;
    }

    public static final int getCurrentIndex() {
        return indices[cursor];
    }

    public static final void scroll(int direction) {
        if (direction == Canvas.UP && firstVisible > 0) {
            // Text mode pages a whole screenful at a time.
            firstVisible -= rowsVisible;
        }
        if (direction == Canvas.DOWN && firstVisible + rowsVisible < textLines.length) {
            firstVisible += rowsVisible;
        }
    }

    /**
     * Returns -2 for key code -7, the selected index for key code -6 or FIRE, and -1 after moving
     * the cursor or for any other key.
     */
    public static final byte handleKey(int keyCode, int gameAction) {
        if (keyCode == -7) {
            return -2;
        }
        if (keyCode == -6 || gameAction == Canvas.FIRE) {
            return indices[cursor];
        }
        if (gameAction == Canvas.UP) {
            --cursor;
            if (cursor < 0) {
                // Wrapping to the last item shows it on the bottom row: eight items with five
                // visible give firstVisible 3.
                cursor = indices.length - 1;
                firstVisible = indices.length - visibleCount;
            } else if (cursor < firstVisible) {
                --firstVisible;
            }
        } else if (gameAction == Canvas.DOWN) {
            ++cursor;
            if (cursor >= indices.length) {
                cursor = 0;
                firstVisible = 0;
            } else if (cursor >= firstVisible + rowsVisible) {
                ++firstVisible;
            }
        }
        return -1;
    }

    public static final void render(Graphics g) {
        int centerX = screenWidth / 2;
        if (bounceOffset == 0 && !textMode) {
            g.setColor(0);
            int targetY = listY + (cursor - firstVisible) * itemFont.lineHeight;
            // The shift binds after the addition, so the bar moves halfway toward its target row
            // each frame.
            highlightY = highlightY + targetY >> 1;
            int labelHalf = itemFont.measureWidth(labels[indices[cursor]]) >> 1;
            int spreadTarget = labelHalf + 4;
            // animPhase cycles 0 to 7, so pulse runs 0, 1, 2, 3, 4, 3, 2, 1 around the label's
            // half-width plus 4.
            int pulse = animPhase / 4 != 0 ? (8 - animPhase) : animPhase;
            arrowSpread = arrowSpread + (spreadTarget + pulse) >> 1;
            g.fillRect(0, highlightY, screenWidth, itemFont.lineHeight);
            g.drawImage(arrowImages[0], centerX - arrowSpread, highlightY + (itemFont.lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(arrowImages[1], centerX + arrowSpread, highlightY + (itemFont.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        }

        int drawY = listY;
        BitmapFont font;
        int totalItems = visibleCount;
        if (textMode && firstVisible + visibleCount > textLines.length) {
            // The last text page may be partial: 12 lines with five per page and firstVisible 10
            // draw only two rows.
            totalItems = textLines.length - firstVisible;
        }

        for (int i = 0; i < totalItems; ++i) {
            int itemIdx = i + firstVisible;
            // textFont is used only when the row is at or past highlightLimit or equals
            // highlightedIndex, no slide-in is running and blinkTimer is negative. With the
            // defaults from setItems or setIndices, every row uses itemFont.
            font = (itemIdx < highlightLimit && highlightedIndex != itemIdx || bounceOffset != 0 || blinkTimer >= 0) ? itemFont : textFont;
            String text = textMode ? textLines[itemIdx] : labels[indices[itemIdx]];
            if (text != null) {
                // Even rows slide in from the left and odd rows from the right.
                int direction = (i % 2 != 0 ? 1 : -1);
                font.drawText(g, text, centerX + direction * bounceOffset, drawY, Graphics.HCENTER);
            }
            drawY += itemFont.lineHeight;
        }

        if (firstVisible > 0) {
            g.drawImage(arrowImages[2], 87, 207, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (firstVisible + rowsVisible < (textMode ? textLines.length : indices.length)) {
            g.drawImage(arrowImages[3], 89, 207, Graphics.BOTTOM | Graphics.LEFT);
        }

        blinkTimer++;
        // blinkTimer runs 0 to 7 and then -8 to -1, so the font choice above flips every eight
        // frames.
        if (blinkTimer == 8) {
            blinkTimer = -8;
        }
        if (bounceOffset > 0) {
            bounceOffset >>= 1;
        }
        animPhase++;
        if (animPhase == 8) {
            animPhase = 0;
        }
    }
}
