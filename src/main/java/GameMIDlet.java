/*
 * The class the phone starts. It shows the one MainCanvas and runs its update() once a frame on a
 * thread of its own: every 125 ms, since RaceTrack counts 8 frames to a second of race time.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable {
    private static final long FRAME_MILLIS = 125L;
    /**
     * Created by the first startApp and kept through pauseApp; null once freed.
     */
    MainCanvas canvas;
    /**
     * The thread running the frames; the loop ends when this no longer names it. The host's
     * thread clears it in pauseApp, so it is volatile for the loop to see that.
     */
    volatile Thread loop;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
        }

        Display.getDisplay(this).setCurrent(this.canvas);
        this.loop = new Thread(this);
        this.loop.start();
    }

    protected void pauseApp() {
        this.loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        this.close();
    }

    /**
     * Called by MainCanvas when the player chooses Exit.
     */
    public void exit() {
        this.close();
        this.notifyDestroyed();
    }

    /**
     * Ends the loop and frees the canvas once; a frame in progress finishes first.
     */
    private synchronized void close() {
        this.loop = null;
        if (this.canvas != null) {
            this.canvas.dispose();
            this.canvas = null;
        }
    }

    public void run() {
        Thread self = Thread.currentThread();

        while (this.loop == self) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                if (this.loop == self) {
                    this.canvas.update();
                }
            }

            MainCanvas.sleep(FRAME_MILLIS - (System.currentTimeMillis() - start));
        }
    }
}
