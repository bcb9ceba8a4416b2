/*
 * Runs a MIDP game canvas as a state machine. Each update() call dispatches on state to a handler
 * that reads the pressedKeys bit mask, and to a draw method that renders one frame into the
 * off-screen graphics before flushing. Screens move by setting state. previousState and nextState
 * tell transition state 7 what to free and what to load, so a RaceTrack is built from the quad
 * choice screen and torn down into the score screen or the main menu. A metal curtain animation
 * runs on most screen changes, and while it moves, key presses outside the race are dropped.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Drives the menus, loading screens and the in-game pause menu.
 */
public final class MainCanvas extends GameCanvas {
    /**
     * Held statically so vibrate can reach the display without an instance; it is assigned once,
     * in the constructor.
     */
    public static Display display = null;
    /**
     * The canvas tickLoading draws on, assigned with display.
     */
    private static MainCanvas instance = null;
    /**
     * Single generator behind nextRandom, shared by every caller.
     */
    private static Random random = new Random();

    // Vertical boundaries for the menu glass curtain animation
    private int curtainTopY;
    /**
     * Stop positions for the metal curtain pieces, set in loadGameImages to 208 minus and plus one
     * metal frame height, 208 being half the 416-pixel height every draw uses.
     */
    private int curtainBottomY;
    /**
     * Index chosen on the quad choice screen (state 13), passed to RaceTrack as its third
     * argument; it ranges over the same entries as quadImages.
     */
    private static int selectedQuad = 0;
    private static final Runtime runtime = Runtime.getRuntime();
    /**
     * Variant names used to build resource names such as quad_blue_header.bin; quadImages holds
     * one image per entry, in this order.
     */
    private static final String[] carColors = new String[]{"blue", "red"};
    /**
     * Off-screen graphics of the GameCanvas; everything drawn here appears only after
     * flushGraphics.
     */
    private Graphics ga;

    // Shared image atlases used throughout different menu screens
    public Image[] quadImages;                  // per-car-color images
    public SpriteLayer logoMain;               // main menu logo sprite sheet
    public SpriteLayer logoChallenge;          // level logo sprite sheet
    public SpriteLayer lightning;             // lightning decoration
    public SpriteLayer cadranMetal;        // metal pieces of the glass curtain
    public Image numeSelectie;                 // background of the name-entry screen
    public SpriteLayer numeArrows;          // vertical arrows for the name-entry cursor
    public SpriteLayer cadran;
    public Image loadingImage;                 // loading progress bar background

    // Strings loaded from lng.en
    public char[][] menuTexts;
    /**
     * Indexed by a toggleStates value (0 or 1) to give the label shown after each setting entry.
     */
    public char[][] onOffTexts;
    public char[][] levelTitles;
    public char[] lockedText;
    public char[] titleData;
    public char[] subtitleData;
    /**
     * Row 0 is the score screen title; row i from 1 up labels scores[i - 1].
     */
    public char[][] scoreLabels;
    public char[] scoreFooter;
    public char[] nameEntryFooter;
    public char[] sectionText;
    public char[] lastSectionText;
    /**
     * One row per pause menu entry; rows 2 to 4 get a toggle label appended when drawn.
     */
    public char[][] pauseLabels;
    /**
     * Raw texts kept only until loadStrings wraps them into tutorialTexts and helpTexts; they are
     * then set to null.
     */
    private String tutorialText;
    private String helpText;
    /**
     * Ten level descriptions and six end-screen messages, both dropped once wrapped.
     */
    private String[] levelDescriptions;
    private String[] endMessages;

    // Word-wrapped line arrays (cached) for scrolling text screens
    private char[][] quadDescriptions;
    /**
     * Wrapped text for the tutorial screen (state 10); helpTexts is shown on the help screen
     * (state 11).
     */
    private String[] tutorialTexts;
    private String[] helpTexts;
    /**
     * One wrapped line array per level index 0 to 9, shown on the level intro.
     */
    private String[][] levelWrapped;
    /**
     * Six wrapped messages, chosen by endMessageIndex on the end screen.
     */
    private String[][] endWrapped;
    /**
     * Three settings, each 0 or 1 and flipped with 1 - value. Main menu cursor 1 to 3 and pause
     * cursor 2 to 4 both map to indexes 0 to 2. Index 2 at 0 lets vibrate run.
     */
    public static int[] toggleStates = new int[]{0, 0, 0};
    /**
     * record[0] and record[1] from LevelStore for the chosen level; handleScoreScreen parses
     * record[1] as an integer.
     */
    private char[] recordName;
    private char[] recordScore;
    /**
     * Five slots filled through setScore. Slot 0 at 0 counts as a cleared race (check mark,
     * unlock). Slot 4 is compared with the stored record and saved with a new name.
     */
    private int[] scores = new int[5];
    /**
     * Pixel shift applied to the highlighted pause entry on alternate frames.
     */
    private int scrollOffset = -4;
    /**
     * Alternates 0 and 1 each time the highlighted pause row is drawn.
     */
    private int blink = 0;

    // 5-character player name buffer for the name-entry screen
    private char[] inputName = new char[]{' ', ' ', ' ', ' ', ' '};
    /**
     * One bit per button from mapKeyToButton. It is written by key callbacks on the event thread
     * and read in update, hence volatile.
     */
    private volatile int pressedKeys = 0;
    /**
     * Set by a press, cleared by a release and by each handler once it has acted, so one press
     * triggers one action even while the key is held over several frames.
     */
    private boolean keyDirty = false;
    /**
     * Non-null only from updateTransition case 13 until the race is left through pause quit or
     * race end.
     */
    private RaceTrack gameScene = null;
    private GameMIDlet midlet;
    /**
     * Codes as used here: 0 start, 6 splash animation, 5 startup loading, 8 main menu, 9 level
     * select, 12 level intro, 13 quad choice, 7 transition, 80 race, 3 pause menu, 15 scores, 14
     * name entry, 16 end message, 10 tutorial, 11 help, 2 exit.
     */
    private int state = 0;
    /**
     * updateTransition switches on previousState to pick the teardown and setup work, then enters
     * nextState.
     */
    private int previousState = 0;
    private int nextState = 0;
    /**
     * One index shared by every screen: menu entry, level, quad, first visible text row or name
     * column. Screen changes therefore reset it to 0.
     */
    private int cursor = 0;

    // True while the glass curtain is animating open or closed
    private boolean curtainAnimating = true;
    /**
     * Direction for updateCurtain. curtainY and curtainBottom are the current y positions of the
     * upper and lower metal pieces.
     */
    private boolean curtainClosing = false;
    private int curtainY;
    private int curtainBottom;
    /**
     * Level picked on level select. It chooses the intro text, the LevelStore record slot and
     * RaceTrack's fourth argument.
     */
    private int levelIndex = 0;

    // Number of levels the player may select; rises as levels are cleared
    private int unlockedLevels = 0;
    /**
     * Current x of the bottom text line. lastCursor is the cursor it was centered for, and
     * handlers set it to -1 to force recentering. textScrollDir true means moving left.
     */
    private int textScrollX = 0;
    private int lastCursor = -1;
    private boolean textScrollDir = true;
    /**
     * Bar geometry computed on the first drawLoadBar after a loading image is loaded, then reused
     * after the image is dropped.
     */
    private int loadBarX;
    private int loadBarY;
    private int loadBarWidth;
    /**
     * The percentage the bar was last drawn at; tickLoading moves it on from there.
     */
    private int loadPercent;
    /**
     * Index into endWrapped: 0 on success or 1 on failure, plus 2 times a random 0 to 2, giving
     * 0 to 5.
     */
    private int endMessageIndex;

