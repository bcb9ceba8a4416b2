import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start job: the host starts GameMIDlet, whose own loop runs the intro, the loading bar and
 * the main menu; a pause and resume keep the canvas; Exit in the main menu ends the MIDlet. The
 * host and the loop do this on their own threads, so the test waits for each step within a bound.
 */
@RunWith(Emulated.class)
public class StartTest {
    /**
     * Waits until the owner's field holds the value, or the bound passes; each read is taken
     * between two frames of the loop. Returns the last value read.
     */
    private static Object await(GameMIDlet game, Object owner, String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + Phone.BOUND;
        while (true) {
            Object now;
            synchronized (game) {
                now = Phone.get(owner, name);
            }

            if (value.equals(now) || System.currentTimeMillis() > end) {
                return now;
            }

            Thread.sleep(10);
        }
    }

    /**
     * One key held until the loop has acted on it, as a player holds it for a frame.
     */
    private static void press(GameMIDlet game, MainCanvas canvas, int key, String name, Object value) throws Exception {
        synchronized (game) {
            canvas.keyPressed(key);
        }

        await(game, canvas, name, value);
        synchronized (game) {
            canvas.keyReleased(key);
        }
    }

    @Test
    public void startsIntoTheMenuAndExitEndsTheMIDlet() throws Exception {
        GameMIDlet game = (GameMIDlet) Emulated.midlet;
        MainCanvas canvas = game.canvas;
        Display display = Display.getDisplay(game);
        assertSame(canvas, await(game, display, "current", canvas));
        assertEquals(Integer.valueOf(8), await(game, canvas, "state", Integer.valueOf(8)));
        assertEquals(Boolean.FALSE, await(game, canvas, "curtainAnimating", Boolean.FALSE));
        // The intro was drawn to its end, then the loading bar to 100 percent.
        assertTrue(Splash.isFinished());
        assertEquals(100, ((Integer) Phone.get(canvas, "loadPercent")).intValue());

        // Phone pauses the MIDlet and asserts that its loop ended within the bound.
        Phone.game();
        game.startApp();
        assertSame(canvas, game.canvas);
        assertTrue(game.loop.isAlive());
        assertSame(canvas, await(game, display, "current", canvas));

        // The player walks right to Exit and presses FIRE.
        Thread loop = game.loop;
        for (int i = 1; i <= 6; ++i) {
            press(game, canvas, Phone.RIGHT, "cursor", Integer.valueOf(i));
        }

        press(game, canvas, Phone.FIRE, "state", Integer.valueOf(2));
        loop.join(Phone.BOUND);
        assertFalse(loop.isAlive());
        assertNull(game.canvas);
        assertNull(canvas.logoMain);
    }
}
