/*
 * One racer of a RaceTrack: the player's quad, driven by keys, or a rival that drives itself. It
 * moves along x with its speed and across y with its steering, follows the ground's height from
 * RaceTrack.heightAt, flies off ramps and lands for jump points, and is stopped by walls. What the
 * karts of a race share (images, mode, racer count, the kart that is it) is static.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Kart {
    /**
     * Palette variants of the kart image; the first two follow MainCanvas.carColors.
     */
    private static final String[] COLORS = new String[]{"blue", "red", "green", "yellow"};
    private static final int MAX_SPEED = 24;
    /**
     * A rival's top speed is RIVAL_SPEED plus its index, below the player's.
     */
    private static final int RIVAL_SPEED = 20;
    private static final int GRAVITY = 3;
    /**
     * Ground more than this above the kart is a wall to it.
     */
    private static final int CLIMB = 20;
    private static final int LENGTH = 24;
    private static final int WIDTH = 16;
    /**
     * The HUD shows the speed in this many units per pixel a frame.
     */
    private static final int SPEED_UNITS = 5;

    private static Image[] images;
    private static Kart[] karts;
    private static int created;
    private static int mode;
    private static int racerCount;
    private static Kart it;
    private static Vec2 camera;

    private final RaceTrack track;
    private final int index;
    private final Vec2 position = new Vec2();
    private final Vec2 view = new Vec2();
    private final Vec2 shadow = new Vec2();
    private final Vec2 probe = new Vec2();
    private int speed;
    private int height;
    private int climb;
    private int airFrames;
    private int place;
    private int pickups;
    private boolean finished;
    private boolean eliminated;
    /**
     * One bit per other kart's index, set while the two touch.
     */
    private int contacts;
    private int[] stats = new int[5];

    /**
     * Loads the images of count karts: the player's in the chosen quad's colour, the rivals' in
     * the others. The terrain does not change how a kart looks.
     */
    public static final void loadTerrain(String terrain, int variant, int count) {
        String[] names = new String[count];
        names[0] = COLORS[variant];

        for (int i = 1, c = 0; i < count; ++i, ++c) {
            names[i] = COLORS[c == variant ? ++c : c];
        }

        images = MainCanvas.loadImages("kart", names);
    }

    public static final void prepare() {
        karts = new Kart[images.length];
        created = 0;
        it = null;
    }

    public static final void setMode(int raceMode) {
        mode = raceMode;
    }

    public static final void setRacerCount(int count) {
        racerCount = count;
    }

    public static final int getRacerCount() {
        return racerCount;
    }

    public static final void setCamera(Vec2 view) {
        camera = view;
    }

    public static final void release() {
        images = null;
        karts = null;
        camera = null;
        it = null;
    }

    /**
     * Karts are numbered in the order they are made, which is their index in the track's racers.
     */
    public Kart(RaceTrack track) {
        this.track = track;
        this.index = created++;
        karts[this.index] = this;
    }

    public final void setPosition(int x, int y) {
        this.position.add(x - this.position.getX(), y - this.position.getY());
    }

    public final void reset() {
        this.speed = 0;
        this.height = 0;
        this.climb = 0;
        this.airFrames = 0;
        this.pickups = 0;
        this.contacts = 0;
        this.finished = false;
        this.eliminated = false;
        this.stats = new int[5];
        if (it == this) {
            it = null;
        }
    }

    public final void waitStart() {
        this.speed = 0;
    }

    /**
     * UP (4) speeds up, DOWN (8) brakes, LEFT (1) and RIGHT (2) steer; no key lets it roll out.
     */
    public final void handleInput(int keys) {
        if ((keys & 4) != 0) {
            this.speed += 2;
        } else if ((keys & 8) != 0) {
            this.speed -= 4;
        } else {
            --this.speed;
        }

        int steer = (keys & 1) != 0 ? 1 : ((keys & 2) != 0 ? -1 : 0);
        this.drive(MAX_SPEED, steer * this.steering());
    }

    /**
     * Keeps to the middle of the track's band from findLane. When walls or karts stand within
     * three columns ahead, it turns to the nearest row that is clear that far, and in mode 6
     * toward the kart that is it.
     */
    public final void updateAi() {
        int x = this.position.getX();
        int y = this.position.getY();
        int[][] ahead = this.track.buildRacerView(this.track.toColumn(x), this.track.toRow(y), this);
        int target = this.track.findLane(x, y);

        if (clearAhead(ahead[5]) < 3) {
            for (int away = 1; away < 5; ++away) {
                if (clearAhead(ahead[5 - away]) >= 3) {
                    target = y - away * 32;
                    break;
                }

                if (clearAhead(ahead[5 + away]) >= 3) {
                    target = y + away * 32;
                    break;
                }
            }
        }

        for (int row = 0; row < 10 && mode == 6 && it != this; ++row) {
            if (ahead[row][1] == 101 || ahead[row][2] == 101) {
                target = y + (row - 5) * 32;
            }
        }

        ++this.speed;
        int steer = target - y;
        int step = this.steering();
        this.drive(RIVAL_SPEED + this.index, steer > step ? step : (steer < -step ? -step : steer));
    }

    /**
     * How many cells past the kart's column a row of buildRacerView is drivable and free of karts.
     */
    private static int clearAhead(int[] row) {
        int free = 0;
        while (free < 7 && row[free + 1] != 100 && (row[free + 1] == 3 || row[free + 1] >= 50)) {
            ++free;
        }

        return free;
    }

    private final int steering() {
        return this.speed > 0 ? 4 + this.speed / 4 : 0;
    }

    /**
     * Moves by the speed along x and by dy across, each only where the ground is not far above
     * the kart; a wall ahead stops it and takes half its speed, a crash the player feels.
     */
    private final void drive(int topSpeed, int dy) {
        if (this.finished || this.eliminated) {
            this.speed = 0;
            return;
        }

        this.speed = this.speed < 0 ? 0 : (this.speed > topSpeed ? topSpeed : this.speed);
        int x = this.position.getX();
        if (this.speed > 0 && !this.moveTo(x + this.speed, this.position.getY())) {
            this.speed /= 2;
            this.feel(200);
        }

        this.moveTo(this.position.getX(), this.position.getY() + dy);
        this.fall(this.track.heightAt(this.position));
        this.crossLines(x);
    }

    private final boolean moveTo(int x, int y) {
        this.probe.set(this.position);
        this.probe.add(x - this.position.getX(), y - this.position.getY());
        if (this.track.heightAt(this.probe) > this.height + CLIMB) {
            return false;
        }

        this.setPosition(x, y);
        return true;
    }

    /**
     * On the ground the kart follows it and keeps its climb; where the ground falls away faster
     * than the kart, it flies, and each landing adds ten jump points for each frame of the flight.
     */
    private final void fall(int ground) {
        if (ground >= this.height) {
            this.climb = this.airFrames > 0 ? 0 : ground - this.height;
            this.height = ground;
            this.land();
            return;
        }

        this.climb -= GRAVITY;
        this.height += this.climb;
        if (this.height <= ground) {
            this.height = ground;
            this.climb = 0;
            this.land();
        } else {
            ++this.airFrames;
        }
    }

    private final void land() {
        if (this.airFrames > 0) {
            this.stats[2] += this.airFrames * 10;
            this.airFrames = 0;
            this.feel(100);
        }
    }

    private final void feel(int millis) {
        if (this.index == 0) {
            MainCanvas.vibrate(millis);
        }
    }

    /**
     * The first kart across section line 1 or 2 takes its bonus, and in mode 4 the last kart
     * still racing is then out. Crossing the last line finishes the race.
     */
    private final void crossLines(int fromX) {
        int x = this.position.getX();

        for (int line = 1; line < 3; ++line) {
            int at = RaceTrack.sectionStarts[line];
            if (fromX < at && x >= at && this.isFirstAcross(at)) {
                ++this.pickups;
                if (mode == 4) {
                    eliminateLast();
                }
            }
        }

        if (x >= RaceTrack.sectionStarts[3] && !this.finished && !this.eliminated) {
            this.track.finishRacer(this.index);
        }
    }

    private final boolean isFirstAcross(int at) {
        for (int i = 0; i < karts.length; ++i) {
            if (karts[i] != this && karts[i].position.getX() >= at) {
                return false;
            }
        }

        return true;
    }

    private static void eliminateLast() {
        Kart last = null;

        for (int i = 0; i < karts.length; ++i) {
            Kart k = karts[i];
            if (!k.finished && !k.eliminated && (last == null || k.place > last.place)) {
                last = k;
            }
        }

        last.eliminated = true;
        last.speed = 0;
        --racerCount;
        if (last.index == 0) {
            last.track.finishRacer(0);
        }
    }

    /**
     * Karts that touch at about the same height are pushed apart across the track, and the faster
     * loses half the difference in speed; a kart that has finished is passed by. In mode 6 it
     * passes between them at a new contact.
     */
    public final void collide(Kart other) {
        int dx = other.position.getX() - this.position.getX();
        int dy = other.position.getY() - this.position.getY();
        boolean touching = !this.finished && !other.finished && Math.abs(dx) < LENGTH && Math.abs(dy) < WIDTH && Math.abs(other.height - this.height) < CLIMB;
        int bit = 1 << other.index;
        boolean wasTouching = (this.contacts & bit) != 0;
        this.contacts = touching ? this.contacts | bit : this.contacts & ~bit;
        if (!touching) {
            return;
        }

        if (!wasTouching && mode == 6 && (it == this || it == other)) {
            it = it == this ? other : this;
        }

        int push = dy < 0 ? -2 : 2;
        other.moveTo(other.position.getX(), other.position.getY() + push);
        this.moveTo(this.position.getX(), this.position.getY() - push);
        if (this.speed > other.speed) {
            this.speed = (this.speed + other.speed) / 2;
        } else {
            other.speed = (this.speed + other.speed) / 2;
        }
    }

    /**
     * Scored by the track: the kart stops, and stat 4 becomes the total of stats 1, 2 and 3.
     */
    public final void finish() {
        this.finished = true;
        this.speed = 0;
        this.stats[4] = this.stats[1] + this.stats[2] + this.stats[3];
    }

    public final Vec2 getPosition() {
        return this.position;
    }

    /**
     * The kart stands on its own point; its height is above it.
     */
    public final Vec2 getGroundPosition() {
        return this.position;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getSpeed() {
        return this.speed * SPEED_UNITS;
    }

    public final int getPlace() {
        return this.place;
    }

    public final void setPlace(int place) {
        this.place = place;
    }

    public final boolean isIt() {
        return it == this;
    }

    public final void setIt() {
        it = this;
    }

    public final boolean isEliminated() {
        return this.eliminated;
    }

    public final int getPickups() {
        return this.pickups;
    }

    public final int getStat(int i) {
        return this.stats[i];
    }

    public final void setStat(int i, int value) {
        this.stats[i] = value;
    }

    /**
     * The kart's screen point: its ground point (half a tile below the projected corner, where
     * drawTile puts the ground), raised by its height.
     */
    public final void updateView(Vec2 camera) {
        this.view.project(this.position.getX(), this.position.getY(), camera);
        this.view.add(0, 16 - this.height);
    }

    /**
     * The shadow on the ground, under the camera of the last scroll.
     */
    public final void drawBehind(Graphics g) {
        this.shadow.project(this.position.getX(), this.position.getY(), camera);
        this.shadow.add(0, 16);
        g.setColor(2105376);
        g.fillArc(this.shadow.getX() - 12, this.shadow.getY() - 6, 24, 12, 0, 360);
    }

    public final void draw(Graphics g) {
        g.drawImage(images[this.index], this.view.getX(), this.view.getY(), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * A mark over the kart: white, or yellow while it is it.
     */
    public final void drawOverlay(Graphics g) {
        int x = this.view.getX();
        int y = this.view.getY() - images[this.index].getHeight() - 4;
        g.setColor(this.isIt() ? 16776960 : 16777215);
        g.fillTriangle(x - 6, y - 8, x + 6, y - 8, x, y);
    }
}
