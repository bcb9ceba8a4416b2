/*
 * The music through MMAPI: track 0 is the menu music, track 1 the race music. A track plays, in a
 * loop, only while its MainCanvas.toggleStates entry is 0 (on). A phone or machine that cannot
 * play leaves the game silent: the error is printed and the game goes on.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
    private static final String[] TRACKS = new String[]{"/menu.mid", "/race.mid"};
    private static Player[] players;
    private static Player playing = null;

    public static final void init() {
        players = new Player[TRACKS.length];

        for (int i = 0; i < TRACKS.length; ++i) {
            try {
                InputStream stream = "".getClass().getResourceAsStream(TRACKS[i]);
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].setLoopCount(-1);
                players[i].prefetch();
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("no sound: ").append(TRACKS[i]).toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops what plays, then starts the track when its setting is on.
     */
    public static final void play(int track) {
        stop();
        if (MainCanvas.toggleStates[track] == 0 && players[track] != null) {
            try {
                players[track].start();
                playing = players[track];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            playing = null;
        }
    }
}
