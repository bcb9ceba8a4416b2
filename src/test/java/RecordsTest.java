/*
 * Checks that LevelStore keeps records and open levels. A win above the stored record asks for a
 * name, saves it with the score and opens one more level, and these survive destroying and
 * restarting the MIDlet. A lost race changes neither. Each test drives the game from the main menu
 * with Phone key presses and reads private state by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Records and open levels, kept by LevelStore in the record store.
 */
@RunWith(Emulated.class)
public class RecordsTest {
    private static int unlocked(MainCanvas canvas) throws Exception {
        return ((Integer) Phone.get(canvas, "unlockedLevels")).intValue();
    }

    /**
     * Drives the race to its end: after waiting the given frames at the start, then along the
     * track; then on to the score screen.
     */
    private static void finish(MainCanvas canvas, RaceTrack track, int wait) throws Exception {
        // Frames with no key held; a larger wait lets the rivals pull ahead before the player
        // moves.
        for (int i = 0; i < wait; ++i) {
            canvas.update();
        }

        // State 80 is the race; it is left once the race ends.
        while (Phone.state(canvas) == 80) {
            Phone.drive(canvas, track);
        }

        // State 15 is the score screen; settling then lets its curtain come to rest.
        while (Phone.state(canvas) != 15) {
            canvas.update();
        }

        Phone.settle(canvas);
    }

    @Test
    public void aWinAboveTheRecordTakesANameAndOpensTheNextLevelForGood() throws Exception {
        MainCanvas canvas = Phone.menu();
        int open = unlocked(canvas);
        assertEquals(open, LevelStore.getUnlockedCount());
        Phone.press(canvas, Phone.FIRE);
        // Moving right `open` times puts the cursor on the first locked level, so FIRE leaves the
        // game in level select (state 9).
        Phone.press(canvas, Phone.RIGHT, open);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(9, Phone.state(canvas));
        Phone.press(canvas, Phone.LEFT, open);
        // Back to the first column, then SOFT1 leaves level select, where race() begins its key
        // path.
        Phone.press(canvas, Phone.SOFT1);

        RaceTrack track = Phone.race(canvas, open - 1, 0);
        finish(canvas, track, 0);
        int total = ((int[]) Phone.get(canvas, "scores"))[4];
        Phone.press(canvas, Phone.FIRE);
        assertEquals(14, Phone.state(canvas));
        // These keys enter the name that the record then holds as "AY   ", padded to five
        // characters.
        Phone.press(canvas, Phone.UP);
        Phone.press(canvas, Phone.RIGHT);
        Phone.press(canvas, Phone.DOWN, 2);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(16, Phone.state(canvas));
        char[][] record = LevelStore.getRecord(open - 1);
        assertEquals("AY   ", new String(record[0]));
        assertEquals(String.valueOf(total), new String(record[1]));
        Phone.press(canvas, Phone.FIRE);
        assertEquals(9, Phone.state(canvas));
        assertEquals(open + 1, unlocked(canvas));

        // The level intro shows the new record.
        Phone.press(canvas, Phone.RIGHT, open - 1);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(12, Phone.state(canvas));
        assertEquals("AY   ", new String((char[]) Phone.get(canvas, "recordName")));

        // The game is closed and started again.
        GameMIDlet game = Phone.game();
        // The first canvas is run back to the main menu (state 8) before the MIDlet is destroyed
        // and started again.
        MainCanvas first = game.canvas;
        while (Phone.state(first) != 8) {
            first.update();
        }

        game.destroyApp(true);
        game.startApp();
        MainCanvas again = Phone.game().canvas;
        assertNotSame(first, again);
        assertEquals(open + 1, unlocked(again));
        assertEquals(String.valueOf(total), new String(LevelStore.getRecord(open - 1)[1]));
    }

    @Test
    public void aLostRaceSavesNothingAndOpensNothing() throws Exception {
        MainCanvas canvas = Phone.menu();
        int open = unlocked(canvas);
        // The level 0 record is taken before the race so it can be compared after the loss.
        String record = new String(LevelStore.getRecord(0)[1]);
        RaceTrack track = Phone.race(canvas, 0, 0);
        // After 400 idle frames the player finishes with a failure mark of 1 in scores[0].
        finish(canvas, track, 400);
        assertEquals(1, ((int[]) Phone.get(canvas, "scores"))[0]);
        Phone.press(canvas, Phone.FIRE);
        assertEquals(16, Phone.state(canvas));
        Phone.press(canvas, Phone.FIRE);
        assertEquals(9, Phone.state(canvas));
        assertEquals(open, unlocked(canvas));
        assertEquals(open, LevelStore.getUnlockedCount());
        assertEquals(record, new String(LevelStore.getRecord(0)[1]));
    }
}
