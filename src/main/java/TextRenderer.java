/*
 * Draws the game's texts with the phone's own fonts: font 0 is the small one of the bottom line,
 * the name letters and race messages, font 1 the larger one of titles and scrolling lists. (x, y)
 * is the top left of the text. A line is 8 px higher than the font, as the callers' layout needs:
 * the bottom line is drawn 7 px below the top of its clip. The callers set no colour, so every
 * text is drawn in white, which reads on the background colour 416411.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private static final int COLOR = 16777215;
    private static Font[] fonts;

    public static final void init() {
        fonts = new Font[]{Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    }

    public static final int stringWidth(char[] text, int font) {
        return fonts[font].charsWidth(text, 0, text.length);
    }

    public static final int charWidth(char c, int font) {
        return fonts[font].charWidth(c);
    }

    public static final int getFontHeight(int font) {
        return fonts[font].getHeight() + 8;
    }

    public static final void drawString(Graphics g, char[] text, int x, int y, int font) {
        g.setColor(COLOR);
        g.setFont(fonts[font]);
        g.drawChars(text, 0, text.length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawChar(Graphics g, char c, int x, int y, int font) {
        g.setColor(COLOR);
        g.setFont(fonts[font]);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