    /**
     * Builds one image per name with loadSplitImage, so each name reads prefix_name_header.bin plus
     * the shared prefix_data.bin and prefix_end.bin.
     */
    public static final Image[] loadImages(String prefix, String[] names) {
        Image[] images = new Image[names.length];

        for (int i = 0; i < names.length; ++i) {
            images[i] = loadSplitImage(prefix, names[i]);
        }

        return images;
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. Sound and the static
     * display are ready before the first update, and unlockedLevels comes from LevelStore so level
     * select reflects saved progress. State 0 makes the first update jump to the splash.
     */
    public MainCanvas(GameMIDlet midlet) {
        super(false);
        Font.getDefaultFont();
        this.setFullScreenMode(true);
        this.ga = this.getGraphics();
        Sound.init();
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        instance = this;
        unlockedLevels = LevelStore.getUnlockedCount();
        this.state = 0;
    }

    public final void update() {
        // While the curtain moves, any pending press is discarded so a screen cannot act before it
        // is drawn; the race (80) is exempt because it draws no curtain.
        if (curtainAnimating && this.state != 80) {
            this.keyDirty = false;
        }

        switch (this.state) {
            case 0:
                // The first frame draws nothing and only moves on to the splash animation.
                this.state = 6;
                return;
            case 2:
                // After exit the case runs on into the empty cases and leaves the switch.
                Sound.stop();
                this.midlet.exit();
            case 4:
            default:
                break;
            case 3:
                // The pause menu sits over a frozen race: the scene is drawn every frame but not
                // ticked.
                this.handleOptionsInput();
                this.gameScene.draw(this.ga);
                this.drawOptionsMenu(this.ga);
                this.flushGraphics();
                return;
            case 5:
                this.showSplash();
                return;
            case 6:
                // Blocks inside this single update call, drawing a splash frame every 20 ms until
                // Splash reports finished. It then frees it and hands over to loading state 5.
                Splash.start(352, 416);

                while (!Splash.isFinished()) {
                    Splash.draw(this.ga);
                    this.flushGraphics();
                    sleep(20L);
                }

                Splash.release();
                this.state = 5;
                return;
            case 7:
                this.updateTransition();
                return;
            case 8:
                this.handleMenuNavigation();
                this.drawMainMenu(this.ga);
                this.flushGraphics();
                return;
            case 9:
                this.handleLevelSelect();
                this.drawLevelSelect(this.ga);
                this.flushGraphics();
                return;
            case 10:
                this.handleTutorial();
                this.drawTutorial(this.ga);
                this.flushGraphics();
                return;
            case 11:
                this.handleHelp();
                this.drawHelp(this.ga);
                this.flushGraphics();
                return;
            case 12:
                this.handleLevelIntro();
                this.drawLevelIntro(this.ga);
                this.flushGraphics();
                return;
            case 13:
                this.handleQuadChoice();
                this.drawQuadChoice(this.ga);
                this.flushGraphics();
                return;
            case 14:
                this.handleNameEntry();
                this.drawNameEntry(this.ga);
                this.flushGraphics();
                return;
            case 15:
                this.handleScoreScreen();
                this.drawScoreScreen(this.ga);
                this.flushGraphics();
                return;
            case 16:
                this.handleEndScreen();
                this.drawRaceResult(this.ga);
                this.flushGraphics();
                return;
            case 80:
                // The SOFT1 bit (8192) pauses. It is cleared here so the pause menu does not also
                // act on the same press.
                if (this.keyDirty && (pressedKeys & 8192) != 0) {
                    pressedKeys &= ~8192;
                    this.state = 3;
                    this.keyDirty = false;
                    return;
                }

                // Keys go to the scene before it steps, so each step uses this frame's input;
                // scroll then moves the camera.
                this.gameScene.update(this.pressedKeys);
                this.gameScene.scroll();
                this.gameScene.draw(this.ga);
                this.flushGraphics();
        }

    }

    /**
     * Frees the race scene if any, else the menu images, then the loading image. Building a race
     * unloads the menu images, and unloadGameImages dereferences its sprite fields, so it runs only
     * when no race scene exists.
     */
    public final void dispose() {
        if (this.gameScene != null) {
            this.gameScene.dispose();
            this.gameScene = null;
        } else {
            this.unloadGameImages();
        }

        this.unloadLoadingImage();
    }

    /**
     * Fills the whole canvas first. The lightning advances one frame per call only while the
     * curtain is still and the screen is not a text screen (10, 11, 12, 15, 16).
     */
    public final void drawBackground(Graphics g) {
        g.setColor(416411);
        g.setClip(0, 0, 352, 416);
        g.fillRect(0, 0, 352, 416);
        if (!curtainAnimating) {
            switch (this.state) {
                case 10:
                case 11:
                case 12:
                case 15:
                case 16:
                    return;
                default:
                    g.setClip(0, 0, 352, 416);
                    this.lightning.nextFrame();
                    this.lightning.draw(g);
            }
        }
    }

    /**
     * Queues the end-of-race transition. On the next update, updateTransition case 80 stops and
     * releases the scene, reloads menu images and opens the score screen 15 with the curtain
     * animating.
     */
    public final void enterLoadingState() {
        this.state = 7;
        this.nextState = 15;
        this.previousState = 80;
    }

    // Maps a key code to this canvas's button bit mask
    private final int mapKeyToButton(int keyCode) {
        // Digit and symbol keys map by their key codes; -6 and -7 map to the same bits as the SOFT1
        // and SOFT2 names below. Other keys go through getGameAction: UP 4, LEFT 1, RIGHT 2, DOWN
        // 8, FIRE 16, GAME_A 8192, GAME_B 16384.
        switch (keyCode) {
            case -7:
                return 16384;
            case -6:
                return 8192;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 4096;
            case KEY_NUM0:
                return 2048;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                String keyName;
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        return 4;
                    case LEFT:
                        return 1;
                    case RIGHT:
                        return 2;
                    case DOWN:
                        return 8;
                    case FIRE:
                        return 16;
                    case GAME_A:
                        return 8192;
                    case GAME_B:
                        return 16384;
                    default:
                        // When the key has no game action, the key name is matched instead; any
                        // other key yields 32768.
                        return (keyName = this.getKeyName(keyCode)).equals("SOFT1") ? 8192 : (keyName.equals("SOFT2") ? 16384 : (keyName.equals("SELECT") ? 16 : (keyName.equals("UP") ? 4 : (keyName.equals("DOWN") ? 8 : (keyName.equals("LEFT") ? 1 : (keyName.equals("RIGHT") ? 2 : 32768))))));
                }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Bits are ORed, so held buttons combine: LEFT (1) plus FIRE (16) leaves 17 in
        // pressedKeys.
        this.keyDirty = true;
        this.pressedKeys |= this.mapKeyToButton(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Clears only the released button's bit, so other held buttons stay set.
        this.keyDirty = false;
        this.pressedKeys &= ~this.mapKeyToButton(keyCode);
    }

    // Loads the resources needed by the next screen, depending on where the transition started
    private final void updateTransition() {
        // previousState picks the path: 3 is quit from the pause menu back to menus, 13 is
        // building a race, 80 is a finished race going to scores. Every drawLoadBar call sleeps
        // 150 ms, so these steps also pace the loading screen.
        switch (this.previousState) {
            case 3:
                // The scene is released, and garbage collected, before loadGameImages,
                // so race and menu images are not held together.
                this.gameScene.dispose();
                this.gameScene = null;
                collectGarbage();
                // The loading image must be loaded just before the first drawLoadBar, which takes
                // the bar geometry from it and then drops it.
                this.loadLoadingImage();
                Sound.stop();
                this.drawLoadBar(this.ga, 100);
                this.drawLoadBar(this.ga, 75);
                this.drawLoadBar(this.ga, 50);
                this.loadGameImages();
                this.drawLoadBar(this.ga, 25);
                this.drawLoadBar(this.ga, 5);
                this.state = this.nextState;
                Sound.play(0);
                return;
            case 13:
                // This path spans several updates. Each frame draws one curtain step, and loading
                // starts only once updateCurtain clears curtainAnimating.
                this.drawBackground(this.ga);
                this.drawCurtainFrame(this.ga);
                this.flushGraphics();
                if (!curtainAnimating) {
                    Sound.stop();
                    // Menu images are freed before RaceTrack is built, again keeping both sets out
                    // of memory at once.
                    this.unloadGameImages();
                    collectGarbage();
                    this.loadLoadingImage();
                    this.drawLoadBar(this.ga, 5);
                    this.drawLoadBar(this.ga, 25);
                    this.drawLoadBar(this.ga, 75);
                    // Scores start at zero for every new race, so slot 0 reads as success unless
                    // the race sets it.
                    this.clearScores();
                    // Built with this canvas, 4, the quad choice and the level index.
                    this.gameScene = new RaceTrack(this, 4, selectedQuad, this.levelIndex);
                    this.drawLoadBar(this.ga, 95);
                    this.drawLoadBar(this.ga, 100);
                    this.state = this.nextState;
                    Sound.play(1);
                }
                break;
            case 80:
                Sound.stop();
                this.gameScene.dispose();
                this.gameScene = null;
                this.loadLoadingImage();
                this.drawLoadBar(this.ga, 100);
                this.drawLoadBar(this.ga, 75);
                this.drawLoadBar(this.ga, 50);
                this.loadGameImages();
                this.drawLoadBar(this.ga, 25);
                this.drawLoadBar(this.ga, 5);
                this.state = this.nextState;
                // The score screen starts with the curtain moving, which also discards input until
                // it settles.
                this.curtainAnimating = true;
                Sound.play(0);
        }

    }

    private final void clearScores() {
        // Zeroes all five slots; the increment inside the loop header does the work.
        for (int i = 0; i < 5; scores[i++] = 0) {
        }

    }

    private final void drawCurtainFrame(Graphics g) {
        // The metal pieces are moved one step first while animating, then drawn at their current
        // y: frame 0 is the upper piece, frame 1 the lower. The border follows: part 0 at the top,
        // part 1 against the bottom edge, and part 2 on the left and right below part 0.
        int x = centerX(this.cadranMetal.getFrameWidth());
        if (this.curtainAnimating) {
            this.updateCurtain(g);
            this.cadranMetal.drawFrame(g, x, this.curtainY, 0);
            this.cadranMetal.drawFrame(g, x, this.curtainBottom, 1);
        } else {
            this.cadranMetal.drawFrame(g, x, this.curtainY, 0);
            this.cadranMetal.drawFrame(g, x, this.curtainBottom, 1);
        }

        this.cadran.drawFrame(g, 0, 0, 0);
        this.cadran.drawFrame(g, 0, 416 - this.cadran.getPartHeight(1), 1);
        this.cadran.drawFrame(g, 0, this.cadran.getPartHeight(0), 2);
        this.cadran.drawFrame(g, 352 - this.cadran.getPartWidth(2), this.cadran.getPartHeight(0), 2);
    }

    public static final int nextRandom(int bound) {
        // nextInt() % bound lies strictly between -bound and bound, so abs gives 0 to bound - 1.
        // For example, -17 % 3 is -2, which returns 2. A bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    public final void updateCurtain(Graphics g) {
        // Moves each piece 18 pixels per frame. Example with a 40-pixel metal frame: the targets
        // are 168 and 248, and it starts at 168/208. Opening goes 150/226, 132/244, 114/262 and
        // stops, since 262 ≥ 248. Closing then goes 132/244, 150/226, 168/208, where the clamp
        // ends it.
        if (this.curtainClosing) {
            this.curtainY += 18;
            this.curtainBottom -= 18;
            if (this.curtainY >= this.curtainTopY) {
                this.curtainAnimating = false;
                this.curtainClosing = false;
                this.curtainY = this.curtainTopY;
                // The lower piece is reset to 208, matching the start position set in showSplash.
                this.curtainBottom = 208;
            }

        } else {
            this.curtainY -= 18;
            this.curtainBottom += 18;
            // Opening ends only once both pieces pass their targets. Text screens leave the
            // curtain open and stop animating; every other screen turns straight back to closing.
            if (this.curtainY <= this.curtainTopY && this.curtainBottom >= this.curtainBottomY) {
                switch (this.state) {
                    case 10:
                    case 11:
                    case 12:
                    case 15:
                    case 16:
                        this.curtainAnimating = false;
                        return;
                }

                this.curtainClosing = true;
            }

        }
    }

    public final void setScore(int index, int value) {
        // index must be 0 to 4, or the array access throws.
        this.scores[index] = value;
    }

    private final void showSplash() {
        // Shows the splash for 1.5 s, then loads everything the menus need. Each drawLoadBar adds
        // 150 ms, so the loop alone, eleven calls from 5 to 55, adds about 1.65 s.
        Image splash = loadImage("splash");
        this.ga.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.flushGraphics();
        collectGarbage();
        sleep(1500L);
        this.loadLoadingImage();
        this.drawLoadBar(this.ga, 5);

        for (int percent = 5; percent < 60; percent += 5) {
            this.drawLoadBar(this.ga, percent);
        }

        // TextRenderer must be initialised before loadStrings, because wrapText measures word
        // widths with it.
        TextRenderer.init();
        this.drawLoadBar(this.ga, 65);
        this.loadStrings();
        this.drawLoadBar(this.ga, 80);
        this.loadGameImages();
        this.drawLoadBar(this.ga, 90);
        // The curtain starts with the upper piece at curtainTopY and the lower at 208. This
        // depends on loadGameImages having just set curtainTopY.
        this.curtainY = this.curtainTopY;
        this.curtainBottom = 208;
        Sound.play(0);
        this.drawLoadBar(this.ga, 100);
        // -1 makes the first main menu text line start centered.
        this.lastCursor = -1;
        this.state = 8;
    }

    public final void loadLoadingImage() {
        this.loadingImage = loadImage("loading");
    }

    public static final Image loadImage(String name) {
        // Example: "splash" becomes "/splash.png". On IOException the name and trace are printed
        // and null is returned.
        try {
            return Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
        } catch (IOException e) {
            System.out.println((new StringBuffer()).append("error: ").append(name).toString());
            e.printStackTrace();
            return null;
        }
    }

    public final void loadGameImages() {
        this.numeSelectie = loadImage("nume-selectie");
        Image arrowsImage = loadImage("nume-arrows");
        // Two frames stacked vertically: frame 0 is drawn above the selected name column, frame 1
        // below it.
        this.numeArrows = new SpriteLayer(arrowsImage, arrowsImage.getWidth(), arrowsImage.getHeight() / 2);
        Image cadranImage = loadImage("cadran");
        int[] zeros = new int[]{0, 0, 0};
        // Three parts cut from the cadran image. Part 0 is the top 81 rows across 352 pixels, part
        // 1 the rows below, and part 2 the strip right of x = 352, with a height of 416 minus the
        // image height.
        int[] partX = new int[]{0, 0, 352};
        int[] partY = new int[]{0, 81, 0};
        int[] partWidths = new int[]{352, 352, cadranImage.getWidth() - 352};
        int[] partHeights = new int[]{partY[1], cadranImage.getHeight() - partY[1], 416 - cadranImage.getHeight()};
        this.cadran = new SpriteLayer(cadranImage, zeros.length, zeros, zeros, partX, partY, partWidths, partHeights);
        Image metalImage = loadImage("cadran-metal");
        this.cadranMetal = new SpriteLayer(metalImage, metalImage.getWidth(), metalImage.getHeight() / 2);
        // Both targets depend on the metal frame height, so they are set here, before showSplash
        // uses curtainTopY.
        this.curtainBottomY = 208 + this.cadranMetal.getFrameHeight();
        this.curtainTopY = 208 - this.cadranMetal.getFrameHeight();
        Image lightningImage = loadImage("lightning");
        int[] lightningZeros = new int[]{0, 0, 0, 0, 0, 0};
        // Six frames cut from explicit rectangles, given as x, y, width and height arrays in
        // matching order.
        this.lightning = new SpriteLayer(lightningImage, lightningZeros.length, lightningZeros, lightningZeros, new int[]{0, 100, 0, 100, 186, 199}, new int[]{0, 0, 59, 74, 74, 0}, new int[]{100, 99, 100, 86, 104, 106}, new int[]{59, 74, 73, 62, 46, 74});
        this.lightning.setPosition(centerX(this.lightning.getFrameWidth()), centerY(this.lightning.getFrameHeight()));
        // These three loaders skip work when their field is already set.
        this.loadLogoMain();
        this.loadLogoChallenge();
        this.loadQuadImages();
    }

    public final void unloadGameImages() {
        // Releases the sprite sheets and drops every reference, so the collectGarbage at the end
        // of unloadMenuImages can reclaim them.
        this.cadran.release();
        this.numeSelectie = null;
        this.numeArrows.release();
        this.cadranMetal.release();
        this.cadranMetal = null;
        this.lightning.release();
        this.lightning = null;
        this.cadran = null;
        this.numeArrows = null;
        this.unloadMenuImages();
    }

    public static final void collectGarbage() {
        // Asks the runtime for a collection twice and yields; the platform decides whether memory
        // is actually freed.
        runtime.gc();
        System.gc();
        Thread.yield();
    }

    private final void unloadMenuImages() {
        // Each piece is checked for null, so calling this when the menu images are already gone
        // does nothing but collect.
        if (this.logoMain != null) {
            this.logoMain.release();
            this.logoMain = null;
        }

        int i;
        if (this.quadImages != null) {
            for (i = 0; i < this.quadImages.length; ++i) {
                this.quadImages[i] = null;
            }

            this.quadImages = null;
        }

        if (this.logoChallenge != null) {
            this.logoChallenge.release();
            this.logoChallenge = null;
        }

        collectGarbage();
    }

    private final void loadLogoChallenge() {
        if (this.logoChallenge == null) {
            Image image = loadImage("logo_challenge_0");
            // The sheet holds 5 columns by 2 rows, giving 10 frames. drawLevelSelect shows frame =
            // cursor.
            this.logoChallenge = new SpriteLayer(image, image.getWidth() / 5, image.getHeight() / 2);
            this.logoChallenge.setPosition(centerX(this.logoChallenge.getFrameWidth()), centerY(this.logoChallenge.getFrameHeight()));
        }
    }

    private final void loadLogoMain() {
        if (this.logoMain == null) {
            Image image = loadImage("logo_main_0");
            // Seven frames in one row; drawMainLogo shows frame = menu cursor.
            this.logoMain = new SpriteLayer(image, image.getWidth() / 7, image.getHeight());
        }
    }

    private final void loadQuadImages() {
        if (this.quadImages == null) {
            int count = carColors.length;
            this.quadImages = new Image[count];

            for (int i = 0; i < count; ++i) {
                this.quadImages[i] = loadSplitImage("quad", carColors[i]);
            }

        }
    }

    // Builds a PNG from a shared data block with a per-variant header
    public static final Image loadSplitImage(String prefix, String variant) {
        // Example: prefix "quad" with variant "red" concatenates quad_red_header.bin,
        // quad_data.bin and quad_end.bin, and decodes the result as one image with createImage.
        byte[] header = readResourceBytes((new StringBuffer()).append(prefix).append("_").append(variant).append("_header.bin").toString());
        byte[] data = readResourceBytes((new StringBuffer()).append(prefix).append("_data.bin").toString());
        byte[] end = readResourceBytes((new StringBuffer()).append(prefix).append("_end.bin").toString());
        byte[] bytes = new byte[header.length + data.length + end.length];
        System.arraycopy(header, 0, bytes, 0, header.length);
        System.arraycopy(data, 0, bytes, header.length, data.length);
        System.arraycopy(end, 0, bytes, header.length + data.length, end.length);
        return Image.createImage(bytes, 0, bytes.length);
    }

    static final byte[] readResourceBytes(String name) {
        // Reads through a 10000-byte buffer until the stream ends, so a resource of any size, or
        // one the stream returns in several chunks, is kept whole. On IOException the result
        // stays null.
        byte[] result = null;

        try {
            InputStream stream = "".getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).toString());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }

            result = bytes.toByteArray();
            stream.close();
        } catch (IOException e) {
        }

