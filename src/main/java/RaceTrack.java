/*
 * Builds and runs one race on a strip of 20×20 tile sections: it loads a level file and section
 * maps into trackData, paints the isometric ground into an off-screen buffer, and draws four karts
 * with the HUD on top. The constructor must finish loading before any call to update, scroll or
 * draw. Each frame the caller runs update(key) to step the countdown, the karts and the timer. It
 * then runs scroll() to move the camera and repaint only the buffer strips that the camera
 * uncovered, and then draw(g). finishRacer scores karts, and dispose drops every image and layer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceTrack {

    /**
     * Entries come in pairs per mode: index mode*2 names the .lev file read by loadLevel and
     * mode*2+1 names the terrain set loaded by loadAssets, so the 20 names cover modes 0 to 9.
     */
    private static final String[] levelNames = {"track0", "mudd", "track1", "sand", "track0", "snow", "track1", "sand", "track2", "mudd", "track2", "sand", "track1", "snow", "track0", "mudd", "track2", "sand", "track0", "mudd"};
    private final MainCanvas context;
    /**
     * Row is an overlay type (0–5 from the ramps layer, 6–8 from hills) and column is laneOffset's
     * 0–4 sub-position inside a tile; heightAt returns the entry.
     */
    public int[][] positionTable = {
        {2, 7, 11, 15, 19},
        {2, 7, 11, 15, 19},
        {0, 2, 8, 15, 19},
        {19, 19, 19, 19, 19},
        {19, 17, 14, 10, 5},
        {22, 26, 30, 34, 38},
        {0, 2, 4, 2, 0},
        {0, 2, 4, 6, 0},
        {0, 2, 4, 4, 0},};
    /**
     * Indexed by overlay type in drawKart: a kart whose getHeight() is below the entry gets that
     * overlay redrawn over it.
     */
    public int[] overlayHeightLimits = {19, 19, 19, 19, 19, 19, 38};
    /**
     * Indexed [section][row][col]; a global column c lives in section c/20 at column c%20. Values
     * of 50 or more mark an overlay on top of ground type 3.
     */
    public int[][][] trackData;
    public Kart playerKart;
    /**
     * World x positions of the section marker lines; the last one is also the distance that
     * scoreRacer scales AI times by.
     */
    public static final int[] sectionStarts = {128, 7680, 12800, 18880};
    /**
     * Static but assigned by the constructor; buildRacerView, scoreRacer and drawHud read it, so
     * the latest RaceTrack built sets it for all.
     */
    public static int mode = 0;
    private Image       buffer;
    private Graphics    bufferGraphics;
    private SpriteLayer[] roadLayers;
    private SpriteLayer[] overlayLayers;
    private Image       guiUpImage;
    private Image       guiDownImage;
    private Image       guiRightImage;
    private SpriteLayer digitFont;
    private SpriteLayer arrowSprite;
    private int         selectedIndex;
    private Kart        inputKart;
    private Vec2        camera;
    private Vec2        previousCamera;
    private Kart[]      racers;
    private Vec2        viewPoint = new Vec2();
    private Vec2        tilePoint = new Vec2();
    private int         minutes = 0;
    private int         seconds = 0;
    private int         frameTick;                         // 帧计数（每8帧为1秒）
    /**
     * Frames since start: 0–29 hold the karts, and up to 44 the start lights stay on screen.
     */
    private int         countdown = 0;
    private int[]       levelIds;
    private int[]       spawnValues;
    private int[]       spawnRows;
    private int[]       spawnCols;
    /**
     * Set by scoreRacer so finishRacer does not score a kart twice.
     */
    private boolean[]   finished = new boolean[4];
    /**
     * True for modes 2, 5 and 8; makes draw show the two middle section markers as well.
     */
    private boolean     bonusTrack;
    /**
     * The two y coordinates of each section marker line in draw.
     */
    int markerStartY = 336;
    int markerEndY = 208;
    Vec2 lineStart = new Vec2();
    Vec2 lineEnd = new Vec2();

    /**
     * Order matters: loadMaps fills levelIds that drawHud and findLane later need. Kart.prepare
     * runs after the terrain is loaded. The static mode is set before Kart.setMode reads it. The
     * first full paint comes last, after the camera follows racers[0].
     */
    public RaceTrack(MainCanvas context, int level, int variant, int mode) {
        this.context = context;

        MainCanvas.tickLoading();
        loadMaps(mode);

        // Off-screen copy of the ground, 352×416 like the screen; scroll shifts it instead of
        // redrawing every tile.
        this.buffer = Image.createImage(352, 416);
        this.bufferGraphics = this.buffer.getGraphics();
        this.mode = mode;

        MainCanvas.tickLoading();
        loadAssets(level, variant, mode);
        Kart.prepare();
        this.camera = new Vec2();
        this.previousCamera = new Vec2();
        this.racers = new Kart[4];

        // racers[0] is the only kart driven by input in update; the others run updateAi.
        inputKart = new Kart(this);
        this.racers[0] = inputKart;

        for (int i = 1; i < 4; i++) {
            this.racers[i] = new Kart(this);
        }

        Kart.setMode(this.mode);
        resetRace();
        this.bonusTrack = false;

        // Modes 2, 5 and 8 enable the bonus markers; resetRace marks the kart that is it in mode 6.
        switch (this.mode) {
            case 2:
            case 5:
            case 8:
                this.bonusTrack = true;
        }

        updateCamera();
        paint(this.bufferGraphics, 0, 0, 352, 416);
    }

    /**
     * After this the buffer and layers are null, so paint, scroll and draw must not be called
     * again.
     */
    public final void dispose() {
        this.bufferGraphics = null;
        this.buffer = null;
        this.countdown = 0;
        int i;

        for (i = 0; i < this.roadLayers.length; i++) {
            this.roadLayers[i].release();
            this.roadLayers[i] = null;
        }

        this.roadLayers = null;

        for (i = 0; i < this.overlayLayers.length; i++) {
            this.overlayLayers[i].release();
            this.overlayLayers[i] = null;
        }

        this.overlayLayers = null;
        Kart.release();
        this.guiUpImage = null;
        this.guiDownImage = null;
        this.guiRightImage = null;
        this.digitFont = null;
        this.arrowSprite = null;
        this.levelIds = null;
        this.spawnValues = null;
        this.spawnRows = null;
        this.spawnCols = null;
    }

    /**
     * selectedIndex is always 0 here, so the player is the same kart as inputKart. Karts line up at
     * x = 128 - 16 = 112, with y = 320, 288, 256 and 224 for karts 0–3. Mode 6 marks one random kart
     * with setIt.
     */
    public final void resetRace() {
        this.countdown = 0;
        this.selectedIndex = 0;
        this.playerKart = this.racers[this.selectedIndex];

        for (int i = 0; i < 4; i++) {
            this.racers[i].setPosition(sectionStarts[0] - 16, (10 - i) * 32);
            this.racers[i].reset();
            this.finished[i] = false;
        }

        Kart.setRacerCount(4);
        this.minutes = 0;
        this.seconds = 0;
        this.frameTick = 0;
        if (mode == 6) {
            pickIt();
        }
    }

    /**
     * Builds the sprite layers that drawTile uses: road frames are 64×32 cells. Environment, ramps
     * and hills frames are 64 wide with a y offset of 32 - height, so a tall image rises above its
     * tile and its bottom 32 pixels sit on the tile.
     */
    private final void loadAssets(int level, int variant, int mode) {
        MainCanvas.tickLoading();
        String terrain;
        Kart.loadTerrain(terrain = levelNames[mode * 2 + 1], variant, level);
        MainCanvas.tickLoading();
        this.roadLayers = new SpriteLayer[2];
        Image roadImage = MainCanvas.loadSplitImage("road", terrain);
        this.roadLayers[0] = new SpriteLayer(roadImage, 64, 32);
        Image  environmentImage;
        int    height = (environmentImage = MainCanvas.loadSplitImage("enviroment", terrain)).getHeight();

        // Four environment frames side by side at x = 0, 64, 128, 192, each the full image height;
        // a road tile value of 6–9 picks them through tileType / 6 = 1.
        int[]  frameX = new int[]{0, 64, 128, 192};
        int[]  frameY = new int[]{0, 0, 0, 0, 0};
        int[]  frameWidths = new int[]{64, 64, 64, 64};
        int[]  frameHeights = new int[]{height, height, height, height};
        int[]  offsetX = new int[]{0, 0, 0, 0};
        int[]  offsetY = new int[4];

        int    frameCount = frameWidths.length;
        for (int index = 0; index < offsetY.length; index++) {
            offsetY[index] = -frameHeights[index] + 32;
        }

        this.roadLayers[1] = new SpriteLayer(environmentImage, frameCount, offsetX, offsetY, frameX, frameY, frameWidths, frameHeights);
        this.overlayLayers = new SpriteLayer[2];
        Image rampsImage;
        int   overlayHeight = (rampsImage = MainCanvas.loadSplitImage("ramps", terrain)).getHeight();
        // Six ramp frames. Frames 3 and 4 split the column at x = 192 into its top 32 rows, drawn
        // 20 pixels up, and the rest below, so overlay types 3 and 4 draw separate parts of one
        // picture.
        int[] rX = new int[]{0, 64, 128, 192, 192, 256};
        int[] rY = new int[]{0, 0, 0, 0, 32, 0};
        int[] rW = new int[]{64, 64, 64, 64, 64, 64};
        int[] rH = new int[]{overlayHeight, overlayHeight, overlayHeight, 32, overlayHeight - 32, overlayHeight};
        int[] oX = new int[]{0, 0, 0, 0, 0, 0};
        int[] oY = new int[]{-rH[0] + 32, -rH[1] + 32, -rH[2] + 32, -20, -rH[4] + 32, -rH[5] + 32};

        overlayLayers[0] = new SpriteLayer(rampsImage, rX.length, oX, oY, rX, rY, rW, rH);

        Image hillsImage;
        overlayHeight = (hillsImage = MainCanvas.loadSplitImage("hills", terrain)).getHeight();
        rX = new int[]{0, 64, 128};
        rY = new int[]{0, 0, 0};
        rW = new int[]{64, 64, 64};
        rH = new int[]{overlayHeight, overlayHeight, overlayHeight};
        oX = new int[]{0, 0, 0};
        oY = new int[]{-rH[0] + 32, -rH[1] + 32, -rH[2] + 32};

        overlayLayers[1] = new SpriteLayer(hillsImage, rX.length, oX, oY, rX, rY, rW, rH);
        this.guiUpImage = MainCanvas.loadImage("gui_up");
        this.guiDownImage = MainCanvas.loadImage("gui_down");
        this.guiRightImage = MainCanvas.loadImage("gui_right");
        Image arrowsImage = MainCanvas.loadImage("arrows");
        // Arrow image holds two frames side by side (0 and 1) used for the turn hint in drawHud.
        this.arrowSprite = new SpriteLayer(arrowsImage, arrowsImage.getWidth() / 2, arrowsImage.getHeight());
        Image fontImage = MainCanvas.loadImage("gui_font");
        // Twelve font cells: digits 0–9 plus frames 10 and 11, drawn as separators in the HUD.
        this.digitFont = new SpriteLayer(fontImage, fontImage.getWidth() / 12, fontImage.getHeight());
        MainCanvas.tickLoading();
    }

    /**
     * previousCamera keeps last frame's camera so scroll can measure how far the view moved.
     */
    public final void updateCamera() {
        this.previousCamera.set(this.camera);
        this.camera.setOffset(this.playerKart.getPosition(), -88, -104);
    }

    /**
     * All ten maps are read first; each section then gets a copy of the map its levelId names.
     * Spawn entries are then written in as overlay values, and the spawn arrays are only needed
     * during this call.
     */
    public final void loadMaps(int mode) {
        int[][][] mapsData = new int[][][]{
            loadMap("map-drept-atv.map"),
            loadMap("map-furk-1-atv.map"),
            loadMap("map-furk-2-atv.map"),
            loadMap("map-furk-3-atv.map"),
            loadMap("map-furk-left-1-atv.map"),
            loadMap("map-furk-left-2-atv.map"),
            loadMap("map-furk-left-3-atv.map"),
            loadMap("map-furk-right-1-atv.map"),
            loadMap("map-furk-right-2-atv.map"),
            loadMap("map-furk-right-3-atv.map")
        };

        loadLevel(mode);
        this.trackData = new int[this.levelIds.length][20][20];

        for (int section = 0; section < this.levelIds.length; section++) {
            // Every map is 20×20, so s is 20 and the copy fills each section row by row.
            int s = mapsData[this.levelIds[section]].length;

            for (int j = 0; j < s; j++) {
                System.arraycopy(mapsData[this.levelIds[section]][j], 0, this.trackData[section][j], 0, s);
            }
        }

        for (int spawn = 0; spawn < this.spawnValues.length; spawn++) {
            // placeOverlay takes the spawn column as its row index and the spawn row as the global
            // column, so spawnRows 45 lands in section 2, column 5.
            placeOverlay(this.spawnCols[spawn], this.spawnRows[spawn], this.spawnValues[spawn]);
        }

        this.spawnRows = null;
        this.spawnCols = null;
        this.spawnValues = null;
        System.gc();
    }

    /**
     * The .lev file is big-endian shorts: a count then that many section ids, then a second count
     * n followed by n values, n rows and n columns. On IOException the fields read so far stay as
     * they are.
     */
    private final void loadLevel(int mode) {
        try {
            InputStream loader = this.levelNames[mode * 2].getClass().getResourceAsStream(new StringBuffer().append("/").append(this.levelNames[mode * 2]).append(".lev").toString());
            DataInputStream input = new DataInputStream(loader);
            short count;
            int i;

            count = input.readShort();
            this.levelIds = new int[count];

            for (i = 0; i < count; i++) {
                this.levelIds[i] = input.readShort();
            }

            count = input.readShort();
            this.spawnValues = new int[count];

            for (i = 0; i < count; i++) {
                this.spawnValues[i] = input.readShort();
            }

            this.spawnRows = new int[count];

            for (i = 0; i < count; i++) {
                this.spawnRows[i] = input.readShort();
            }

            this.spawnCols = new int[count];

            for (i = 0; i < count; i++) {
                this.spawnCols[i] = input.readShort();
            }

            loader.close();
            System.gc();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads one 20×20 map stored row-major as one byte per cell; each byte minus 1 becomes the
     * tile value, so byte 1 gives 0 and byte 4 gives 3. On any exception the trace is printed and
     * the cells not yet set stay 0.
     */
    private final int[][] loadMap(String mapFileName) {
        int[][] outputMap = new int[20][20];

        try {
            // Read whole, and closed, by the same reader as the track's images.
            byte[] mapBytes = MainCanvas.readResourceBytes(mapFileName);
            int index = 0;

            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 20; col++) {
                    outputMap[row][col] = mapBytes[index] - 1;
                    index++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return outputMap;
    }

    /**
     * Stores value + 50 so tileType and overlayType can tell overlays from ground; out-of-range
     * positions throw and are skipped silently.
     */
    private final void placeOverlay(int id, int row, int value) {
        try {
            this.trackData[row / 20][id][row % 20] = value + 50;
        } catch (Exception ignored) {
        }
    }

    /**
     * Redraws the tiles under a screen rectangle in back-to-front order. Diagonals run from the
     * farthest column down to startCol, and within each one rows run from high to low, so nearer
     * tiles overlap the ones behind them. For a full screen cols = 352/64 + 2 = 7, rows = 416/32 +
     * 2 = 15 and diagonals run 22..0.
     */
    private final void paint(Graphics g, int clipX, int clipY, int clipWidth, int clipHeight) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        this.viewPoint.set(this.camera);
        // The rectangle's lower-left corner is turned into a world point, because y grows upward
        // in world space. Shifting by 5 divides by 32 rounding down, also left of the track's start.
        this.viewPoint.add(clipX, 416 - clipY - clipHeight);
        this.viewPoint.toWorld();
        int startCol = (this.viewPoint.getX() >> 5) - 1;
        int startRow = this.viewPoint.getY() >> 5;
        int cols = clipWidth / 64 + 2;
        int rows = clipHeight / 32 + 2;
        int d = cols + rows;

        for (int diag = d; diag >= 0; diag--) {
            int maxRow;

            // Row span per diagonal: it widens while diag is below rows and cols and narrows past
            // them, which keeps the tiles inside the rectangle's skewed area.
            if (diag < rows) {
                maxRow = startRow + diag + 2;
            } else {
                maxRow = startRow - diag + 2 * rows + 1;
            }

            int minRow;

            if (diag < cols) {
                minRow = startRow - diag + 1;
            } else {
                minRow = startRow + diag - 2 * cols + 2;
            }

            for (int row = maxRow; row >= minRow; row--) {
                drawTile(g, row, startCol + diag);
            }
        }
    }

    private final void drawTile(Graphics g, int row, int col) {
        int tileX = col * 32;
        int tileY = row * 32;
        int tileType = tileType(row, col);

        this.tilePoint.project(tileX, tileY, this.camera);
        int drawX = this.tilePoint.getX();
        int drawY = this.tilePoint.getY();

        // Values 0–5 use the road layer and 6–9 the environment layer, e.g. 7 draws environment
        // frame 1.
        this.roadLayers[tileType / 6].drawFrame(g, drawX, drawY, tileType % 6);

        int overlayType;
        if ((overlayType = overlayType(row, col)) > -1) {
            this.overlayLayers[overlayType / 6].drawFrame(g, drawX, drawY, overlayType % 6);
        }
    }

    // 获取地面 map[][] 的值（>= 50 的格子返回3）
    private final int tileType(int row, int col) {
        int mapIndex = col / 20;
        int colIndex = col % 20;

        if (inBounds(row, colIndex, mapIndex)) {
            int tileType;

            if ((tileType = this.trackData[mapIndex][row][colIndex]) >= 50) {
                return 3;
            }

            return tileType;
        }
        return 0;
    }

    // 判断坐标是否在数组内
    private final boolean inBounds(int row, int colIndex, int mapIndex) {
        return mapIndex < this.trackData.length && mapIndex >= 0 && row < this.trackData[mapIndex].length && row >= 0 && colIndex < this.trackData[mapIndex][row].length && colIndex >= 0;
    }

    // 切图map的值（ground map[][]值 >= 50 减去50）
    private final int overlayType(int row, int col) {
        int mapIndex = col / 20;
        int colIndex = col % 20;

        if (inBounds(row, colIndex, mapIndex)) {
            int ramp;                 // &坡道
            if ((ramp = this.trackData[mapIndex][row][colIndex]) >= 50) {
                return ramp - 50;
            }
            return -1;
        }
        return -1;
    }

    public final void pickIt() {
        this.racers[MainCanvas.nextRandom(4)].setIt();
    }

    /**
     * Returns a 10×8 grid with rows startY-5..startY+4 and columns startX..startX+7; cells outside
     * the track hold -1. Other karts are stamped as 100, or 101 for the kart that is it in mode 6,
     * over three columns when they start before column 6.
     */
    public final int[][] buildRacerView(int startX, int startY, Kart kart) {
        int[][] outputMap = new int[10][8];
        int col = 0;

        int row;

        while (col < 8) {
            row = 0;

            while (true) {
                if (row >= 10) {
                    ++col;
                    break;
                }

                outputMap[row][col] = this.mapValue(col + startX, row + startY - 5);
                ++row;
            }
        }

        for (int racer = 0; racer < 4; racer++) {
            if (this.racers[racer] != kart) {
                int racerX = this.toColumn(this.racers[racer].getPosition().getX()) - startX;
                // toRow adds 1, so racerY is relative to that shifted row; |racerY| < 5 keeps the
                // index racerY + 5 within 1..9.
                int racerY = this.toRow(this.racers[racer].getPosition().getY()) - startY;

                if (racerX >= 0 && racerX < 8 && Math.abs(racerY) < 5) {
                    if (mode == 6 && this.racers[racer].isIt()) {
                        outputMap[racerY + 5][racerX] = 101;

                        if (racerX < 6) {
                            outputMap[racerY + 5][racerX + 1] = 101;
                            outputMap[racerY + 5][racerX + 2] = 101;
                        }
                    } else {
                        outputMap[racerY + 5][racerX] = 100;
                        if (racerX < 6) {
                            outputMap[racerY + 5][racerX + 1] = 100;
                            outputMap[racerY + 5][racerX + 2] = 100;
                        }
                    }
                }
            }
        }
        return outputMap;
    }


    /**
     * Note the (col, row) argument order, the reverse of tileType.
     */
    public final int mapValue(int col, int row) {
        int mapId = col / 20;
        int colIndex = col % 20;
        return inBounds(row, colIndex, mapId) ? this.trackData[mapId][row][colIndex] : -1;
    }

    public final int toColumn(int x) {
        return x / 32;
    }

    /**
     * The +1 puts y = 0..31 in row 1, matching drawKart and tileAt.
     */
    public final int toRow(int y) {
        return 1 + y / 32;
    }

    /**
     * Finds the band of type-3 tiles in x's column and returns a y near its middle. Each pass
     * probes row-1, row+1, row+2 and row-2 around the current row until one is type 3, moving two
     * rows up per pass. It then walks up and down to the first non-3 rows and averages them.
     * Example: bounds 4 and 15 give 9 and return 9 * 31 = 279.
     */
    public final int findLane(int x, int y) {
        int col = x / 32;
        int prevRow = y / 32 + 1;
        int row = prevRow;
        int tile = tileType(row, col);

        while (tile != 3 && tile < 50) {
            --row;
            if ((tile = this.tileType(row, col)) != 3 && tile < 50) {
                row += 2;
                if ((tile = this.tileType(row, col)) != 3 && tile < 50) {
                    row++;
                    if ((tile = this.tileType(row, col)) != 3 && tile < 50) {
                        row -= 4;
                        tile = this.tileType(row, col);
                    }
                }
            }
        }

        int targetRow = row;
        while (tile == 3 || tile >= 50) {
            --row;
            tile = this.tileType(row, col);
        }

        tile = tileType(targetRow, col);
        while (tile == 3 || tile >= 50) {
            ++targetRow;
            tile = tileType(targetRow, col);
        }

        int avgRow = (row + targetRow) / 2;
        int deltaRow;

        // In sections with level id 1 and a band wider than 9 rows, the target moves to a quarter
        // point. With bounds 4 and 15 and prevRow 12, the midpoint 9 is not below prevRow, so
        // avgRow = 4 + 3*11/4 = 12.
        if (this.levelIds[col / 20] == 1 && (deltaRow = Math.abs(row - targetRow)) > 9) {
            if (avgRow > prevRow) {
                avgRow = row + deltaRow / 4;
            } else {
                avgRow = row + 3 * deltaRow / 4;
            }
        }
        return avgRow * 31;
    }

    public final int tileAt(int x, int y) {
        return this.tileType(this.toRow(y), this.toColumn(x));
    }

    public final int overlayAt(int x, int y) {
        return this.overlayType(this.toRow(y), this.toColumn(x));
    }

    /**
     * Division truncates toward zero, so for x = 32*col + f the result is 0 for f 0–7, 1 for f
     * 8–15, 2 for f 16–23, 3 for f 24–30 and 4 for f 31, which stays within positionTable's five
     * columns.
     */
    public final int laneOffset(int x) {
        // 格内偏移换算为 positionTable 的列索引
        return 4 + (x - 32 - 32 * this.toColumn(x)) / 8;
    }

    /**
     * The red fill shows only where the buffer does not cover. Karts are drawn in descending y
     * after a selection sort, with the HUD last so it stays on top.
     */
    public final void draw(Graphics g) {
        g.setColor(255, 0, 0);
        g.fillRect(0, 0, 352, 416);
        g.drawImage(this.buffer, 0, 0, 0);
        int[] player = new int[4];
        int i, j;

        for (i = 0; i < 4; i++) {
            player[i] = i;
        }

        for (i = 0; i < 3; i++) {
            for (j = i + 1; j < 4; j++) {
                if (this.racers[player[i]].getPosition().getY() < this.racers[player[j]].getPosition().getY()) {
                    int swap = player[i];

                    player[i] = player[j];
                    player[j] = swap;
                }
            }
        }

        int pos = this.playerKart.getPosition().getX();

        for (i = 0; i < sectionStarts.length; i++) {
            // Markers 0 and 3 always show, 1 and 2 only on bonus tracks, and each only within 768
            // pixels of the player's x.
            if ((i < 1 || i > 2 || this.bonusTrack) && sectionStarts[i] > pos - 768 && sectionStarts[i] < pos + 768) {
                g.setColor(0xFFFFFF);
                this.lineStart.project(sectionStarts[i], this.markerStartY, this.camera);
                this.lineEnd.project(sectionStarts[i], this.markerEndY, this.camera);

                // Three parallel lines one pixel apart give the marker a thicker look.
                g.drawLine(this.lineStart.getX(), this.lineStart.getY(), this.lineEnd.getX(), this.lineEnd.getY());
                g.drawLine(this.lineStart.getX() - 1, this.lineStart.getY() - 1, this.lineEnd.getX() - 1, this.lineEnd.getY() - 1);
                g.drawLine(this.lineStart.getX() + 1, this.lineStart.getY() + 1, this.lineEnd.getX() + 1, this.lineEnd.getY() + 1);
            }
        }

        for (i = 0; i < 4; i++) {
            this.racers[player[i]].drawBehind(g);
            drawKart(g, this.racers[player[i]]);
        }

        drawHud(g);
    }

    /**
     * Draws the kart, then redraws ramp overlays from the cells (0,-1), (0,-2), (-1,0), (-1,-1)
     * and (-1,-2) over it. Each is drawn at drawX - 32*(r-c), drawY - 16*(r+c), and only when the
     * kart's height is below that overlay's overlayHeightLimits entry, so low karts look hidden
     * behind ramps.
     */
    private final void drawKart(Graphics g, Kart k) {
        int mapCol = toColumn(k.getGroundPosition().getX());
        int mapRow = toRow(k.getGroundPosition().getY());
        this.tilePoint.project(mapCol * 32, mapRow * 32, camera);
        int drawX = this.tilePoint.getX();
        int drawY = this.tilePoint.getY();
        int kartHeight = k.getHeight();


        k.draw(g);
        int r, c, overlayHeightLimit;

        for (r = 0; r >= -1; --r) {
            for (c = -1 - r; c >= -2; --c) {
                int overlayType;
                if ((overlayType = this.overlayType(mapRow + r, mapCol + c)) > -1 && overlayType < 6 && kartHeight < this.overlayHeightLimits[overlayType]) {
                    this.overlayLayers[overlayType / 6].drawFrame(g, drawX - 32 * (r - c), drawY - 16 * (r + c), overlayType % 6);
                }
            }
        }

        int overlayType;

        if ((overlayType = this.overlayType(mapRow - 3, mapCol - 3)) > -1 && overlayType < 6 && kartHeight < (overlayHeightLimit = this.overlayHeightLimits[overlayType]) && overlayHeightLimit >= 2 * this.overlayHeightLimits[0] - 1) {
            this.overlayLayers[overlayType / 6].drawFrame(g, drawX, drawY + 96, overlayType % 6);
        }

        // Leaves the full-screen clip in place for the next kart and the HUD.
        g.setClip(0, 0, 352, 416);
    }

    // Hud渲染
    private final void drawHud(Graphics g) {
        // Numbers are drawn right to left from a fixed right edge, one font cell each, with at
        // least one digit so zero still shows.
        SpriteLayer font = this.digitFont;
        int charWidth = font.getCellWidth();
        int charHeight = font.getCellHeight();
        int x = (352 - this.guiUpImage.getWidth()) / 2;
        int x2 = 352 - (this.guiDownImage.getWidth() + this.guiRightImage.getWidth());
        int y = 416 - this.guiDownImage.getHeight();

        g.drawImage(this.guiUpImage, x, 0, 0);
        g.drawImage(this.guiDownImage, x2, y, 0);
        g.drawImage(this.guiRightImage, x2 + this.guiDownImage.getWidth(), 416 - this.guiRightImage.getHeight(), 0);
        int speed = this.playerKart.getSpeed();

        int digitCount;

        // 绘制速度
        for (digitCount = 0; speed > 0 || digitCount == 0; digitCount++) {
            font.drawFrame(g, x + this.guiUpImage.getWidth() / 4 - charWidth * digitCount, 3, speed % 10);
            speed /= 10;
        }

        int jumpPoints = this.playerKart.getStat(2);

        for (digitCount = 0; jumpPoints > 0 || digitCount == 0; digitCount++) {
            // Stat 2 goes under the top panel at four fifths of its width, the same way as the
            // speed.
            font.drawFrame(g, x + 4 * this.guiUpImage.getWidth() / 5 - charWidth * digitCount, 3, jumpPoints % 10);
            jumpPoints /= 10;
        }

        int place = this.playerKart.getPlace();

        // 绘制玩家排名
        font.drawFrame(g, x2 + 2 * this.guiDownImage.getWidth() / 3, y + (this.guiDownImage.getHeight() - charHeight) / 2, place);
        // 名次与总数之间的分隔符
        font.drawFrame(g, x2 + 2 * this.guiDownImage.getWidth() / 3 + charWidth, y + (this.guiDownImage.getHeight() - charHeight) / 2, 10);
        font.drawFrame(g, x2 + 2 * this.guiDownImage.getWidth() / 3 + 2 * charWidth, y + (this.guiDownImage.getHeight() - charHeight) / 2, Kart.getRacerCount());
        // 绘制时间
        font.drawFrame(g, x2 + this.guiDownImage.getWidth() / 4 - charWidth, y + (this.guiDownImage.getHeight() - charHeight) / 2, this.minutes % 10);
        font.drawFrame(g, x2 + this.guiDownImage.getWidth() / 4 - 2 * charWidth, y + (this.guiDownImage.getHeight() - charHeight) / 2, this.minutes / 10 % 10);
        font.drawFrame(g, x2 + this.guiDownImage.getWidth() / 4, y + (this.guiDownImage.getHeight() - charHeight) / 2, 11);      // 分隔符
        font.drawFrame(g, x2 + this.guiDownImage.getWidth() / 4 + 2 * charWidth, y + (this.guiDownImage.getHeight() - charHeight) / 2, this.seconds % 10);
        font.drawFrame(g, x2 + this.guiDownImage.getWidth() / 4 + charWidth, y + (this.guiDownImage.getHeight() - charHeight) / 2, this.seconds / 10 % 10);

        int heightBarHeight = this.guiRightImage.getHeight();
        int heightBarWidth = this.guiRightImage.getWidth();
        int heightBar;

        // 绘制右侧渐变条
        if ((heightBar = this.playerKart.getHeight() * heightBarHeight / 30) > heightBarHeight - heightBarHeight / 10) {
            heightBar = heightBarHeight - heightBarHeight / 10;
        }

        int color = 16711680;

        for (int i = 0; i < heightBar; i++) {
            // Each line starts a little further right than the one below it and the colour moves
            // by a fixed step, so the bar is slanted and shaded.
            int offsetX = heightBarWidth * i / (2 * heightBarHeight);

            color -= 262144;
            g.setColor(color += 1024);
            g.drawLine(352 - heightBarWidth + offsetX, 416 - i, 352, 416 - i);
        }

        // 640 is one section's width (20 tiles of 32), so this picks the next section's level id,
        // falling back to the current one at the last section. For example, x = 1300 gives section
        // 2 + 1 = 3.
        int mapType = (this.playerKart.getPosition().getX() / 640 + 1);

        mapType = this.levelIds[mapType < this.levelIds.length ? mapType : mapType - 1];

        int arrowX = 352 - this.arrowSprite.getFrameWidth(1) * 2;
        int arrowY = this.guiUpImage.getHeight() + this.arrowSprite.getFrameWidth(1) / 4;

        // 提示转向箭头（mapType是地图块编号）
        switch (mapType) {
            case 1:
                arrowSprite.drawFrame(g, arrowX + arrowSprite.getFrameWidth(1) / 4, arrowY + arrowSprite.getFrameWidth(1) / 4, 1);
                arrowSprite.drawFrame(g, arrowX - arrowSprite.getFrameWidth(0) / 4, arrowY - arrowSprite.getFrameWidth(0) / 4, 0);
                break;
            case 3:
                // For this section id the arrow depends on whether the player is in row 10 or
                // beyond.
                if (this.playerKart.getPosition().getY() / 32 >= 10) {
                    arrowSprite.drawFrame(g, arrowX - arrowSprite.getFrameWidth(1) / 4, arrowY - arrowSprite.getFrameWidth(1) / 4, 1);
                    break;
                }
                arrowSprite.drawFrame(g, arrowX + arrowSprite.getFrameWidth(0) / 4, arrowY + arrowSprite.getFrameWidth(0) / 4, 0);
                break;
            case 4:
            case 9:
                this.arrowSprite.drawFrame(g, arrowX, arrowY, 1);
                break;
            case 6:
            case 7:
                this.arrowSprite.drawFrame(g, arrowX, arrowY, 0);
                break;
        }

        // 绘制红绿灯界面
        if (this.countdown < 45) {
            this.drawLights(g, 162, 166, this.countdown * 3 / 45);
        }

        // 经过分段起点后显示提示文字
        if (mode == 2) {
            for (int mapPos = 1; mapPos < sectionStarts.length; mapPos++) {
                int playerPos = this.playerKart.getPosition().getX();
                char[] text;

                if (mapPos < sectionStarts.length - 1) {
                    text = this.context.sectionText;
                } else {
                    text = this.context.lastSectionText;
                }

                if (playerPos > sectionStarts[mapPos] && sectionStarts[mapPos] + 320 > playerPos) {
                    TextRenderer.drawString(g, text, MainCanvas.centerX(TextRenderer.stringWidth(text, 0)), 208, 0);
                }
            }
        }
        this.playerKart.drawOverlay(g);
    }

    /**
     * Black box with a white border holding three 28-pixel circles spaced 28 apart. Circle index
     * uses colour index*2+1 when it is the lit lamp and index*2 otherwise.
     */
    private final void drawLights(Graphics g, int x, int y, int lit) {
        int[] color = new int[]{
            8847414,        //0x870036
            16711680,       //0xFF0000
            15446016,       //0xEBB000
            16776960,       //0xFFFF00
            4367616,        //0x42A500
            3997500,        //0x3CFF3C
        };

        g.setColor(255, 255, 255);
        g.drawRect(x - 2, y - 2, 32, 88);
        g.setColor(0);
        g.fillRect(x - 1, y - 1, 30, 86);

        for (int index = 0; index < 3; ++index) {
            g.setColor(color[index == lit ? index * 2 + 1 : index * 2]);
            g.fillArc(x, y + 28 * index, 28, 28, 0, 360);
        }
    }

    /**
     * Sorts indices by descending x, so the kart furthest along gets place 1; ties keep no fixed
     * order.
     */
    public final void updateRanks() {
        int[] rank = new int[4];
        int i, j;

        for (i = 0; i < 4; i++) {
            rank[i] = i;
        }

        // 这里的rank不是代表玩家位置,而是代表了0~3车的位置在rank内的索引,根据位置对rank内数据排序
        // 所以这里取得rank的顺序,是在场的0~3车的位置的排序结果
        // i:0~2 j:i+1~3
        for (i = 0; i < 3; i++) {
            for (j = i + 1; j < 4; j++) {
                if (this.racers[rank[i]].getPosition().getX() < this.racers[rank[j]].getPosition().getX()) {
                    // 将前面的车换为排名靠后的车
                    int k = rank[i];
                    rank[i] = rank[j];
                    rank[j] = k;
                }
            }
        }
        for (i = 0; i < 4; i++) {
            this.racers[rank[i]].setPlace(i + 1);
        }
    }

    /**
     * Copies the player's stats 0–4 into the score slots of the same number.
     */
    public final void saveResults() {
        for (int stat = 0; stat < 5; ++stat) {
            this.context.setScore(stat, this.playerKart.getStat(stat));
        }
    }

    /**
     * Any kart is scored when it finishes. When the player's kart finishes, every kart not yet
     * finished is scored with the estimate, and then the race ends. finished[racer] is
     * already set, so the player is not scored twice.
     */
    public final void finishRacer(int racer) {
        this.scoreRacer(racer, false);
        if (racer == this.selectedIndex) {
            for (int i = 0; i < 4; i++) {
                if (!this.finished[i]) {
                    this.scoreRacer(i, true);
                }
            }
            this.saveResults();
            this.context.enterLoadingState();
        }
    }

    private final void scoreRacer(int racer, boolean estimate) {
        this.finished[racer] = true;
        int remainingTime;

        if (estimate) {
            // The estimate scales the time by the full distance over the kart's x. For example, at
            // 1:00 a kart at x = 9440 gets (180 - (60 + 0)) * 18880 / 9440 * 10 = 2400.
            remainingTime = (180 - (this.minutes * 60 + this.seconds)) * sectionStarts[3] / this.racers[racer].getPosition().getX() * 10;
        } else {
            remainingTime = (180 - (this.minutes * 60 + this.seconds)) * 10;
        }

        // Mark is 0 when the mode's condition holds and 1 otherwise; modes outside 0–8 keep 1.
        int mark = 1;

        switch (mode) {
            case 0:
                mark = this.racers[racer].getPlace() == 1 ? 0 : 1;
                break;
            case 1:
                mark = isBest(racer) && remainingTime >= 0 ? 0 : 1;
                break;
            case 4:
                mark = !this.racers[racer].isEliminated() ? 0 : 1;
                break;
            case 6:
                mark = this.racers[racer].isIt() ? 0 : 1;
                break;
            case 7:
                mark = this.racers[racer].getPlace() == 1 ? 0 : 1;
                break;
            case 2:
                mark = this.racers[racer].getPlace() == 1 ? 0 : 1;
                break;
            case 3:
                mark = isBest(racer) && this.racers[racer].getPlace() <= 2 ? 0 : 1;
                break;
            case 5:
                mark = this.racers[racer].getPickups() > 0 ? 0 : 1;
                break;
            case 8:
                mark = (this.racers[racer].getPickups() > 0) ? (isBest(racer) && this.racers[racer].getPlace() <= 2 ? 0 : 1) : 1;
        }

        // Stat 1 is the time clamped at zero; stat 3 is (3 - place) * 100, e.g. 200 for first
        // place and -100 for fourth.
        this.racers[racer].setStat(1, remainingTime > 0 ? remainingTime : 0);
        this.racers[racer].setStat(0, mark);
        this.racers[racer].setStat(3, (4 - this.racers[racer].getPlace() - 1) * 100);
        this.racers[racer].finish();
    }

    /**
     * Compares stat 2 with the other three karts: the first one with a higher value ends the loop
     * with false, and ties still count as best.
     */
    public final boolean isBest(int racer) {
        boolean isBest = false;
        int score = this.racers[racer].getStat(2);

        for (int i = 0; i < 4; i++) {
            if (i != racer) {
                if (score < this.racers[i].getStat(2)) {
                    isBest = false;
                    i = 5;
                } else {
                    isBest = true;
                }
            }
        }
        return isBest;
    }

    /**
     * The first 30 calls only hold the karts at the start. After that, input and AI run and every
     * pair of karts collides once, so 6 pairs per frame. Every 8 calls add one second. Ranks are
     * refreshed on every call.
     */
    public final void update(int key) {
        if (this.countdown < 30) {
            this.countdown++;

            for (int i = 0; i < 4; i++) {
                this.racers[i].waitStart();
            }
        } else {
            if (this.countdown < 45) {
                this.countdown++;
            }

            this.inputKart.handleInput(key);
            for (int i = 1; i < 4; i++) {
                this.racers[i].updateAi();
            }

            for (int i = 0; i < 3; i++) {
                for (int j = i + 1; j < 4; j++) {
                    this.racers[i].collide(this.racers[j]);
                }
            }

            frameTick++;
            if (this.frameTick == 8) {
                this.seconds++;
                if (this.seconds == 60) {
                    this.seconds = 0;
                    ++this.minutes;
                }
                this.frameTick = 0;
            }
        }
        this.updateRanks();
    }

    /**
     * When the camera moved by 0–234 in x and 0–277 in y, the buffer content is shifted with
     * copyArea. Only the top strip and right strip it uncovers are repainted. Any other move
     * repaints the whole buffer.
     */
    public final void scroll() {
        this.updateCamera();
        Kart.setCamera(this.camera);

        int cameraOffsetX = this.camera.getX() - this.previousCamera.getX();
        int cameraOffsetY = this.camera.getY() - this.previousCamera.getY();

        if (cameraOffsetX >= 0 && cameraOffsetY >= 0 && cameraOffsetX <= 234 && cameraOffsetY <= 277) {
            if (cameraOffsetX != 0 || cameraOffsetY != 0) {
                // Content moves left by the x offset and down by the y offset.
                this.bufferGraphics.copyArea(cameraOffsetX, 0, 352 - cameraOffsetX, 416 - cameraOffsetY, 0, cameraOffsetY, Graphics.TOP | Graphics.LEFT);

                // Small moves are widened to 10 pixels so each repaint covers a wider strip along
                // the new edges.
                if (cameraOffsetX < 10 && cameraOffsetX > 0) {
                    cameraOffsetX = 10;
                }

                if (cameraOffsetY < 10 && cameraOffsetY > 0) {
                    cameraOffsetY = 10;
                }

                paint(this.bufferGraphics, 0, 0, 352, cameraOffsetY);
                paint(this.bufferGraphics, 352 - cameraOffsetX, cameraOffsetY, cameraOffsetX, 416 - cameraOffsetY);
                this.bufferGraphics.setClip(0, 0, 352, 416);
            }
        } else {
            this.paint(this.bufferGraphics, 0, 0, 352, 416);
        }

        for (int index = 0; index < 4; index++) {
            Kart k = this.racers[index];
            k.updateView(this.camera);
        }
    }

    /**
     * On an overlay the height comes from positionTable by overlay type and lane offset. Otherwise
     * ground type 3 gives 0, and any other ground gives 100.
     */
    public final int heightAt(Vec2 pointVector) {

        int overlayType;
        if ((overlayType = this.overlayAt(pointVector.getX(), pointVector.getY())) > -1) {
            return this.positionTable[overlayType][this.laneOffset(pointVector.getX())];
        }
        if (this.tileAt(pointVector.getX(), pointVector.getY()) == 3) {
            return 0;
        } else {
            return 100;
        }
    }
}
