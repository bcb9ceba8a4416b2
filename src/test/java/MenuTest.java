/*
 * Drives a MainCanvas through its menu screens with key presses, inside the emulator that the
 * Emulated runner starts, and checks the cursor, the screen state and the painted pixels. Each
 * test starts from Phone.menu() and reads private fields by name through Phone.get. The states the
 * tests expect are 8 for the main menu, 9 for level select, 10 and 11 for tutorial and help, 12
 * for a level's intro and 13 for the quad choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The menu screens as a player walks them from the main menu.
 */
@RunWith(Emulated.class)
public class MenuTest {
    /**
     * The field is read by name, so its int comes back boxed as an Integer.
     */
    private static int cursor(MainCanvas canvas) throws Exception {
        return ((Integer) Phone.get(canvas, "cursor")).intValue();
    }

    /**
     * How many pixels of the screen's rows from top to bottom are white, the texts' colour.
     */
    private static int whitePixels(MainCanvas canvas, int top, int bottom) {
        // Paints into an off-screen image the size of the 352×416 screen the emulator is started
        // with, so that its pixels can be read back.
        Image screen = Image.createImage(352, 416);
        canvas.paint(screen.getGraphics());
        int[] rgb = new int[352 * (bottom - top)];
        screen.getRGB(rgb, 0, 352, 0, top, 352, bottom - top);
        int white = 0;
        for (int i = 0; i < rgb.length; ++i) {
            // The mask drops the alpha byte, so only pure white counts: 0xFFFFFFFF & 16777215
            // gives 16777215, while 0xFFFFFFFE does not.
            if ((rgb[i] & 16777215) == 16777215) {
                ++white;
            }
        }

        return white;
    }

    @Test
    public void leftAndRightBrowseTheSevenEntriesWithTheLogoAndLabel() throws Exception {
        MainCanvas canvas = Phone.menu();
        assertEquals(7, canvas.menuTexts.length);
        // Rows 370 to 416 are the bottom 46 px, where the entry's label is expected.
        assertTrue(whitePixels(canvas, 370, 416) > 0);
        // Seven presses from entry 0 are one more than needed, so the cursor is expected to stop
        // at the last entry, 6, and not wrap.
        Phone.press(canvas, Phone.RIGHT, 7);
        assertEquals(6, cursor(canvas));
        assertEquals(6, ((Integer) Phone.get(canvas.logoMain, "frame")).intValue());
        Phone.press(canvas, Phone.LEFT, 7);
        assertEquals(0, cursor(canvas));
        assertEquals(0, ((Integer) Phone.get(canvas.logoMain, "frame")).intValue());
    }

    @Test
    public void settingsFlipBetweenOnAndOffAndTheMenuMusicFollows() throws Exception {
        MainCanvas canvas = Phone.menu();
        Object[] players = (Object[]) Phone.get(Sound.class, "players");
        // Entries 1 to 3 are the settings. FIRE flips toggleStates[entry - 1] to 1 (OFF) and back
        // to 0 (ON). Entry 1's toggle is the menu music's, so the tests expect the music to stop
        // and then restart.
        for (int entry = 1; entry <= 3; ++entry) {
            Phone.press(canvas, Phone.RIGHT);
            Phone.press(canvas, Phone.FIRE);
            assertEquals(1, MainCanvas.toggleStates[entry - 1]);
            assertEquals("OFF", new String(canvas.onOffTexts[MainCanvas.toggleStates[entry - 1]]));
            if (entry == 1) {
                assertNull(Phone.get(Sound.class, "playing"));
            }

            Phone.press(canvas, Phone.FIRE);
            assertEquals(0, MainCanvas.toggleStates[entry - 1]);
            assertEquals("ON", new String(canvas.onOffTexts[0]));
            // players[0] is null when the emulator could not build the player, and then nothing
            // can play.
            if (entry == 1 && players[0] != null) {
                assertSame(players[0], Phone.get(Sound.class, "playing"));
            }
        }

        assertEquals(8, Phone.state(canvas));
    }

    @Test
    public void tutorialAndHelpScrollAndFireGoesBack() throws Exception {
        MainCanvas canvas = Phone.menu();
        for (int entry = 4; entry <= 5; ++entry) {
            // Steps from wherever the cursor stands after the last return, so the second pass
            // moves only one entry.
            Phone.press(canvas, Phone.RIGHT, entry - cursor(canvas));
            Phone.press(canvas, Phone.FIRE);
            assertEquals(entry == 4 ? 10 : 11, Phone.state(canvas));
            assertTrue(whitePixels(canvas, 120, 370) > 0);
            String[] lines = (String[]) Phone.get(canvas, entry == 4 ? "tutorialTexts" : "helpTexts");
            Phone.press(canvas, Phone.UP);
            assertEquals(0, cursor(canvas));
            // Two more presses than there are lines, so the cursor is expected to stop at the last
            // line.
            Phone.press(canvas, Phone.DOWN, lines.length + 2);
            assertEquals(lines.length - 1, cursor(canvas));
            Phone.press(canvas, Phone.UP);
            assertEquals(lines.length - 2, cursor(canvas));
            Phone.press(canvas, Phone.FIRE);
            assertEquals(8, Phone.state(canvas));
        }
    }

    @Test
    public void levelSelectIntroAndQuadChoice() throws Exception {
        MainCanvas canvas = Phone.menu();
        Phone.press(canvas, Phone.FIRE);
        assertEquals(9, Phone.state(canvas));
        assertEquals(10, canvas.levelTitles.length);
        Phone.press(canvas, Phone.RIGHT, 12);
        assertEquals(9, cursor(canvas));
        // In a fresh in-memory store, LevelStore.getUnlockedCount gives 1, so FIRE on the tenth
        // level is expected to stay in level select.
        Phone.press(canvas, Phone.FIRE);
        assertEquals(9, Phone.state(canvas));
        Phone.press(canvas, Phone.SOFT1);
        assertEquals(8, Phone.state(canvas));

        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(12, Phone.state(canvas));
        assertTrue(whitePixels(canvas, 98, 330) > 0);
        Phone.press(canvas, Phone.DOWN);
        assertEquals(1, cursor(canvas));
        Phone.press(canvas, Phone.SOFT1);
        assertEquals(9, Phone.state(canvas));
        Phone.press(canvas, Phone.FIRE);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(13, Phone.state(canvas));
        assertNotNull(canvas.quadImages[0]);
        // One more press than the last index needs, so the cursor stops at the last quad.
        Phone.press(canvas, Phone.RIGHT, 3);
        assertEquals(canvas.quadImages.length - 1, cursor(canvas));
        assertEquals(2, ((char[][]) Phone.get(canvas, "quadDescriptions")).length);
        Phone.press(canvas, Phone.SOFT1);
        assertEquals(8, Phone.state(canvas));
    }
}
