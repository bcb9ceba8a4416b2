/*
 * An image cut into frames: either a grid of equal cells numbered row by row, or a list of
 * rectangles of the image, each drawn moved by an offset of its own. It keeps a position and a
 * current frame for draw().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLayer {
    private Image image;
    private int count;
    private int[] offsetX;
    private int[] offsetY;
    private int[] x;
    private int[] y;
    private int[] width;
    private int[] height;
    private int frame = 0;
    private int positionX = 0;
    private int positionY = 0;

    /**
     * A grid of frameWidth × frameHeight cells; frame i is column i % columns of row i / columns.
     */
    public SpriteLayer(Image image, int frameWidth, int frameHeight) {
        int columns = image.getWidth() / frameWidth;
        int count = columns * (image.getHeight() / frameHeight);
        int[] zeros = new int[count];
        int[] x = new int[count];
        int[] y = new int[count];
        int[] width = new int[count];
        int[] height = new int[count];

        for (int i = 0; i < count; ++i) {
            x[i] = i % columns * frameWidth;
            y[i] = i / columns * frameHeight;
            width[i] = frameWidth;
            height[i] = frameHeight;
        }

        this.init(image, count, zeros, zeros, x, y, width, height);
    }

    /**
     * Frame i is the rectangle (x[i], y[i], width[i], height[i]) of the image, drawn moved by
     * (offsetX[i], offsetY[i]). The arrays may be longer than count.
     */
    public SpriteLayer(Image image, int count, int[] offsetX, int[] offsetY, int[] x, int[] y, int[] width, int[] height) {
        this.init(image, count, offsetX, offsetY, x, y, width, height);
    }

    private void init(Image image, int count, int[] offsetX, int[] offsetY, int[] x, int[] y, int[] width, int[] height) {
        this.image = image;
        this.count = count;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void drawFrame(Graphics g, int drawX, int drawY, int frame) {
        g.drawRegion(this.image, this.x[frame], this.y[frame], this.width[frame], this.height[frame], Sprite.TRANS_NONE, drawX + this.offsetX[frame], drawY + this.offsetY[frame], Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g) {
        this.drawFrame(g, this.positionX, this.positionY, this.frame);
    }

    public final void setPosition(int x, int y) {
        this.positionX = x;
        this.positionY = y;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * One frame on, and back to the first after the last.
     */
    public final void nextFrame() {
        this.frame = (this.frame + 1) % this.count;
    }

    /**
     * The current frame's size; on a grid every frame is one cell.
     */
    public final int getFrameWidth() {
        return this.width[this.frame];
    }

    public final int getFrameHeight() {
        return this.height[this.frame];
    }

    public final int getFrameWidth(int frame) {
        return this.width[frame];
    }

    public final int getPartWidth(int frame) {
        return this.width[frame];
    }

    public final int getPartHeight(int frame) {
        return this.height[frame];
    }

    /**
     * A grid's cell size, which every one of its frames has.
     */
    public final int getCellWidth() {
        return this.width[0];
    }

    public final int getCellHeight() {
        return this.height[0];
    }

    public final void release() {
        this.image = null;
    }
}