        return result;
    }

    public final void loadStrings() {
        // Every text is wrapped to 246 pixels in font 1. Only the wrapped arrays are kept.
        this.readTexts("/lng.en");
        this.tutorialTexts = this.wrapText(246, this.tutorialText, 1);
        this.helpTexts = this.wrapText(246, this.helpText, 1);
        this.levelWrapped = new String[this.levelDescriptions.length][];

        for (int i = 0; i < this.levelDescriptions.length; ++i) {
            this.levelWrapped[i] = this.wrapText(246, this.levelDescriptions[i], 1);
        }

        this.endWrapped = new String[this.endMessages.length][];

        for (int i = 0; i < this.endMessages.length; ++i) {
            this.endWrapped[i] = this.wrapText(246, this.endMessages[i], 1);
        }

        // The raw strings are released now that their wrapped forms exist.
        this.tutorialText = null;
        this.helpText = null;
        this.levelDescriptions = null;
        this.endMessages = null;
    }

    // Splits text into lines no wider than maxWidth; a "|" word forces a new line
    private final String[] wrapText(int maxWidth, String text, int font) {
        Vector lines = new Vector();
        // The appended space ensures every word, including the last, is followed by a space, so
        // indexOf never returns -1 inside the loop.
        text = (new StringBuffer()).append(text).append(" ").toString();
        int spaceIndex = text.indexOf(" ");
        lines.addElement(text.substring(0, spaceIndex));
        String rest;
        String word;
        for (rest = text.substring(spaceIndex + 1, text.length()); rest.length() > 0; rest = rest.substring(spaceIndex + 1, rest.length())) {
            spaceIndex = rest.indexOf(" ");
            word = rest.substring(0, spaceIndex);
            String lastLine = lines.lastElement().toString();
            if (word.equals("|")) {
                lines.addElement("");
            } else if (TextRenderer.stringWidth((new StringBuffer()).append(lastLine).append(word).toString().toCharArray(), font) > maxWidth) {
                lines.addElement(word);
            } else {
                int lastIndex = lines.size() - 1;
                lines.setElementAt((new StringBuffer()).append(lastLine).append(" ").append(word).toString(), lastIndex);
            }
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < lines.size(); ++i) {
            result[i] = lines.elementAt(i).toString();
        }

        return result;
    }

    public final void readTexts(String path) {
        // The read order must match the layout of lng.en exactly. It holds six string arrays, a
        // block of at least six headers and one of at least ten level texts, eight single strings
        // (the second read and discarded), and two long texts. Any exception is printed, and
        // fields not yet reached keep their earlier values.
        try {
            InputStream resource = "".getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resource);
            this.menuTexts = this.readCharArrayArray(stream);
            this.onOffTexts = this.readCharArrayArray(stream);
            this.levelTitles = this.readCharArrayArray(stream);
            this.quadDescriptions = this.readCharArrayArray(stream);
            this.pauseLabels = this.readCharArrayArray(stream);
            this.scoreLabels = this.readCharArrayArray(stream);
            char[][] block = this.readCharArrayArray(stream);
            // Only the first six entries are used; a shorter block throws, and the catch below
            // handles it.
            this.endMessages = new String[]{new String(block[0]), new String(block[1]), new String(block[2]), new String(block[3]), new String(block[4]), new String(block[5])};
            block = this.readCharArrayArray(stream);
            this.levelDescriptions = new String[10];

            for (int i = 0; i < 10; ++i) {
                this.levelDescriptions[i] = new String(block[i]);
            }

            this.lockedText = this.readCharArray(stream);
            this.readCharArray(stream);
            this.titleData = this.readCharArray(stream);
            this.subtitleData = this.readCharArray(stream);
            this.scoreFooter = this.readCharArray(stream);
            this.nameEntryFooter = this.readCharArray(stream);
            this.sectionText = this.readCharArray(stream);
            this.lastSectionText = this.readCharArray(stream);
            this.tutorialText = new String(this.readCharArray(stream));
            this.helpText = new String(this.readCharArray(stream));
            stream.close();
            collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads a length-prefixed string of single-byte characters
    public final char[] readCharArray(DataInputStream stream) {
        char[] result = null;

        try {
            short length = stream.readShort();
            char[] chars = new char[length];

            for (int i = 0; i < length; ++i) {
                chars[i] = (char) stream.readUnsignedByte();
            }

            result = chars;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final char[][] readCharArrayArray(DataInputStream stream) {
        // Format: a short count, then that many length-prefixed strings. An IOException part way
        // through returns the array with the unread slots still null.
        char[][] result = null;

        try {
            short count = stream.readShort();
            result = new char[count][];

            for (int i = 0; i < result.length; ++i) {
                short length = stream.readShort();
                char[] chars = new char[length];

                for (int j = 0; j < length; ++j) {
                    chars[j] = (char) stream.readUnsignedByte();
                }

                result[i] = chars;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final void drawLoadBar(Graphics g, int percent) {
        // Only the first call after loadLoadingImage draws the image and computes the bar. Example
        // with a 220-pixel-wide image: 220 / 11 = 20, width 220 - 40 = 180, x = (352 - 220) / 2 +
        // 20 = 86, y = 208. At 25 percent the fill is 180 × 25 / 100 = 45 pixels.
        if (this.loadingImage != null) {
            this.loadBarWidth = this.loadingImage.getWidth() - this.loadingImage.getWidth() / 11 * 2;
            this.loadBarX = (352 - this.loadingImage.getWidth()) / 2 + this.loadingImage.getWidth() / 11;
            this.loadBarY = centerY(0);
            g.drawImage(this.loadingImage, centerX(this.loadingImage.getWidth()), centerY(this.loadingImage.getHeight()), 0);
            this.unloadLoadingImage();
        }

        g.setColor(16777215);
        // The full-width track is drawn, then the fill over it, both 4 pixels high ending at the
        // vertical center. Each call also flushes, collects and sleeps 150 ms.
        g.fillRect(this.loadBarX, this.loadBarY - 3, this.loadBarWidth, 4);
        g.setColor(65280);
        g.fillRect(this.loadBarX, this.loadBarY - 3, this.loadBarWidth * percent / 100, 4);
        this.loadPercent = percent;
        this.flushGraphics();
        collectGarbage();
        sleep(150L);
    }

    /**
     * Called five times while RaceTrack loads, between the 75 and 95 percent bars drawn around its
     * constructor: each call moves the bar on 4 percent.
     */
    public static final void tickLoading() {
        instance.drawLoadBar(instance.ga, instance.loadPercent + 4);
    }

    public final void unloadLoadingImage() {
        this.loadingImage = null;
    }

    public static final int centerX(int width) {
        // Integer halving: a width of 100 gives (352 - 100) / 2 = 126; odd remainders round toward
        // zero.
        return (352 - width) / 2;
    }

    public static final int centerY(int height) {
        return (416 - height) / 2;
    }

    public static final void sleep(long millis) {
        // Non-positive durations return at once, and an interrupt just ends the sleep early.
        if (millis > 0L) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }

        }
    }

    public final void drawLevelIntro(Graphics g) {
        // Text appears only once the curtain has stopped. The title is centered at y 98, and the
        // two record fields sit side by side 4 pixels apart on the next font 1 row. The subtitle
        // follows one font 0 row lower, and below it the level description list runs down to y
        // 332, scrolled by cursor.
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            TextRenderer.drawString(g, this.titleData, centerX(TextRenderer.stringWidth(this.titleData, 1)), 98, 1);
            int firstWidth = TextRenderer.stringWidth(this.recordName, 1);
            int x = centerX(firstWidth + TextRenderer.stringWidth(this.recordScore, 1));
            int y = 98 + TextRenderer.getFontHeight(1);
            TextRenderer.drawString(g, this.recordName, x, y, 1);
            TextRenderer.drawString(g, this.recordScore, x + firstWidth + 4, y, 1);
            y += TextRenderer.getFontHeight(0);
            TextRenderer.drawString(g, this.subtitleData, centerX(TextRenderer.stringWidth(this.subtitleData, 1)), y, 1);
            this.drawTextList(g, y + TextRenderer.getFontHeight(1), 332, 1, this.levelWrapped[this.levelIndex]);
        }

        this.drawCurtainFrame(g);
    }

    private final void drawTextList(Graphics g, int y, int maxHeight, int font, String[] lines) {
        // cursor is the first visible row. Example: y 187, maxHeight 374 and a 20-pixel line give
        // 187 / 20 = 9 rows. With 10 lines and cursor 3, end is clamped from 12 to 10, so rows 3
        // to 9 show. Each row is centered on its own width.
        g.setClip(0, 0, 352, 416);
        int totalLines = lines.length;
        int lineHeight = TextRenderer.getFontHeight(font);
        int visibleLines = (maxHeight - y) / lineHeight;
        int top = y;
        int startIndex = this.cursor;
        int endIndex;
        if ((endIndex = this.cursor + visibleLines) > totalLines) {
            endIndex = totalLines;
        }

        g.setClip(0, 0, 352, 416);

        for (int i = startIndex; i < endIndex; ++i) {
            int x = (352 - TextRenderer.stringWidth(lines[i].toCharArray(), font)) / 2;
            TextRenderer.drawString(g, lines[i].toCharArray(), x, top + (i - startIndex) * lineHeight, font);
        }

    }

    public final void handleLevelIntro() {
        // Up and down scroll the description, stopping at its last line. SOFT1 goes back to level
        // select, while FIRE (16) or bit 128 goes on to the quad choice. The later check wins if
        // both are set.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 4) != 0 && this.cursor > 0) {
                --this.cursor;
            }

            if ((pressedKeys & 8) != 0 && this.cursor < this.levelWrapped[this.levelIndex].length - 1) {
                ++this.cursor;
            }

            if ((pressedKeys & 8192) != 0) {
                pressedKeys &= ~8192;
                this.curtainAnimating = true;
                this.curtainClosing = true;
                this.previousState = this.state;
                this.nextState = this.state;
                this.state = 9;
                this.cursor = 0;
            }

            if ((pressedKeys & 16) != 0 || (pressedKeys & 128) != 0) {
                this.curtainAnimating = true;
                this.curtainClosing = true;
                this.previousState = this.state;
                this.nextState = this.state;
                this.state = 13;
                this.cursor = 0;
            }

            this.keyDirty = false;
        }

    }

    public final void drawLevelSelect(Graphics g) {
        // Levels at or above unlockedLevels can be browsed but show lockedText instead of their own
        // text.
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            this.logoChallenge.setFrame(this.cursor);
            this.logoChallenge.draw(g);
            this.drawCurtainFrame(g);
            char[] text = this.cursor < this.unlockedLevels ? this.levelTitles[this.cursor] : this.lockedText;
            this.drawTextLine(g, text, 0);
        } else {
            this.drawCurtainFrame(g);
        }

    }

    // Draws a line at the bottom of the frame, scrolling it back and forth when too wide
    public final void drawTextLine(Graphics g, char[] text, int font) {
        int textWidth;
        int textY;
        int suffixWidth;
        g.setClip(0, 0, 352, 416);
        // Baseline area sits a third of the bottom border part's height up from the bottom of the
        // canvas.
        textY = 416 - this.cadran.getPartHeight(1) / 3;
        textWidth = TextRenderer.stringWidth(text, font);
        suffixWidth = 0;
        // On the main menu, entries 1 to 3 get the current on/off label appended, and its width
        // counts toward scrolling.
        if (this.state == 8 && this.cursor > 0 && this.cursor < 4) {
            suffixWidth = TextRenderer.stringWidth(this.onOffTexts[toggleStates[this.cursor - 1]], font);
            textWidth += suffixWidth;
        }

        // A new cursor recenters the text; otherwise it bounces. Example: 300 pixels wide starts
        // at x 26, moves left until 26 - 41 = -15 puts its right end at 285, then moves right
        // until its left end reaches 66. Text 100 pixels wide stays centered at 126, since neither
        // limit is crossed.
        if (this.lastCursor != this.cursor) {
            this.lastCursor = this.cursor;
            this.textScrollX = centerX(textWidth);
        } else {
            if (this.textScrollDir && this.textScrollX + textWidth > 285) {
                --this.textScrollX;
            } else {
                this.textScrollDir = false;
            }

            if (!this.textScrollDir && this.textScrollX < 66) {
                ++this.textScrollX;
            } else {
                this.textScrollDir = true;
            }
        }

        // The clip window spans x 66 to 285 (219 pixels), and text outside it is hidden.
        g.clipRect(66, textY - 2, 219, TextRenderer.getFontHeight(0));
        TextRenderer.drawString(g, text, this.textScrollX, textY + 5, font);
        if (this.state == 8 && this.cursor > 0 && this.cursor < 4) {
            TextRenderer.drawString(g, this.onOffTexts[toggleStates[this.cursor - 1]], this.textScrollX + textWidth - suffixWidth + 5, textY + 5, font);
        }

        g.setClip(0, 0, 352, 416);
    }

    public final void handleLevelSelect() {
        // Left and right browse every level, but FIRE or bit 128 is accepted only below
        // unlockedLevels. SOFT1 returns to the main menu with the curtain opening.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 1) != 0 && this.cursor > 0) {
                --this.cursor;
            }

            if ((pressedKeys & 2) != 0 && this.cursor < this.levelTitles.length - 1) {
                ++this.cursor;
            }

            if (((pressedKeys & 16) != 0 || (pressedKeys & 128) != 0) && this.cursor < this.unlockedLevels) {
                this.curtainAnimating = true;
                this.previousState = this.state;
                this.nextState = this.state;
                this.levelIndex = this.cursor;
                // The record is fetched now, so the intro can show its two fields for the chosen
                // level.
                char[][] record = LevelStore.getRecord(this.cursor);
                this.recordName = record[0];
                this.recordScore = record[1];
                this.state = 12;
                this.cursor = 0;
            }

            if ((pressedKeys & 8192) != 0) {
                pressedKeys &= ~8192;
                this.curtainAnimating = true;
                this.curtainClosing = false;
                this.previousState = this.state;
                this.nextState = this.state;
                this.state = 8;
                this.cursor = 0;
            }

            this.keyDirty = false;
        }
    }

    public final void drawScoreScreen(Graphics g) {
        // The title is centered at y 104, and rows step half a font 1 height plus 5. Example with
        // a 20-pixel font: step 15, so row 1 sits at 122 and row 2 at 137. Row 1 shows a mark for
        // scores[0]; the other rows print scores[i - 1] at x 312.
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            int titleX = centerX(TextRenderer.stringWidth(this.scoreLabels[0], 1));
            int lineHeight = TextRenderer.getFontHeight(1) / 2 + 5;
            TextRenderer.drawString(g, this.scoreLabels[0], titleX, 104, 1);

            for (int i = 1; i < this.scoreLabels.length; ++i) {
                TextRenderer.drawString(g, this.scoreLabels[i], 35, 107 + i * lineHeight, 1);
                if (i == 1) {
                    this.drawMark(g, this.scores[i - 1], 316, 107 + i * lineHeight);
                } else {
                    TextRenderer.drawString(g, String.valueOf(this.scores[i - 1]).toCharArray(), 312, 107 + i * lineHeight, 1);
                }
            }

            this.drawCurtainFrame(g);
            this.drawTextLine(g, this.scoreFooter, 0);
        } else {
            this.drawCurtainFrame(g);
        }

    }

    // Draws a green check mark (type 0) or a red cross (type 1)
    public final void drawMark(Graphics g, int type, int x, int y) {
        // Each stroke is drawn twice, one pixel apart, for thickness. Any type other than 0 or 1
        // draws nothing.
        switch (type) {
            case 0:
                g.setColor(65280);
                g.drawLine(x - 4, y - 4, x - 2, y + 4);
                g.drawLine(x - 5, y - 4, x - 3, y + 4);
                g.drawLine(x - 2, y + 4, x + 6, y - 6);
                g.drawLine(x - 3, y + 4, x + 5, y - 6);
                return;
            case 1:
                g.setColor(16711680);
                g.drawLine(x - 4, y - 4, x + 4, y + 4);
                g.drawLine(x - 5, y - 4, x + 3, y + 4);
                g.drawLine(x + 4, y - 4, x - 4, y + 4);
                g.drawLine(x + 3, y - 4, x - 5, y + 4);
                return;
            default:
        }
    }

    public final void handleScoreScreen() {
        // FIRE or SOFT2 leaves the score screen. Example: a stored record of "120" with scores[4]
        // 150 and scores[0] 0 goes to name entry. With scores[0] 1 it goes straight to end screen
        // 16, at endMessageIndex 1, 3 or 5.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 16) != 0 || (pressedKeys & 16384) != 0) {
                if (this.scores[4] > Integer.parseInt(String.valueOf(LevelStore.getRecord(this.levelIndex)[1])) && this.scores[0] == 0) {
                    this.state = 14;
                    this.curtainClosing = false;
                    this.curtainAnimating = true;
                } else {
                    this.state = 16;
                    this.endMessageIndex = this.scores[0] == 0 ? 0 : 1;
                    this.endMessageIndex += 2 * nextRandom(3);
                }

                this.previousState = 15;
            }

            this.keyDirty = false;
        }

    }

    public final void drawHelp(Graphics g) {
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            this.drawTextList(g, 187, 374, 1, this.helpTexts);
            this.drawCurtainFrame(g);
            this.drawTextLine(g, this.menuTexts[5], 0);
        } else {
            this.drawCurtainFrame(g);
        }

    }

    public final void handleHelp() {
        // Help text scrolls over helpTexts, whose length bounds the cursor.
        this.handleListInput(this.helpTexts);
    }

    private final void handleListInput(String[] list) {
        // Up and down scroll while keeping at least the last line reachable. FIRE returns to the
        // main menu; this screen has no other exit.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 4) != 0 && this.cursor > 0) {
                --this.cursor;
            }

            if ((pressedKeys & 8) != 0 && this.cursor < list.length - 1) {
                ++this.cursor;
            }

            if ((pressedKeys & 16) != 0) {
                this.previousState = 8;
                this.nextState = 8;
                this.state = 8;
                this.cursor = 0;
                this.curtainAnimating = true;
                this.curtainClosing = false;
            }

            this.keyDirty = false;
        }

    }

    public final void drawRaceResult(Graphics g) {
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            // The message chosen in handleScoreScreen or handleNameEntry, shown once the curtain
            // has settled.
            this.drawTextList(g, 187, 374, 1, this.endWrapped[this.endMessageIndex]);
        }

        this.drawCurtainFrame(g);
    }

    public final void handleEndScreen() {
        if (this.keyDirty) {
            this.lastCursor = -1;
            // FIRE or SOFT2 returns to level select with the curtain opening.
            if ((pressedKeys & 16) != 0 || (pressedKeys & 16384) != 0) {
                this.curtainAnimating = true;
                this.curtainClosing = false;
                this.state = 9;
                this.previousState = 16;
                // Clearing the newest unlocked level without failure unlocks the next one
                if (this.scores[0] == 0 && this.levelIndex == unlockedLevels - 1) {
                    // Example: with unlockedLevels at 3, a clean run on level index 2 raises it to
                    // 4 and stores the new count through slot 10 with an empty name.
                    LevelStore.saveRecord(10, "".toCharArray(), ++unlockedLevels);
                }
            }

            this.keyDirty = false;
        }

    }

    public final void drawTutorial(Graphics g) {
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            this.drawTextList(g, 124, 374, 1, this.tutorialTexts);
            this.drawCurtainFrame(g);
            this.drawTextLine(g, this.menuTexts[4], 0);
        } else {
            this.drawCurtainFrame(g);
        }
    }

    public final void handleTutorial() {
        this.handleListInput(this.tutorialTexts);
    }

    public final void drawNameEntry(Graphics g) {
        this.drawBackground(this.ga);
        this.drawCurtainFrame(g);
        if (!curtainAnimating) {
            // The name image is split into five columns centered at odd tenths of its width. For a
            // 200-pixel image those are 20, 60, 100, 140 and 180 from its left edge. The arrows
            // sit above and below the cursor column, each a tenth of the height from the middle.
            int left = centerX(this.numeSelectie.getWidth());
            int top = centerY(this.numeSelectie.getHeight());
            int middle = top + this.numeSelectie.getHeight() / 2;
            g.drawImage(this.numeSelectie, left, top, 0);
            this.numeArrows.drawFrame(g, left + this.numeSelectie.getWidth() / 10 * (this.cursor * 2 + 1) - this.numeArrows.getFrameWidth() / 2, middle - this.numeSelectie.getHeight() / 10 - this.numeArrows.getFrameHeight(), 0);
            this.numeArrows.drawFrame(g, left + this.numeSelectie.getWidth() / 10 * (this.cursor * 2 + 1) - this.numeArrows.getFrameWidth() / 2, middle + this.numeSelectie.getHeight() / 10, 1);

            for (int i = 0; i < this.inputName.length; ++i) {
                try {
                    // An exception drawing one character is printed, and the remaining characters
                    // are still drawn.
                    TextRenderer.drawChar(g, this.inputName[i], left + this.numeSelectie.getWidth() / 10 * (i * 2 + 1) - TextRenderer.charWidth(this.inputName[i], 0) / 2, middle, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.drawTextLine(g, this.nameEntryFooter, 0);
        }

    }

    public final void handleNameEntry() {
        // Left and right move between the five columns 0 to 4. Up and down step the letter with
        // wrap-around. FIRE or bit 128 saves the name with scores[4] into the level's record slot
        // and moves to end screen 16.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 1) != 0 && this.cursor > 0) {
                --this.cursor;
            }

            if ((pressedKeys & 2) != 0 && this.cursor < 4) {
                ++this.cursor;
            }

            // Letters cycle through A..Z and a blank; '[' stands in for the blank while stepping
            if ((pressedKeys & 4) != 0) {
                // Up trace: blank becomes '[', then '\\', which is past '[', so A. Z becomes '[',
                // which turns back into blank.
                if (this.inputName[this.cursor] == ' ') {
                    this.inputName[this.cursor] = '[';
                }

                ++this.inputName[this.cursor];
                if (this.inputName[this.cursor] > '[') {
                    this.inputName[this.cursor] = 'A';
                }

                if (this.inputName[this.cursor] == '[') {
                    this.inputName[this.cursor] = ' ';
                }
            }

            if ((pressedKeys & 8) != 0) {
                // Down trace: blank becomes '[', then Z. A becomes '@', below A, so '[', which
                // turns back into blank.
                if (this.inputName[this.cursor] == ' ') {
                    this.inputName[this.cursor] = '[';
                }

                --this.inputName[this.cursor];
                if (this.inputName[this.cursor] < 'A') {
                    this.inputName[this.cursor] = '[';
                }

                if (this.inputName[this.cursor] == '[') {
                    this.inputName[this.cursor] = ' ';
                }
            }

            if ((pressedKeys & 16) != 0 || (pressedKeys & 128) != 0) {
                LevelStore.saveRecord(this.levelIndex, this.inputName, this.scores[4]);

                // Blanks the buffer so the next name entry starts empty.
                for (int i = 0; i < this.inputName.length; this.inputName[i++] = ' ') {
                }

                this.curtainAnimating = true;
                this.curtainClosing = false;
                this.state = 16;
                this.endMessageIndex = this.scores[0] == 0 ? 0 : 1;
                this.endMessageIndex += 2 * nextRandom(3);
                this.previousState = 14;
                this.cursor = 0;
            }

            this.keyDirty = false;
        }

    }

    public final void drawMainMenu(Graphics g) {
        // The logo, border and bottom line appear only once the curtain has stopped.
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            this.drawMainLogo(g);
            this.drawCurtainFrame(g);
            this.drawTextLine(g, this.menuTexts[this.cursor], 0);
        } else {
            this.drawCurtainFrame(g);
        }
    }

    public final void drawMainLogo(Graphics g) {
        g.setClip(0, 0, 352, 416);
        // Logo frame follows the menu cursor, centered on the canvas each call.
        this.logoMain.setFrame(this.cursor);
        this.logoMain.setPosition(centerX(this.logoMain.getFrameWidth()), centerY(this.logoMain.getFrameHeight()));
        this.logoMain.draw(g);
    }

    public final void handleMenuNavigation() {
        // The cursor bound comes from menuTexts, so logoMain must have a frame for each entry.
        // FIRE or bit 128 acts on the current entry.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 1) != 0 && this.cursor > 0) {
                --this.cursor;
            }

            if ((pressedKeys & 2) != 0 && this.cursor < this.menuTexts.length - 1) {
                ++this.cursor;
            }

            if ((pressedKeys & 16) != 0 || (pressedKeys & 128) != 0) {
                this.previousState = this.state;
                this.nextState = this.previousState;
                switch (this.cursor) {
                    case 0:
                        this.curtainAnimating = true;
                        this.curtainClosing = false;
                        this.state = 9;
                        this.cursor = 0;
                        break;
                    case 1:
                        // Setting entries flip a toggleStates value and replay the curtain, while
                        // the cursor stays on the entry so the new label shows. Entry 1 also
                        // restarts Sound track 0.
                        toggleStates[0] = 1 - toggleStates[0];
                        Sound.play(0);
                        this.curtainAnimating = true;
                        break;
                    case 2:
                        toggleStates[1] = 1 - toggleStates[1];
                        this.curtainAnimating = true;
                        break;
                    case 3:
                        toggleStates[2] = 1 - toggleStates[2];
                        this.curtainAnimating = true;
                        break;
                    case 4:
                        this.curtainAnimating = true;
                        this.curtainClosing = false;
                        this.state = 10;
                        this.cursor = 0;
                        break;
                    case 5:
                        this.curtainAnimating = true;
                        this.curtainClosing = false;
                        this.state = 11;
                        this.cursor = 0;
                        break;
                    case 6:
                        // Exit happens on the next update, in state 2.
                        this.state = 2;
                        this.cursor = 0;
                }
            }

            this.keyDirty = false;
        }

    }

    // In-game pause menu; the selected entry jitters horizontally
    private final void drawOptionsMenu(Graphics g) {
        // Rows start at y 124, one font 1 height apart, each centered on its own width. Rows 2 to
        // 4 append the label for toggleStates[i - 2].
        int lineHeight = TextRenderer.getFontHeight(1);
        for (int i = 0; i < this.pauseLabels.length; ++i) {
            int width;
            int x = centerX(width = TextRenderer.stringWidth(this.pauseLabels[i], 1));
            if (this.cursor == i) {
                // blink flips once per draw, on the highlighted row only, so that row alternates
                // between x and x - 4 on successive frames.
                this.blink = 1 - this.blink;
                if (this.blink == 0) {
                    x += this.scrollOffset;
                }
            }

            TextRenderer.drawString(g, this.pauseLabels[i], x, 124 + i * lineHeight, 1);
            if (i > 1 && i < 5) {
                TextRenderer.drawString(g, this.onOffTexts[toggleStates[i - 2]], x + width + 5, 124 + lineHeight * i, 1);
            }
        }
    }

    private final void handleOptionsInput() {
        // Up and down move through the pause entries. FIRE or bit 128 runs one: 0 resumes, 1
        // restarts and resumes, 2 to 4 flip the toggleStates values 0 to 2, and 5 quits to menus.
        if (this.keyDirty) {
            if ((pressedKeys & 4) != 0 && this.cursor > 0) {
                --this.cursor;
            }

            if ((pressedKeys & 8) != 0 && this.cursor < this.pauseLabels.length - 1) {
                ++this.cursor;
            }

            if ((pressedKeys & 16) != 0 || (pressedKeys & 128) != 0) {
                this.previousState = this.state;
                this.nextState = this.previousState;
                switch (this.cursor) {
                    case 0:
                        this.state = 80;
                        this.cursor = 0;
                        break;
                    case 1:
                        this.gameScene.resetRace();
                        this.state = 80;
                        this.cursor = 0;
                        break;
                    case 2:
                        toggleStates[0] = 1 - toggleStates[0];
                        break;
                    case 3:
                        toggleStates[1] = 1 - toggleStates[1];
                        // Sound restarts on track 1 after setting 1 changes.
                        Sound.stop();
                        Sound.play(1);
                        break;
                    case 4:
                        toggleStates[2] = 1 - toggleStates[2];
                        break;
                    case 5:
                        // Quitting with previousState 3 and nextState 8 makes updateTransition
                        // release the race and reload menu images, ending on the main menu.
                        this.curtainAnimating = true;
                        this.curtainClosing = false;
                        this.previousState = this.state;
                        this.state = 7;
                        this.nextState = 8;
                        this.cursor = 0;
                }
            }

            this.keyDirty = false;
        }

    }

    public final void drawQuadChoice(Graphics g) {
        // cursor indexes both quadImages and quadDescriptions, so quadDescriptions may hold no
        // more entries than carColors.
        this.drawBackground(this.ga);
        if (!curtainAnimating) {
            g.drawImage(this.quadImages[this.cursor], centerX(this.quadImages[this.cursor].getWidth()), (416 - this.quadImages[this.cursor].getHeight()) / 2, 0);
            this.drawCurtainFrame(g);
            this.drawTextLine(g, this.quadDescriptions[this.cursor], 0);
        } else {
            this.drawCurtainFrame(g);
        }

    }

    public final void handleQuadChoice() {
        // Left and right change the quad and replay the curtain; left replays it even at the first
        // entry. FIRE or bit 128 starts the race build; SOFT1 returns to the main menu.
        if (this.keyDirty) {
            this.lastCursor = -1;
            if ((pressedKeys & 1) != 0) {
                if (this.cursor > 0) {
                    --this.cursor;
                }

                this.curtainAnimating = true;
            }

            if ((pressedKeys & 2) != 0 && this.cursor < this.quadDescriptions.length - 1) {
                ++this.cursor;
                this.curtainAnimating = true;
            }

            if ((pressedKeys & 16) != 0 || (pressedKeys & 128) != 0) {
                this.curtainAnimating = true;
                this.previousState = this.state;
                this.nextState = 80;
                // The choice is stored before the transition, because updateTransition case 13
                // reads selectedQuad when constructing RaceTrack.
                selectedQuad = this.cursor;
                this.state = 7;
                this.cursor = 0;
            }

            if ((pressedKeys & 8192) != 0) {
                pressedKeys &= ~8192;
                this.curtainAnimating = true;
                this.previousState = this.state;
                this.nextState = this.state;
                this.state = 8;
                this.cursor = 0;
            }

            this.keyDirty = false;
        }

    }

    public static final void vibrate(int duration) {
        // Runs only after the constructor has set display, and only while setting 2 is 0.
        if (display != null && toggleStates[2] == 0) {
            display.vibrate(duration);
        }

    }
}
