import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules a race rests on, on a RaceTrack built as MainCanvas builds it: the karts' driving,
 * the rivals, and each level's rule for the result.
 */
@RunWith(Emulated.class)
public class RulesTest {
    private static MainCanvas canvas;

    private static RaceTrack track(int mode) throws Exception {
        if (canvas == null) {
            canvas = Phone.menu();
        }

        return new RaceTrack(canvas, 4, 0, mode);
    }

    private static Kart[] racers(RaceTrack track) throws Exception {
        return (Kart[]) Phone.get(track, "racers");
    }

    /**
     * Frames as MainCanvas runs them, the lights first.
     */
    private static void run(RaceTrack track, int keys, int frames) {
        for (int i = 0; i < frames; ++i) {
            track.update(keys);
            track.scroll();
        }
    }

    private static void place(Kart[] karts, int[] x, int[] y) {
        for (int i = 0; i < karts.length; ++i) {
            karts[i].setPosition(x[i], y[i]);
        }
    }

    @Test
    public void wallsStopTheQuadAndARampLaunchesItForJumpPoints() throws Exception {
        RaceTrack track = track(0);
        Kart player = track.playerKart;
        run(track, 0, 30);
        // Steering right along the band's right edge: the wall below row 5 holds it.
        place(racers(track), new int[]{200, 100, 100, 100}, new int[]{140, 400, 430, 370});
        run(track, 4 | 2, 10);
        assertTrue(player.getPosition().getY() >= 128);
        assertTrue(player.getPosition().getX() > 200);

        // Section 1 has a ramp at columns 28 and rows 6 to 9; the ground falls away behind it.
        player.setPosition(700, 200);
        int highest = 0;
        for (int i = 0; i < 20; ++i) {
            run(track, 4, 1);
            highest = Math.max(highest, player.getHeight());
        }

        assertTrue(highest > 19);
        assertEquals(0, player.getHeight());
        assertTrue(player.getStat(2) > 0);

        // Section 7 bends the band toward lower rows: straight on at row 14 runs into the wall.
        player.setPosition(7 * 640, 440);
        run(track, 4, 40);
        assertTrue(player.getPosition().getX() < 8 * 640);
        assertTrue(player.getSpeed() < 120);
    }

    @Test
    public void rivalsDriveTheWholeTrackAndFinish() throws Exception {
        RaceTrack track = track(0);
        run(track, 0, 1200);
        Kart[] karts = racers(track);
        for (int i = 1; i < 4; ++i) {
            assertTrue(karts[i].getPosition().getX() >= RaceTrack.sectionStarts[3]);
            assertEquals(karts[i].getStat(1) + karts[i].getStat(2) + karts[i].getStat(3), karts[i].getStat(4));
        }

        assertEquals(4, track.playerKart.getPlace());
        assertEquals(112, track.playerKart.getPosition().getX());
    }

    @Test
    public void aSlowerFinishEarnsLessTimeBonus() throws Exception {
        RaceTrack track = track(0);
        int[][] times = {{0, 59}, {1, 0}, {1, 59}, {2, 0}, {3, 10}};
        int[] bonus = new int[times.length];
        for (int i = 0; i < times.length; ++i) {
            track.resetRace();
            place(racers(track), new int[]{18880, 9440, 9440, 9440}, new int[]{288, 256, 224, 192});
            Phone.set(track, "minutes", Integer.valueOf(times[i][0]));
            Phone.set(track, "seconds", Integer.valueOf(times[i][1]));
            track.finishRacer(0);
            bonus[i] = track.playerKart.getStat(1);
            if (i == 1) {
                // A rival is estimated from the time left and its share of the track.
                assertEquals(2400, racers(track)[1].getStat(1));
            }
        }

        assertEquals(1210, bonus[0]);
        assertEquals(1200, bonus[1]);
        assertEquals(610, bonus[2]);
        assertEquals(600, bonus[3]);
        assertEquals(0, bonus[4]);
    }

    @Test
    public void eachMiddleLineEliminatesTheLastRacerInModeFour() throws Exception {
        RaceTrack track = track(4);
        Kart[] karts = racers(track);
        run(track, 0, 30);
        place(karts, new int[]{7660, 7000, 7100, 7200}, new int[]{288, 256, 224, 192});
        run(track, 4, 6);
        assertFalse(track.playerKart.isEliminated());
        assertTrue(karts[1].isEliminated());
        assertEquals(3, Kart.getRacerCount());
        assertEquals(1, track.playerKart.getPickups());

        // At the second line the player is last: its race ends, failed.
        place(karts, new int[]{12000, 7000, 12780, 12790}, new int[]{288, 256, 224, 192});
        run(track, 0, 5);
        assertTrue(track.playerKart.isEliminated());
        assertEquals(2, Kart.getRacerCount());
        assertEquals(1, track.playerKart.getStat(0));
        assertEquals(7, Phone.state(canvas));
    }

    @Test
    public void itPassesOnANewContactInModeSix() throws Exception {
        RaceTrack track = track(6);
        Kart[] karts = racers(track);
        int marked = 0;
        for (int i = 0; i < 4; ++i) {
            marked += karts[i].isIt() ? 1 : 0;
        }

        assertEquals(1, marked);
        karts[1].setIt();
        place(karts, new int[]{1000, 1010, 3000, 4000}, new int[]{288, 280, 224, 192});
        track.playerKart.collide(karts[1]);
        assertTrue(track.playerKart.isIt());
        track.playerKart.collide(karts[1]);
        assertTrue(track.playerKart.isIt());
        karts[1].setPosition(1200, 280);
        track.playerKart.collide(karts[1]);
        karts[1].setPosition(1010, 280);
        track.playerKart.collide(karts[1]);
        assertTrue(karts[1].isIt());

        // The restart marks one kart afresh.
        track.resetRace();
        marked = 0;
        for (int i = 0; i < 4; ++i) {
            marked += karts[i].isIt() ? 1 : 0;
        }

        assertEquals(1, marked);
    }

    @Test
    public void eachLevelsRuleDecidesTheResult() throws Exception {
        // Per mode: the player's place, its jump points against the rivals' 50, whether it took a
        // bonus, and the mark its rule gives (0 met, 1 not).
        int[][] cases = {
            {0, 1, 0, 0, 0}, {0, 2, 90, 1, 1},
            {1, 3, 60, 0, 0}, {1, 1, 40, 0, 1},
            {3, 2, 60, 0, 0}, {3, 3, 60, 0, 1},
            {5, 4, 0, 1, 0}, {5, 1, 90, 0, 1},
            {8, 2, 60, 1, 0}, {8, 1, 60, 0, 1},
            {9, 1, 90, 1, 1},
        };
        for (int c = 0; c < cases.length; ++c) {
            int[] rule = cases[c];
            RaceTrack track = track(rule[0]);
            Kart[] karts = racers(track);
            run(track, 0, 30);
            for (int i = 1; i < 4; ++i) {
                karts[i].setStat(2, 50);
            }

            karts[0].setStat(2, rule[2]);
            place(karts, new int[]{RaceTrack.sectionStarts[1] - 20, 2000, 2000, 2000}, new int[]{288, 256, 224, 192});
            run(track, 4, rule[3] == 1 ? 6 : 0);
            karts[0].setPlace(rule[1]);
            track.finishRacer(0);
            assertEquals("case " + c, rule[4], karts[0].getStat(0));
            track.dispose();
        }
    }
}
