/*
 * Test helper: plays the game as a player does, on the GameMIDlet the emulator started. Its frame
 * loop is paused so that a test runs each frame itself, with update(), as the loop would.
 */
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT1 = -6;
    /**
     * How long a test waits for what the host's threads and the frame loop do.
     */
    static final long BOUND = 60000L;

    /**
     * The host's GameMIDlet, its frame loop stopped.
     */
    static GameMIDlet game() throws Exception {
        GameMIDlet game = (GameMIDlet) Emulated.midlet;
        Thread loop = game.loop;
        if (loop != null) {
            game.pauseApp();
            loop.join(BOUND);
            assertFalse(loop.isAlive());
        }

        return game;
    }

    /**
     * A new game on the host's MIDlet, run through intro and loading to the settled main menu.
     */
    static MainCanvas menu() throws Exception {
        MainCanvas.toggleStates = new int[]{0, 0, 0};
        MainCanvas canvas = new MainCanvas(game());
        Display.getDisplay(game()).setCurrent(canvas);
        while (state(canvas) != 8) {
            canvas.update();
        }

        settle(canvas);
        return canvas;
    }

    /**
     * Runs frames until the curtain stands still, and one more that draws the screen behind it; a
     * race has no curtain.
     */
    static void settle(MainCanvas canvas) throws Exception {
        while (state(canvas) != 80 && ((Boolean) get(canvas, "curtainAnimating")).booleanValue()) {
            canvas.update();
        }

        if (state(canvas) != 80) {
            canvas.update();
        }
    }

    /**
     * One press of a key held for a frame, then frames until the screen settles.
     */
    static void press(MainCanvas canvas, int key) throws Exception {
        settle(canvas);
        canvas.keyPressed(key);
        canvas.update();
        canvas.keyReleased(key);
        settle(canvas);
    }

    static void press(MainCanvas canvas, int key, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            press(canvas, key);
        }
    }

    static int state(MainCanvas canvas) throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    /**
     * From the main menu through level select, the intro and the quad choice into a race.
     */
    static RaceTrack race(MainCanvas canvas, int level, int quad) throws Exception {
        press(canvas, FIRE);
        press(canvas, RIGHT, level);
        press(canvas, FIRE);
        press(canvas, FIRE);
        press(canvas, RIGHT, quad);
        press(canvas, FIRE);
        while (state(canvas) != 80) {
            canvas.update();
        }

        return (RaceTrack) get(canvas, "gameScene");
    }

    /**
     * One race frame with UP pressed, steering toward the middle of the track's band.
     */
    static void drive(MainCanvas canvas, RaceTrack track) {
        Vec2 at = track.playerKart.getPosition();
        int lane = track.findLane(at.getX(), at.getY());
        int steer = at.getY() < lane - 8 ? LEFT : (at.getY() > lane + 8 ? RIGHT : 0);
        canvas.keyPressed(UP);
        if (steer != 0) {
            canvas.keyPressed(steer);
        }

        canvas.update();
        canvas.keyReleased(UP);
        if (steer != 0) {
            canvas.keyReleased(steer);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
