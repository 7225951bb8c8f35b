/*
 * Loads glyph positions from a .png sheet and a .nfo width table, then measures, draws and wraps
 * text. Measuring uses fixed widths per character. drawText paints each character with the small
 * system font, and wrapText splits a string into lines by the measured widths.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private short[] sx = null;
    private short[] sy = null;
    private short[] sw = null;
    public int glyphCount = 0;
    private Image sheet = null;
    public int lineHeight = 0;
    private boolean condensed = false;

    public BitmapFont(String baseName, boolean condensedFlag) {
        int col = 0;
        int row = 0;
        try {
            condensed = condensedFlag;
            try {
                sheet = Image.createImage(baseName + ".png");
            } catch (Exception e) {
                // Optional font artwork keeps fallback rendering usable.
            }
            InputStream inputStream = this.getClass().getResourceAsStream(baseName + ".nfo");
            DataInputStream dataStream = new DataInputStream(inputStream);
            // The .nfo stream holds a count byte, one skipped byte, then one width byte per glyph.
            glyphCount = dataStream.read();
            sx = new short[glyphCount];
            sy = new short[glyphCount];
            sw = new short[glyphCount];
            dataStream.read();
            // This is set before the sheet width is read, so a missing .png still leaves 12 here
            // while getWidth throws and the glyph positions stay zero.
            lineHeight = 12;
            int sheetWidth = sheet.getWidth();
            for (int i = 0; i < glyphCount; i++) {
                byte glyphWidth = dataStream.readByte();
                // Glyphs pack left to right and wrap to a new row of lineHeight: on a 100-pixel
                // sheet with 8-pixel glyphs, glyph 12 would reach 104, so it starts at column 0,
                // row 12.
                if (col + glyphWidth > sheetWidth) {
                    col = 0;
                    row += lineHeight;
                }
                sx[i] = (short) col;
                sy[i] = (short) row;
                sw[i] = glyphWidth;
                col += glyphWidth;
            }
            dataStream.close();
        } catch (Exception e) {
            // Missing font data leaves zero-sized rendering.
        }
    }

    public final int measureWidth(String text) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; --i) {
            width += measureChar(text.charAt(i));
        }
        return width;
    }

    public final int measureChar(char ch) {
        // Gives 8 below 0x80 and 14 otherwise, whatever glyph widths were loaded.
        return ch < '\u0080' ? 8 : 14;
    }

    public final int measureRange(String text, int start, int len) {
        int w = 0;
        for (int l = start + len - 1; l >= start; --l) {
            w += measureChar(text.charAt(l));
        }
        return w;
    }

    public final void drawText(Graphics g, String text, int x, int y, int align) {
        int textWidth = measureWidth(text);
        // HCENTER shifts left by half the measured width and RIGHT by all of it; VCENTER and
        // BOTTOM do the same with lineHeight.
        x += (align & Graphics.HCENTER) != 0 ? -(textWidth / 2) : ((align & Graphics.RIGHT) != 0 ? -textWidth : 0);
        y += (align & Graphics.VCENTER) != 0 ? -(lineHeight / 2) : ((align & Graphics.BOTTOM) != 0 ? -lineHeight : 0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
            // Condensed text advances 7 or 13 per character, although the alignment above measured
            // 8 or 14.
            x += ch < '\u0080' ? (condensed ? 7 : 8) : (condensed ? 13 : 14);
            ++i;
        }
    }

    public final Vector wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int breakPos = -1;
        Vector lines = new Vector();
        int lineWidth = 0;
        boolean hasBreak = false;
        int spaceWidth = measureChar(' ');
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            lineWidth += measureChar(ch);
            // Space and backslash are break points whose character is dropped, while a hyphen is a
            // break point that stays at the line end; a backslash also forces a break.
            if (ch == ' ' || ch == '\\') {
                breakPos = i;
                hasBreak = false;
            } else if (ch == '-') {
                breakPos = i;
                hasBreak = true;
            }
            if (lineWidth > maxWidth || ch == '\\') {
                // A space that overflows is allowed while the text before it still fits. Otherwise
                // the line is cut at the last break point, or just before this character if there
                // is none. With maxWidth 24, "AB CD" overflows at C (32) and emits "AB". It then
                // subtracts 24 for "AB " to leave 8, and ends with "CD".
                if (ch != ' ' || lineWidth - spaceWidth > maxWidth) {
                    if (breakPos < lineStart) {
                        breakPos = i - 1;
                        hasBreak = true;
                    }
                    lines.addElement(text.substring(lineStart, breakPos + (hasBreak ? 1 : 0)));
                    lineWidth -= measureRange(text, lineStart, breakPos - lineStart + 1);
                    lineStart = breakPos + 1;
                }
            }
        }
        lines.addElement(text.substring(lineStart));
        return lines;
    }
}
