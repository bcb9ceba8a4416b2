import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A race as MainCanvas builds, runs, pauses and tears it down.
 */
@RunWith(Emulated.class)
public class RaceTest {
    @Test
    public void quadChoiceBuildsARaceThatEndsInTheScoreScreen() throws Exception {
        MainCanvas canvas = Phone.menu();
        RaceTrack track = Phone.race(canvas, 0, 1);
        Kart player = track.playerKart;
        assertEquals(112, player.getPosition().getX());

        // The lights hold the karts for 30 frames, then UP drives and the clock runs.
        for (int i = 0; i < 30; ++i) {
            Phone.drive(canvas, track);
        }

        assertEquals(112, player.getPosition().getX());
        int frames = 30;
        while (Phone.state(canvas) == 80 && frames < 3000) {
            Phone.drive(canvas, track);
            ++frames;
        }

        assertTrue(player.getPosition().getX() >= RaceTrack.sectionStarts[3]);
        while (Phone.state(canvas) != 15) {
            canvas.update();
        }

        assertNull(Phone.get(canvas, "gameScene"));
        int[] scores = (int[]) Phone.get(canvas, "scores");
        // Won at about 1:38 of driving after the lights: 180 - 98 seconds left, first place.
        assertEquals(0, scores[0]);
        assertTrue(scores[1] > 700 && scores[1] < 900);
        assertEquals(200, scores[3]);
        assertEquals(scores[1] + scores[2] + scores[3], scores[4]);
        assertArrayEquals(new int[]{player.getStat(0), player.getStat(1), player.getStat(2), player.getStat(3), player.getStat(4)}, scores);
    }

    @Test
    public void pauseMenuResumesRestartsFlipsSettingsAndQuits() throws Exception {
        MainCanvas canvas = Phone.menu();
        RaceTrack track = Phone.race(canvas, 0, 0);
        for (int i = 0; i < 60; ++i) {
            Phone.drive(canvas, track);
        }

        Phone.press(canvas, Phone.SOFT1);
        assertEquals(3, Phone.state(canvas));
        int x = track.playerKart.getPosition().getX();
        Phone.drive(canvas, track);
        assertEquals(x, track.playerKart.getPosition().getX());
        Phone.press(canvas, Phone.FIRE);
        assertEquals(80, Phone.state(canvas));
        Phone.drive(canvas, track);
        assertTrue(track.playerKart.getPosition().getX() > x);

        Phone.press(canvas, Phone.SOFT1);
        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(80, Phone.state(canvas));
        assertEquals(112, track.playerKart.getPosition().getX());
        assertEquals(0, ((Integer) Phone.get(track, "countdown")).intValue());
        assertEquals(0, ((Integer) Phone.get(track, "seconds")).intValue());
        Phone.drive(canvas, track);
        assertEquals(112, track.playerKart.getPosition().getX());

        Phone.press(canvas, Phone.SOFT1);
        for (int entry = 2; entry <= 4; ++entry) {
            Phone.press(canvas, Phone.DOWN, entry == 2 ? 2 : 1);
            Phone.press(canvas, Phone.FIRE);
            assertEquals(1, MainCanvas.toggleStates[entry - 2]);
        }

        Phone.press(canvas, Phone.DOWN);
        Phone.press(canvas, Phone.FIRE);
        Phone.settle(canvas);
        assertEquals(8, Phone.state(canvas));
        assertNull(Phone.get(canvas, "gameScene"));
        assertNotNull(canvas.logoMain);
        assertNotNull(canvas.quadImages);
    }

    /**
     * The host may destroy the MIDlet mid-race, as the emulator's Close MIDlet does: the race
     * scene is freed, with the menu images already unloaded for it.
     */
    @Test
    public void destroyingTheGameMidRaceFreesTheRace() throws Exception {
        MainCanvas canvas = Phone.menu();
        Phone.race(canvas, 0, 0);
        // Each test class has an emulator of its own, so this class may hand the race to it.
        GameMIDlet game = Phone.game();
        game.canvas = canvas;
        game.destroyApp(true);
        assertNull(game.canvas);
        assertNull(Phone.get(canvas, "gameScene"));
    }

    /**
     * A split image larger than one 10000-byte read is decoded whole. Test data: 64×64 pixels of
     * noise, the last row 0x336699.
     */
    @Test
    public void aSplitImageLargerThanOneReadIsDecodedWhole() {
        Image image = MainCanvas.loadSplitImage("noise", "test");
        int[] lastRow = new int[64];
        image.getRGB(lastRow, 0, 64, 0, 63, 64, 1);
        for (int i = 0; i < 64; ++i) {
            assertEquals(3368601, lastRow[i] & 16777215);
        }
    }

    /**
     * Each scroll copies the buffer and repaints the strips the camera uncovered: the result is
     * the same as a whole new paint, which leaves no pixel unpainted.
     */
    @Test
    public void scrollingRepaintsTheViewWithoutGaps() throws Exception {
        MainCanvas canvas = Phone.menu();
        RaceTrack track = Phone.race(canvas, 0, 0);
        Image buffer = (Image) Phone.get(track, "buffer");
        Graphics graphics = (Graphics) Phone.get(track, "bufferGraphics");
        int[] scrolled = new int[352 * 416];
        int[] painted = new int[352 * 416];
        for (int frame = 0; frame < 780; ++frame) {
            Phone.drive(canvas, track);
            if (frame % 20 == 0) {
                buffer.getRGB(scrolled, 0, 352, 0, 0, 352, 416);
                // A camera move back repaints the whole buffer, here over magenta.
                Kart player = track.playerKart;
                int x = player.getPosition().getX();
                int y = player.getPosition().getY();
                player.setPosition(x + 500, y);
                track.scroll();
                graphics.setColor(16711935);
                graphics.fillRect(0, 0, 352, 416);
                player.setPosition(x, y);
                track.scroll();
                buffer.getRGB(painted, 0, 352, 0, 0, 352, 416);
                assertArrayEquals("frame " + frame, painted, scrolled);
                for (int i = 0; i < painted.length; ++i) {
                    assertTrue((painted[i] & 16777215) != 16711935);
                }
            }
        }
    }
}
