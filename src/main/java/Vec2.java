/*
 * A point. World points are pixels on the track: x along it, y across it, growing upward (left of
 * the driver). Tiles are 64×32 diamonds, so one world step of 32 in x shows 32 px right and 16 px
 * up, and 32 in y shows 32 px left and 16 px up. The screen plane takes x - y across and
 * (x + y) / 2 up; the camera is the screen-plane point of the screen's bottom-left corner.
 */
public final class Vec2 {
    private int x = 0;
    private int y = 0;

    public final void set(Vec2 point) {
        this.x = point.x;
        this.y = point.y;
    }

    /**
     * Sets this to the world point's place on the screen plane, moved by (dx, dy).
     */
    public final void setOffset(Vec2 point, int dx, int dy) {
        this.x = point.x - point.y + dx;
        this.y = (point.x + point.y) / 2 + dy;
    }

    public final void add(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Turns a screen-plane point back into a world point: the one shown there, moved 20 px on
     * along x and 8 px back across y, from where paint's tiles cover a whole rectangle, a scroll's
     * thin strips too.
     */
    public final void toWorld() {
        int across = this.x;
        this.x = (2 * this.y + across) / 2 + 20;
        this.y = this.x - across - 28;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Sets this to the pixel of the 352×416 screen where the world point (x, y) is drawn.
     */
    public final void project(int x, int y, Vec2 camera) {
        this.x = x - y - camera.x;
        this.y = 416 - ((x + y) / 2 - camera.y);
    }
}
