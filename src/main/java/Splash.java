/*
 * The intro before the title picture: its picture, centred on black, for a fixed number of draws.
 * MainCanvas draws it every 20 ms, so 100 draws last about two seconds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Splash {
    private static final int DRAWS = 100;
    private static Image image;
    private static int width;
    private static int height;
    private static int drawn;

    public static final void start(int screenWidth, int screenHeight) {
        image = MainCanvas.loadImage("intro");
        width = screenWidth;
        height = screenHeight;
        drawn = 0;
    }

    public static final boolean isFinished() {
        return drawn >= DRAWS;
    }

    public static final void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        ++drawn;
    }

    public static final void release() {
        image = null;
    }
}
