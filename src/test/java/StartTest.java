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
 * the main menu; a pause and resume keep the canvas; Exit in the main menu ends the MIDlet.
 */
@RunWith(Emulated.class)
public class StartTest {
    @Test
    public void startsIntoTheMenuAndExitEndsTheMIDlet() throws Exception {
        GameMIDlet game = (GameMIDlet) Emulated.midlet;
        MainCanvas canvas = game.canvas;
        assertSame(canvas, Display.getDisplay(game).getCurrent());
        String seen = "";
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !(Phone.state(canvas) == 8 && !((Boolean) Phone.get(canvas, "curtainAnimating")).booleanValue())) {
            String state = "," + Phone.state(canvas);
            if (!seen.endsWith(state)) {
                seen += state;
            }

            Thread.sleep(5);
        }

        // Intro, then the title picture with the loading bar, then the menu.
        assertTrue(seen, seen.contains(",6,5"));
        assertEquals(8, Phone.state(canvas));

        Thread loop = game.loop;
        game.pauseApp();
        loop.join(5000);
        assertFalse(loop.isAlive());
        game.startApp();
        assertSame(canvas, game.canvas);
        assertTrue(game.loop.isAlive());

        // The player walks right to Exit and presses FIRE, each key held over a few frames.
        loop = game.loop;
        for (int i = 0; i <= 6; ++i) {
            int key = i < 6 ? Phone.RIGHT : Phone.FIRE;
            canvas.keyPressed(key);
            Thread.sleep(300);
            canvas.keyReleased(key);
            Thread.sleep(100);
        }

        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(game.canvas);
        assertNull(canvas.logoMain);
    }
}
