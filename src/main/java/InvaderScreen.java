/*
 * Runs every screen of a fixed-shooter arcade game on a MIDP canvas: the title, the attract and
 * demo loop, the insert-coin page, the options, menu, confirm and help pages, and the playfield
 * itself. All state is static, so init() must run after the constructor and after the MainCanvas
 * globals it copies, because it sizes the character grid, invader grid, shields and cannon from
 * the screen size and loads images and the stored high score. paint() dispatches on `screen`, and
 * each screen draws a little more on each call, with flags such as screenDirty, textReset and
 * optionsDirty asking for a fresh start. During play gameFrame, run twice per drawGame call,
 * advances the shot, the bombs, one invader, the cannon and the saucer, while shields and ground
 * are kept as bit arrays that blast masks carve away.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Space Invaders screens and gameplay: title, attract, insert coin, options, menu, help and the game itself.
public final class InvaderScreen {
    /**
     * Set by the constructor; init reports loading progress through it and helpKey asks it to
     * reopen the help menu.
     */
    private static MainCanvas gameMain;
    private static KeyInput keyInput;
    private static Vibration vibrate;
    private static Strings stringTable;
    /**
     * Time stamped by resetSoftKeys; drawSoftKeys measures its 2.5 s hold and the slide that
     * follows from this moment.
     */
    private static long softKeyStartTime;
    /**
     * 1 once the labels are on screen, so drawSoftKeyLabels paints them only once per reset;
     * drawSoftKeys clears it on each slide step so they are repainted lower.
     */
    public static byte softKeyDrawn;
    /**
     * 0 asks drawSoftKeyLabels to measure the label widths again; it caches them by setting this
     * to 1.
     */
    public static byte softKeyMeasured;
    private static int leftLabelWidth;
    private static int rightLabelWidth;
    /**
     * Width shared by both soft key boxes: the wider of the two label widths, so the boxes match.
     */
    private static int softKeyBoxWidth;
    private static SoundPlayer soundPlayer;
    /**
     * Handle returned by soundPlayer.load and passed to play; only valid after setupSound has
     * loaded a track.
     */
    public static int musicId;
    private static CanvasUtil gfxUtil;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 40;
    /**
     * Wave number of the current game, -1 for the demo; waves after the first start lower by one
     * drop step per wave, up to four steps.
     */
    private static int levelCount;
    /**
     * Left edge of the 20-column text grid, centered: with 176 px width and 7 px cells it is (176
     * - 140) / 2 = 18.
     */
    private static int originX;
    /**
     * Top edge of the 40-row text grid, centered the same way as originX.
     */
    private static int originY;
    /**
     * Width of one text cell, which is also the glyph advance of 5 px plus textScale.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int gridBaseX;
    /**
     * Band colors colorAt hands out, read from the last entry backwards, one entry per invader row
     * pitch starting just above gridTop.
     */
    private static final int[] rowColors = {16776960, 16776960, 16711935, 16711935, 65535, 65535, 65280, 65280, 16711935};
    /**
     * Starts at 11; init lowers it until the grid plus its marching room fits the screen width,
     * and every grid array is sized from it.
     */
    private static int columns = 11;
    /**
     * Only the shrink loop in init uses it; the invader arrays and loops always use 5 rows.
     */
    private static int rows = 5;
    /**
     * Vertical pixels between invader rows, so a row pitch is 8 + rowGap; init narrows it on short
     * screens.
     */
    private static int rowGap = 8;
    /**
     * Horizontal pixels between invader columns, so a column pitch is 14 + columnGap.
     */
    private static int columnGap = 2;
    /**
     * Extra pixels after each 5 px glyph: 1 up to 132 px width, 2 up to 176, 3 beyond.
     */
    public static int textScale = 3;
    /**
     * gameFrame calls since the last completed march pass; as each call moves one invader,
     * advanceGrid sees 1 here only when a single invader is left.
     */
    private static int framesSincePass;
    /**
     * 5x8 glyph strip: ASCII characters use frame code minus 32, characters from 128 up are looked
     * up in fontFrameMap.
     */
    private static Sprite fontSprite;
    private static Image fontImage;
    /**
     * Which line of the current text table is being typed; textPosIndex is twice this, pointing at
     * the line's column and row pair.
     */
    private static int textIndex;
    private static int textPosIndex;
    /**
     * Time after which the blinking text toggles again; displayStr sets it 100 ms ahead after each
     * toggle.
     */
    private static long blinkTime;
    /**
     * Toggled before use, so starting at 1 makes the first blink step the erase phase.
     */
    private static int blinkPhase = 1;
    /**
     * Number of blink toggles so far; at 30 the blinking text is finished, roughly three seconds.
     */
    private static int blinkCount = 0;
    private static int textX;
    private static int textY;
    /**
     * When 1, displayStr computes a new position and restarts typing; it drops to 0 so the blink
     * and type modes keep their place across calls, and callers set it back to 1 before a new
     * string.
     */
    public static byte textReset = 1;
    private static long typeTime;
    /**
     * Next character to type in mode 2 of displayStr.
     */
    private static int typeIndex;
    private static Image titleImage;
    private static Image logoImage;
    /**
     * Current screen: 1 title, 2 attract, 3 demo, 4 insert coin, then 5, 6 and 7 as the same three
     * with a walking invader; the screens run 1, 2, 3, 4, 5, 6, 7 and then back to 2.
     */
    public static int screen = 1;
    /**
     * 1 asks the current screen to start over with a full draw on its next call.
     */
    private static byte screenDirty;
    /**
     * Index of the next strip wipe clears, from 0 to 12.
     */
    private static int wipeColumn;
    /**
     * Forces paint to clear the screen and start from the title on its next call.
     */
    public static byte firstPaint = 1;
    /**
     * Which step of the scripted demo playDemo is on; setupWave(-1) restarts it at 0.
     */
    private static int demoStep = 0;
    /**
     * Entry 1 holds the high score and entry 3 the last game's score; entry 4 is the start prompt,
     * filled from the string table when the title is drawn.
     */
    public static final String[] titleTexts = {"HI-SCORE", "00000", "SCORE", "00000", ""};
    /**
     * Column and row pairs, one per title line; column -1 centers the text.
     */
    private static final int[] titlePositions = {3, 19, 13, 19, 6, 22, 13, 22, -1, 26};
    private static final int[] titleColors = {255, 16777215, 65535, 16777215, 65280};
    /**
     * displayStr modes per title line; only the prompt uses mode 1 and blinks.
     */
    private static final int[] titleModes = {0, 0, 0, 0, 1};
    /**
     * Column and row pairs for attractTexts, -1 columns centered.
     */
    private static final int[] attractPositions = {-1, 7, -1, 10, -1, 15, 7, 19, 7, 22, 7, 25, 7, 28};
    private static final int[] attractColors = {65280, 65280, 65535, 16711935, 16711935, 16776960, 16776960};
    /**
     * Mode 2 types a line one character per call, mode 0 shows it at once.
     */
    private static final int[] attractModes = {2, 2, 0, 2, 2, 2, 2};
    /**
     * Column and row pairs for the three invader icons and, last, the saucer in the score table.
     */
    private static final int[] tableIconPositions = {4, 28, 4, 25, 4, 22, 4, 19};
    private static String[] attractTexts = {"PLAY", "SPACE   INVADERS", "*SCORE ADVANCE TABLE*", "=? MISTERY", "=30 POINTS",
            "=20 POINTS", "=10 POINTS"};
    private static final int[] tableIconColors = {16776960, 16776960, 16711935, 16711935};
    /**
     * Frame sequence given to the invader sprite once the score table icons are drawn.
     */
    private static final int[] tableSequence = {4, 5};
    /**
     * Pixel x of the invader that walks across the attract screen, moving walkerStep pixels per
     * call.
     */
    private static int walkerX;
    private static int walkerStep;
    /**
     * Pixel x of the carried glyph, moving letterStep pixels per call alongside the walker.
     */
    private static int letterX;
    private static int letterStep;
    /**
     * 1 once the walking invader has finished, letting the screen go on to its wipe.
     */
    private static byte walkDone = 0;
    /**
     * Toggled at each left turn; the walk ends when it returns to 0, after two turns.
     */
    private static int walkTurns;
    /**
     * Entry 0 is rewritten on each full draw, with different spacing for the walker variant.
     */
    private static final String[] coinTexts = {"INSERT  COIN", "(1 PLAYER ONLY)", "1 PLAYER  1 COIN"};
    private static final int[] coinPositions = {-1, 15, -1, 20, -1, 24};
    private static final int[] coinColors = {65535, 16711935, 16776960};
    private static final int[] coinModes = {2, 2, 2};
    private static final int[] coinSequence = {4, 5};
    /**
     * Pixel offsets of the invader walking onto the insert coin screen, advancing coinWalkerStep
     * per call.
     */
    private static int coinWalkerX;
    private static int coinWalkerY;
    private static int coinWalkerStep;
    /**
     * 1 while the title waits for its soft keys to slide away before blinking the prompt.
     */
    private static byte softKeySliding;
    /**
     * Remaining cannons: cannonDeath takes one, addScore gives one at each extend threshold,
     * drawLives shows the count.
     */
    private static byte lives;
    /**
     * Starting cannons chosen in the options, cycled between 3 and 5.
     */
    public static byte shipStock = 3;
    /**
     * Score step for extra lives, cycled between 1000 and 2000 in the options.
     */
    public static int extendScore = 1000;
    public static byte musicTrack;
    public static byte vibrateOption;
    /**
     * 1 erases moving things by filling with black; 0 erases them by redrawing backgroundImage
     * clipped to the area.
     */
    public static byte blackBackground = 1;
    /**
     * Passed to CanvasUtil.loadTintedImage for the sprites and help images when colorMode is 1.
     */
    private static short[] monoPalette = {0, 255, 255, 255, 255, 255, 0, 255, 0, 255, 255, 255, 255, 0, 255, 255, 255, 255, 0,
            0, 255, 255, 255, 255, 255, 255, 0, 255, 255, 255, 255, 0, 0, 255, 255, 255, 0, 112, 112, 112, 112, 112, 0,
            55, 55, 55, 55, 55, 121, 0, 121, 121, 121, 121, 50, 0, 50, 50, 50, 50};
    /**
     * Passed to CanvasUtil.loadTintedImage for the title image when colorMode is 1.
     */
    private static short[] titlePalette = {5, 3, 5, 5, 5, 5, 148, 143, 11, 148, 148, 148, 16, 12, 132, 132, 132, 132, 135, 143,
            163, 163, 163, 163, 82, 79, 16, 79, 79, 79, 217, 210, 11, 217, 217, 217, 148, 144, 81, 148, 148, 148, 71,
            75, 83, 83, 83, 83, 20, 21, 86, 86, 86, 86, 97, 92, 152, 152, 152, 152, 183, 177, 27, 183, 183, 183, 100,
            95, 228, 228, 228, 228, 46, 45, 25, 46, 46, 46, 119, 113, 149, 149, 149, 149, 213, 208, 101, 213, 213, 213,
            172, 167, 83, 172, 172, 172, 119, 115, 84, 119, 119, 119, 216, 204, 172, 216, 216, 216, 144, 150, 220, 220,
            220, 220, 116, 112, 12, 116, 116, 116, 250, 248, 5, 250, 250, 250, 52, 52, 85, 85, 85, 85, 151, 163, 174,
            174, 174, 174, 245, 241, 101, 245, 245, 245, 251, 253, 134, 253, 253, 253, 55, 57, 141, 141, 141, 141, 132,
            121, 217, 217, 217, 217, 135, 136, 108, 136, 136, 136, 119, 115, 110, 119, 119, 119, 82, 83, 111, 111, 111,
            111, 123, 113, 167, 167, 167, 167, 149, 146, 49, 149, 149, 149};
    /**
     * Passed to CanvasUtil.loadTintedImage for the logo image when colorMode is 1.
     */
    private static short[] logoPalette = {4, 49, 78, 78, 78, 78, 4, 98, 148, 148, 148, 148, 95, 94, 95, 95, 95, 95, 4, 105, 165,
            165, 165, 165, 116, 115, 116, 116, 116, 116, 148, 150, 148, 150, 150, 150, 4, 89, 140, 140, 140, 140, 4,
            125, 195, 195, 195, 195, 141, 139, 141, 141, 141, 141, 251, 252, 251, 252, 252, 252, 4, 72, 113, 113, 113,
            113};
    /**
     * 0 draws things in their own colors; 1 draws text and shields in one color, makes colorAt
     * return one value and loads tinted images.
     */
    public static byte colorMode = 0;
    /**
     * Stored preferences; init copies stock and extend only when non-zero, and the color, music
     * and vibration settings as they are.
     */
    public static int savedExtend;
    public static byte savedStock;
    public static byte savedVibration;
    public static byte savedColor;
    /**
     * Color of each options row label; the selected row gets the highlight color and the previous
     * one gets the base color back.
     */
    private static final int[] optionColors = {16777215, 16777215, 16777215, 16777215, 16777215};
    private static byte optionIndex = 0;
    /**
     * Row selected before the last up or down key, so its highlight and cursor can be erased.
     */
    private static byte previousOption = 1;
    /**
     * 1 asks drawOptions to repaint the labels and the selected value; it also lets the highlight
     * color through displayStr in colorMode 1.
     */
    private static byte optionsDirty;
    /**
     * Time after which the cursor sprite steps to its next frame.
     */
    private static long cursorTime;
    /**
     * Indexed by musicTrack; index 5 is the last entry and means no music everywhere in this
     * class.
     */
    public static String[] musicNames = {"BUBBLE BOBBLE", "PUZZLE BOBBLE", "ELEVATOR ACT.", "ARKANOID", "CLEOPATRA", "OFF"};
    public static byte savedMusic;
    public static byte helpReset = 1;
    private static final Image[] helpImages = new Image[11];
    /**
     * Selected main menu row, 0 to 4; row 3 is skipped when MainCanvas.noAds is set.
     */
    public static int menuIndex;
    /**
     * Left edge of the selected label; the cursor sits one sprite width and textScale pixels to
     * its left.
     */
    private static int cursorX;
    /**
     * Help section: 0 instructions, 1 artwork pages, 2 advert pages.
     */
    public static int helpSection = 0;
    /**
     * Pages in the current help section; page counts from 1 and wraps both ways.
     */
    private static int pageCount;
    private static int page = 1;
    private static final Image[] advertImages = new Image[3];
    private static final Image[] drawImages = new Image[12];
    private static Image invaderSheetImage;
    private static Sprite invaderBitmapSprite;
    /**
     * Two-frame cursor animation given to the invader sprite on the option, menu and help screens.
     */
    private static final short[] cursorFrames;
    /**
     * Row-major grid of columns * 5 sprites; a null entry is an invader that has been shot.
     */
    private static Sprite[] invaders;
    /**
     * Sprite type per cell: 2 for the top row, 1 for rows 1 and 2, 0 for rows 3 and 4.
     */
    private static byte[] invaderTypes;
    /**
     * Pose per cell, flipped between 0 and 1 each time that invader moves.
     */
    private static byte[] invaderPoses;
    /**
     * Pixels the grid drops at each edge; may start small on short screens and grow to 8 as the
     * grid descends.
     */
    private static int dropStep;
    private static int baseDropStep;
    /**
     * Number of small drops allowed before dropStep returns to 8; stays 0 unless init had to
     * squeeze the grid.
     */
    private static int slowDropLimit;
    /**
     * Sideways offset of the grid from gridLeft, changed by moveStep after each full pass.
     */
    public static int gridOffsetX;
    /**
     * Vertical offset of the grid from gridTop, grown by each drop.
     */
    public static int gridOffsetY;
    /**
     * Column and row of the invader that moves next; moveStep is the sideways step the grid takes
     * after the pass, negative when moving left.
     */
    private static int moveColumn;
    private static int moveRow;
    private static int moveStep;
    /**
     * Pixel x of the grid's first column with zero offset.
     */
    private static int gridLeft;
    /**
     * Pixel y of the grid's top row with zero offset.
     */
    private static int gridTop;
    /**
     * 1 during the pass after a drop, so each invader's old strip above it is erased and bombs are
     * kept back.
     */
    private static byte dropped;
    /**
     * 1 once the starting score blink has ended and the playfield has been drawn; the invaders
     * only march while it is set.
     */
    private static byte playing;
    /**
     * Size of the sideways step, 2 or 3 pixels.
     */
    private static int moveSpeed;
    /**
     * Room left for marching at each side, in steps: 8, 14 or 16 by screen width.
     */
    private static int marchSpace;
    /**
     * Pixel position of the invader moved last; cannonDeath reads moveY to tell whether the
     * invaders have come down too far.
     */
    private static int moveX;
    private static int moveY;
    /**
     * Sideways steps taken in this wave; the cannon becomes active after the second.
     */
    private static int moveCount;
    /**
     * Rightmost and leftmost columns that still hold an invader, found again on each move.
     */
    private static int lastColumn;
    private static int firstColumn;
    /**
     * Set when no invader is left; the next wave starts once the last explosion finishes.
     */
    private static byte waveCleared;
    /**
     * Set when only one invader remains and it is in one of the two bottom rows.
     */
    private static byte fastMarch;
    private static Image backgroundImage;
    private static int backgroundTop;
    private static Image bombImage;
    private static Sprite bombSprite;
    // six ints per bomb: type, x, y, target y (-1 for none), age, animation step
    private static int[] bombs;
    /**
     * Animation offsets for bomb types 0, 1 and 2, stepped by the sixth int of each bomb slot.
     */
    public static byte[] bombFrames0;
    public static byte[] bombFrames1;
    public static byte[] bombFrames2;
    /**
     * Set when a bomb and the shot collide, so updateShot plays bombShotBlast.
     */
    private static byte shotHitBomb;
    /**
     * Top left of the last blast on a shield, used to repaint the invaders it may cover.
     */
    private static int blastX;
    private static int blastY;
    private static Image bombBlastImage;
    private static Image invaderBlastMaskImage;
    private static Image invaderBlastImage;
    private static Image shotBlastImage;
    /**
     * Toggled with ^= 1 before use: starting at 1 makes the first call draw and the second erase.
     */
    private static byte groundBlastPhase;
    /**
     * 1 while a shield blast image is on screen; blastTimer counts the frames until gameFrame
     * erases it.
     */
    private static byte blastVisible;
    private static byte blastTimer;
    private static Image explosionImage;
    private static Sprite explosionSprite;
    private static int explosionPhase;
    private static Image cannonImage;
    private static Sprite cannonSprite;
    private static int cannonX;
    private static int cannonY;
    private static int cannonMinX;
    private static int cannonMaxX;
    /**
     * 1 while the cannon is shown and bombs may fall; set after two grid steps and by the insert
     * coin walker.
     */
    private static byte active;
    private static Image shotImage;
    private static Sprite shotSprite;
    /**
     * Pixel position of the shot; while a hit plays it holds the position of the blast instead.
     */
    private static int shotX;
    private static int shotY;
    /**
     * Advanced on each shot and reset when a saucer appears, so the saucer's points depend on
     * shots fired since then.
     */
    private static int ufoScoreIndex;
    private static byte shotActive;
    private static byte shotHitInvader;
    private static byte shotHitTop;
    private static byte shotHitUfo;
    private static byte shotHitShield;
    /**
     * How many pixels above the new shot position the shield was hit, 0 to 3, used to place the
     * shield blast.
     */
    private static int shieldHitOffset;
    private static Image topHitImage;
    private static Image shotBlastMaskImage;
    private static Image shieldShotBlastImage;
    private static byte shieldBlastPhase;
    private static byte bombBlastPhase;
    private static byte topBlastPhase;
    /**
     * Shields are 22 px wide and shieldHeight lines tall; each line takes shieldRowBytes bytes,
     * leaving two bits of the third byte unused.
     */
    private static int shieldHeight;
    private static int shieldTop;
    private static int shieldLeft;
    /**
     * Distance from one shield's left edge to the next.
     */
    private static int shieldSpacing;
    private static int shieldRowBytes;
    private static int shieldCount;
    // one bit per shield pixel, shieldRowBytes bytes per line, shieldHeight lines per shield
    private static byte[] shieldBits;
    /**
     * One byte per line of the matching blast image, bit 7 being its leftmost pixel; set bits are
     * pixels the blast removes.
     */
    private static byte[] bombBlastBits;
    private static byte[] shotBlastBits;
    private static Image ufoImage;
    private static Sprite ufoSprite;
    /**
     * Saucer points, picked by ufoScoreIndex.
     */
    private static final int[] ufoScores;
    /**
     * A saucer may appear once ufoTimer reaches ufoDelay times the grid's cell count.
     */
    private static int ufoDelay;
    private static int ufoX;
    private static int ufoY;
    private static byte ufoActive;
    /**
     * Step counter of the saucer explosion; 0 means none is running.
     */
    private static int ufoHitFrame;
    private static int ufoTimer;
    /**
     * Screen row of the one-pixel ground line, 9 px above the bottom.
     */
    private static int groundY;
    /**
     * One bit per ground pixel, bit 7 leftmost in each byte; bombs clear bits as they land.
     */
    private static byte[] groundBits;
    /**
     * 0 asks drawGround to draw the whole line on its next call.
     */
    private static byte groundDrawn;
    private static StringBuffer scoreText;
    private static StringBuffer hiScoreText;
    /**
     * Score of the current game; hiScore is the best score seen including this game and bestScore
     * the best before the current game.
     */
    private static int scoreCounter;
    public static int hiScore;
    public static int bestScore;
    /**
     * Score value last drawn; -1 forces the next updateScore to draw it.
     */
    private static int shownScore;
    /**
     * 1 while the score blinks at the start of a wave; the march waits for it.
     */
    private static byte scoreBlink;
    private static byte newHiScore;
    /**
     * 1 from the moment the cannon is hit until its death sequence ends.
     */
    public static byte cannonHit;
    public static byte gameOver;
    /**
     * 1 while paused; keys and movement are ignored.
     */
    private static byte pauseFlag;
    /**
     * 1 after a resume, so the next full frame redraws invaders, shields and ground.
     */
    private static byte resumed;
    private static byte nextWave;
    /**
     * Score at which the next extra cannon is given.
     */
    private static int nextExtend;
    private static byte demo;
    /**
     * 1 asks cannonDeath to repaint the whole playfield on its next call.
     */
    private static byte redrawHit;
    /**
     * Frames of the current death sequence; it ends at 80.
     */
    private static int deathTimer;
    private static byte gameOverShown;
    /**
     * 1 asks gameFrame to clear and redraw the whole screen on its next call.
     */
    private static byte redrawAll;
    /**
     * 1 while an invader is low enough and above the cannon's center; bombs then do not hit the
     * cannon.
     */
    private static byte invaderOverCannon;
    public static byte musicPlaying;
    public static long musicStartTime;
    public static byte musicLoaded;
    private static int titleY;
    private static int logoY;
    public static byte colorChoice;
    // pairs of accented character code and font frame
    private static final int[] fontFrameMap;
    /**
     * Set when the key history ends with entry 1 of cheatSequence; bombs then pass the cannon.
     */
    private static byte cheatInvincible;
    private static final byte[][] cheatSequence;
    /**
     * Last 11 key codes, newest at the end.
     */
    private static byte[] keyHistory;
    /**
     * Frames that must pass after a bomb before the next; bombTimer counts them.
     */
    private static int bombDelay;
    private static int bombTimer;
    /**
     * 1 when passes have become short, so bombs repaint invaders they overlap.
     */
    private static byte redrawOverlaps;
    public static int blastDrawX;
    public static int blastDrawY;
    /**
     * Pixels per frame the cannon moves; capped at 1.
     */
    private static int cannonSpeed;
    /**
     * First and last rows with a living invader, found on each move; lastBottomRow is the bottom
     * row when the grid last dropped.
     */
    private static int topRow;
    private static int bottomRow;
    private static int lastBottomRow;
    /**
     * Extra pixels added to the last drop because bottom rows were emptied.
     */
    private static int extraDrop;
    /**
     * Set when the move cursor reaches the top row's last column, ending a pass.
     */
    private static byte passComplete;
    private static Sprite movingInvader;
    private static int movingIndex;
    /**
     * Time the last invader explosion ended; a new shot needs 100 ms after it.
     */
    private static long lastShotTime;
    /**
     * 0 sends the saucer from the right edge leftwards, 1 from the left edge rightwards.
     */
    private static byte ufoDirection;
    /**
     * Flipped 0, 1, 0 on each gameFrame; several effects step only on one value, at half the frame
     * rate.
     */
    private static byte halfFrame;
    /**
     * Cycles 1, 2, 3; the saucer moves when it is 3, on every third frame.
     */
    private static int ufoFrameCounter;
    /**
     * 1 once the soft keys have started sliding; in the game they are then not repainted.
     */
    private static byte softKeyDone;
    /**
     * Pixel y just below the last help content drawn.
     */
    private static int helpY;

    static {
        cursorFrames = new short[]{2, 3};
        slowDropLimit = 0;
        dropped = 0;
        playing = 0;
        moveSpeed = 2;
        // Three bomb slots of six ints each.
        bombs = new int[18];
        bombFrames0 = new byte[]{3, 1, 2, 3, 4, 2, 8, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2};
        bombFrames1 = new byte[]{6, 7, 3, 1, 4, 7, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1};
        bombFrames2 = new byte[]{1, 3, 2, 1, 3, 2, 4, 3, 2, 4, 5, 3, 2, 4, 5, 3, 2};
        groundBlastPhase = 1;
        explosionPhase = 1;
        active = 0;
        shotActive = 0;
        shotHitInvader = 0;
        shotHitTop = 0;
        shotHitUfo = 0;
        shotHitShield = 0;
        shieldBlastPhase = 1;
        bombBlastPhase = 1;
        topBlastPhase = 1;
        ufoScores = new int[]{50, 50, 100, 150, 100, 100, 50, 300, 100, 100, 100, 50, 150, 100, 100};
        ufoDelay = 15;
        scoreCounter = 0;
        hiScore = 0;
        bestScore = 0;
        // -1 never equals a score, so the first updateScore draws it.
        shownScore = -1;
        gameOverShown = 0;
        musicPlaying = 0;
        musicLoaded = 0;
        // Entries alternate between a character code of 128 or more and the font frame that draws
        // it.
        fontFrameMap = new int[]{192, 65, 193, 66, 194, 67, 196, 62, 199, 69, 200, 70, 201, 71, 202, 72, 203, 73, 204, 74, 205,
                75, 206, 76, 207, 77, 209, 78, 210, 79, 211, 80, 212, 81, 213, 82, 214, 63, 217, 83, 218, 84, 219, 85,
                220, 64};
        cheatSequence = new byte[0][];
        // Holds the 11 most recent keys for the sequence test.
        keyHistory = new byte[11];
        cannonSpeed = 1;
        ufoDirection = 0;
        ufoFrameCounter = 1;
    }

    /**
     * Stores the owner and screen size; nothing is loaded until init runs.
     */
    public InvaderScreen(MainCanvas main, int width, int height) {
        gameMain = main;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Asks for garbage collection and then sleeps 100 ms, ignoring an interrupt, so memory can be
     * freed before and after large loads.
     */
    private static void settleMemory() {
        System.gc();
        try {
            Thread.sleep(100L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Copies the MainCanvas services, fits the text and invader grids, the shields and the cannon
     * to the screen, loads images and the saved high score, and ends by preparing the demo wave;
     * each step relies on values set by the ones before it.
     */
    public static void init() {
        vibrate = MainCanvas.alert;
        soundPlayer = MainCanvas.player;
        stringTable = MainCanvas.strings;
        keyInput = MainCanvas.keyInput;
        gfxUtil = MainCanvas.utils;
        gameMain.setProgress(70);
        // A saved value of 0 means nothing stored, so the default stays.
        if (savedStock != 0) {
            shipStock = savedStock;
        }
        if (savedExtend != 0) {
            extendScore = savedExtend;
        }
        colorMode = savedColor;
        musicTrack = savedMusic;
        vibrateOption = savedVibration;
        // Loads the cannon, saucer and blast mask images, whose sizes the code below uses.
        loadTitleImages();
        if (screenWidth <= 132) {
            textScale = 1;
        } else if (screenWidth <= 176) {
            textScale = 2;
        } else {
            textScale = 3;
        }
        cellWidth = 5 + textScale;
        // Below 128 px height every row is 3 px; otherwise 40 rows fill the height, e.g. 208 / 40
        // = 5.
        if (screenHeight < 128) {
            cellHeight = 3;
        } else {
            cellHeight = screenHeight / 40;
        }
        originX = (screenWidth - 20 * cellWidth) / 2;
        originY = (screenHeight - 40 * cellHeight) / 2;
        // Example: with 208 px height the ground is row 199.
        groundY = screenHeight - 8 - 1;
        // One bit per ground pixel; with a width not divisible by 8 the last few pixels have no
        // bit.
        groundBits = new byte[screenWidth / 8];
        fontImage = CanvasUtil.loadImage("/font.png");
        if (fontImage != null) {
            fontSprite = new Sprite(fontImage, 5, 8);
        }
        if (screenWidth <= 120) {
            marchSpace = 8;
        } else if (screenWidth <= 132) {
            marchSpace = 14;
        } else {
            marchSpace = 16;
        }
        invaderSheetImage = CanvasUtil.loadImage("/inv.png");
        if (invaderSheetImage != null) {
            invaderBitmapSprite = new Sprite(invaderSheetImage, 14, 8);
        }
        columnGap = 2;
        // Drops columns until columns of 14 px plus gap and the marching room fit: at 176 px, 11
        // columns give 176 - 176 - 32 < 0, 10 give -16, 9 give 0 and stop.
        while (screenWidth - columns * (14 + columnGap) - marchSpace * moveSpeed < 0) {
            columns--;
        }
        invaders = new Sprite[columns * 5];
        invaderTypes = new byte[columns * 5];
        invaderPoses = new byte[columns * 5];
        // Centers the grid inside the room left after marching; at 176 px with 9 columns it is
        // (176 - 144) / 2 - 16 = 0.
        gridLeft = (screenWidth - columns * (14 + columnGap)) / 2 - marchSpace * moveSpeed / 2;
        topHitImage = CanvasUtil.loadImage("/canhit.png");
        dropStep = 8;
        // shrink the grid until it leaves room for the shields and the cannon
        while (groundY - rows * dropStep - (24 + 2 * dropStep) - (40 + 4 * rowGap) < 18) {
            // Each loop pass either removes a row when this test holds or narrows rowGap by one;
            // it gives up once rowGap would reach 0. At 208 px height the first test is already
            // met: 199 - 40 - 40 - 72 = 47.
            if (groundY - (rows - 1) * dropStep - (40 + 4 * rowGap) + (40 + 4 * rowGap) + 4 * dropStep <= groundY - 8 - 16 - 2 * dropStep) {
                rows--;
                continue;
            }
            if (rowGap - 1 <= 0) {
                break;
            }
            rowGap--;
        }
        // Top of the grid leaves room for five drops, the shields and cannon (24 + 2 drop steps)
        // and the five rows (40 + 4 gaps).
        gridTop = groundY - rows * dropStep - (24 + 2 * dropStep) - (40 + 4 * rowGap);
        // Still too tall: use the tightest rows and smaller drops that turn back to 8 later. At
        // 128 px height, groundY 119, this gives 119 - 20 - 40 - 44 = 15.
        if (groundY - rows * dropStep - (24 + 2 * dropStep) - (40 + 4 * rowGap) < 18) {
            rowGap = 1;
            if (screenHeight >= 128) {
                dropStep = 4;
            } else {
                dropStep = 1;
            }
            slowDropLimit = 5;
            gridTop = groundY - rows * dropStep - 40 - (40 + 4 * rowGap);
        }
        // Kept so each new wave restarts at the screen-dependent drop size.
        baseDropStep = dropStep;
        explosionImage = CanvasUtil.loadImage("/inve.png");
        // The explosion image holds six equal frames stacked vertically, one per color band.
        explosionSprite = new Sprite(explosionImage, explosionImage.getWidth(), explosionImage.getHeight() / 6);
        bombImage = CanvasUtil.loadImage("/shot.png");
        if (bombImage != null) {
            bombSprite = new Sprite(bombImage, 3, 7);
        }
        bombBlastImage = CanvasUtil.loadImage("/invse.png");
        shotBlastImage = CanvasUtil.loadImage("/hitshote.png");
        // One byte per line of the bomb blast image; buildShields then sets the mask bits.
        if (invaderBlastMaskImage != null) {
            bombBlastBits = new byte[invaderBlastMaskImage.getHeight()];
        }
        if (cannonSprite != null) {
            // The cannon's leftmost position keeps its center 14 px inside the grid's left edge;
            // the rightmost mirrors it.
            cannonMinX = gridLeft + 14 - cannonSprite.width / 2;
            cannonMaxX = screenWidth - cannonSprite.width - cannonMinX;
            // The cannon sits 8 px above the ground line.
            cannonY = groundY - cannonSprite.height - 8;
        }
        shotImage = CanvasUtil.loadImage("/canshot.png");
        if (shotImage != null) {
            shotSprite = new Sprite(shotImage, shotImage.getWidth() / 6, shotImage.getHeight());
        }
        if (shotBlastMaskImage != null) {
            shotBlastBits = new byte[shotBlastMaskImage.getHeight()];
        }
        // Two shields below 120 px width, three below 176, five from 240 up except at 352, four
        // otherwise.
        if (screenWidth < 120) {
            shieldCount = 2;
        } else if (screenWidth < 176) {
            shieldCount = 3;
        } else if (screenWidth >= 240 && screenWidth != 352) {
            shieldCount = 5;
        } else {
            shieldCount = 4;
        }
        shieldRowBytes = 3;
        if (cannonSprite != null) {
            shieldLeft = cannonMinX + cannonSprite.width / 2 + 1;
        }
        // Spreads the shields evenly between shieldLeft and its mirror; e.g. at 176 px with four
        // shields and shieldLeft 20 the pitch is 22 + (176 - 40 - 88) / 3 = 38. shieldCount is at
        // least 2, so the divisor is at least 1.
        shieldSpacing = 22 + (screenWidth - 2 * shieldLeft - 22 * shieldCount) / (shieldCount - 1);
        shieldHeight = 16;
        if (cannonSprite != null) {
            // Shields sit 8 px above the cannon's top.
            shieldTop = cannonY - shieldHeight - 8;
        }
        shieldBits = new byte[shieldCount * (shieldHeight * shieldRowBytes)];
        // The saucer flies 16 px from the top unless there is room just above the grid.
        if (ufoSprite != null) {
            if (gridTop - 16 < ufoSprite.height) {
                ufoY = 16;
            } else {
                ufoY = gridTop - ufoSprite.height;
            }
        }
        // The record is a flag byte then an int; a 0 flag or a read error leaves hiScore at 0.
        byte[] record = CanvasUtil.readRecord("highscore");
        // Seven characters: two spaces then five digits.
        scoreText = new StringBuffer(7).append(" ").append(" ").append(0).append(0).append(0).append(0).append(0);
        if (record != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteIn);
            try {
                if (in.readByte() != 0) {
                    hiScore = in.readInt();
                }
            } catch (Exception e) {}
        }
        gameMain.setProgress(80);
        setupSound();
        hiScoreText = new StringBuffer();
        formatHiScore();
        // Only a stored score replaces the zeros on the title and becomes the best score.
        if (hiScore != 0) {
            titleTexts[1] = hiScoreText.toString();
            bestScore = hiScore;
        }
        setupWave(-1);
        settleMemory();
        gameMain.setProgress(100);
    }

    /**
     * Loads the images that depend on colorMode, tinted with a palette in mode 1; the blast mask
     * images are never tinted, then the cannon and saucer sprites are rebuilt from whatever was
     * loaded.
     */
    public static void loadTitleImages() {
        if (colorMode == 0) {
            titleImage = CanvasUtil.loadImage("/title.png");
            logoImage = CanvasUtil.loadImage("/taito.png");
            invaderBlastMaskImage = CanvasUtil.loadImage("/invbeb.png");
            invaderBlastImage = CanvasUtil.loadImage("/invber.png");
            shotBlastMaskImage = CanvasUtil.loadImage("/canbeb.png");
            shieldShotBlastImage = CanvasUtil.loadImage("/canber.png");
            cannonImage = CanvasUtil.loadImage("/can.png");
            ufoImage = CanvasUtil.loadImage("/ufo.png");
        } else if (colorMode == 1) {
            titleImage = CanvasUtil.loadTintedImage("/title.png", titlePalette);
            logoImage = CanvasUtil.loadTintedImage("/taito.png", logoPalette);
            invaderBlastMaskImage = CanvasUtil.loadImage("/invbeb.png");
            invaderBlastImage = CanvasUtil.loadTintedImage("/invber.png", monoPalette);
            shotBlastMaskImage = CanvasUtil.loadImage("/canbeb.png");
            shieldShotBlastImage = CanvasUtil.loadTintedImage("/canber.png", monoPalette);
            cannonImage = CanvasUtil.loadTintedImage("/can.png", monoPalette);
            ufoImage = CanvasUtil.loadTintedImage("/ufo.png", monoPalette);
        }
        if (cannonImage != null) {
            cannonSprite = new Sprite(cannonImage, cannonImage.getWidth() / 6, cannonImage.getHeight());
            // The cannon strip holds six frames side by side; its collision box leaves out 3 px at
            // each side and the top 2 px.
            cannonSprite.setBounds(3, 2, cannonSprite.width - 6, cannonSprite.height - 2);
        }
        if (ufoImage != null) {
            // The saucer strip holds four frames side by side: flying, hit-flying, explosion and
            // hit explosion.
            ufoSprite = new Sprite(ufoImage, ufoImage.getWidth() / 4, ufoImage.getHeight());
        }
    }

    /**
     * Starts a real game from wave 0 with fresh score and lives, then starts the chosen music.
     */
    public static void startGame() {
        settleMemory();
        levelCount = 0;
        scoreCounter = 0;
        newHiScore = 0;
        formatScore();
        formatHiScore();
        if (cannonSprite != null) {
            cannonSprite.setSequence(null);
        }
        // The first extra cannon comes at one extendScore.
        nextExtend = extendScore;
        if (levelCount == -1) {
            lives = 3;
        } else {
            lives = shipStock;
        }
        setupWave(levelCount);
        setupSound();
        // Clears held direction keys so the cannon does not move on its own.
        KeyInput.state = 0;
        resetSoftKeys();
        // Music index 5, or -1, means no music.
        if (musicTrack != 5 && musicTrack != -1 && soundPlayer != null) {
            soundPlayer.play(musicId, 0);
            musicStartTime = System.currentTimeMillis();
            musicPlaying = 1;
            try {
                Thread.sleep(200L);
            } catch (Exception e) {}
        }
        ufoFrameCounter = 1;
        settleMemory();
    }

    /**
     * Loads the chosen track once: the musicLoaded flag stops later calls from loading again, and
     * index 5 or -1 loads nothing.
     */
    private static void setupSound() {
        if (musicLoaded == 1) {
            return;
        }
        if (musicTrack != 5 && musicTrack != -1) {
            musicLoaded = 1;
            if (soundPlayer != null) {
                if (musicTrack == 0) {
                    musicId = soundPlayer.load("/bm1.mid");
                    return;
                }
                if (musicTrack == 1) {
                    musicId = soundPlayer.load("/bm2.mid");
                    return;
                }
                if (musicTrack == 2) {
                    musicId = soundPlayer.load("/bm3.mid");
                    return;
                }
                if (musicTrack == 3) {
                    musicId = soundPlayer.load("/bm4.mid");
                    return;
                }
                if (musicTrack == 4) {
                    musicId = soundPlayer.load("/bm5.mid");
                }
            }
        }
    }

    /**
     * Pauses the game and stops the music only if it was playing.
     */
    public static void pauseGame() {
        pauseFlag = 1;
        if (ufoSprite != null) {
            ufoSprite.setFrame(0);
        }
        if (musicTrack != 5 && musicTrack != -1 && soundPlayer != null && musicPlaying == 1) {
            musicPlaying = 0;
            soundPlayer.stop();
        }
    }

    /**
     * Flags a resume so the next full frame redraws the scene, and forces the ground to be drawn
     * again.
     */
    public static void resumeGame() {
        resumed = 1;
        pauseFlag = 0;
        groundDrawn = 0;
        KeyInput.state = 0;
        resumeMusic();
        resetSoftKeys();
    }

    /**
     * Restarts the chosen track from the beginning unless the game is over or music is off.
     */
    private static void resumeMusic() {
        if (gameOver == 0 && musicTrack != 5 && musicTrack != -1 && soundPlayer != null) {
            setupSound();
            soundPlayer.play(musicId, 0);
            musicStartTime = System.currentTimeMillis();
            musicPlaying = 1;
        }
    }

    // wave -1 sets up the attract mode demo
    private static void setupWave(int wave) {
        // Sets the wave and whether it is the demo; every other field below is reset so no bomb,
        // shot or blast carries over from the last wave.
        levelCount = wave;
        if (wave == -1) {
            demoStep = 0;
            demo = 1;
        } else {
            demo = 0;
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                // Sprites are created once and reused for every wave.
                if (invaderSheetImage != null && invaders[index] == null) {
                    invaders[index] = new Sprite(invaderSheetImage, 14, 8);
                }
                // Off-screen until the first move places them, so nothing shows before the march
                // begins.
                invaders[index].setPosition(-14, -8);
                invaderPoses[index] = 0;
                // The top row is type 2, rows 1 and 2 type 1, the bottom two type 0.
                if (row == 0) {
                    invaderTypes[index] = 2;
                } else if (row != 1 && row != 2) {
                    invaderTypes[index] = 0;
                } else {
                    invaderTypes[index] = 1;
                }
            }
        }
        dropStep = baseDropStep;
        extraDrop = 0;
        lastBottomRow = 4;
        moveSpeed = 2;
        // Starts halfway through the marching room, e.g. 16 / 2 * 2 = 16 px.
        gridOffsetX = marchSpace / 2 * moveSpeed;
        // Later waves start lower: wave 2 with 8 px drops starts 16 px down; from wave 5 on it is
        // capped at four drops.
        if (levelCount == -1) {
            gridOffsetY = 0;
        } else if (levelCount < 5) {
            gridOffsetY = levelCount * dropStep;
        } else {
            gridOffsetY = 4 * dropStep;
        }
        cannonX = cannonMinX;
        cannonSprite.setPosition(cannonX, cannonY);
        cannonSprite.setSequence(null);
        // The march starts with the bottom row's first column.
        moveColumn = 0;
        moveRow = 4;
        buildShields();
        for (int i = 0; i < groundBits.length; i++) {
            // All ground pixels present.
            groundBits[i] = -1;
        }
        scoreBlink = 1;
        for (int slot = 0; slot < bombs.length; slot += 6) {
            // -1 marks a slot free.
            bombs[slot] = -1;
        }
        ufoActive = 0;
        if (ufoSprite != null) {
            ufoSprite.setFrame(0);
        }
        shotHitBomb = 0;
        active = 0;
        shotActive = 0;
        pauseFlag = 0;
        moveCount = 0;
        ufoScoreIndex = 0;
        cannonX = cannonMinX;
        playing = 0;
        moveStep = moveSpeed;
        deathTimer = 0;
        // The saucer waits past the right edge.
        ufoX = screenWidth;
        ufoTimer = 0;
        framesSincePass = 0;
        bombTimer = 0;
        bombDelay = 0;
        soundPlayer.setVolume(40);
        settleMemory();
        blastVisible = 0;
        cannonHit = 0;
        gameOver = 0;
        nextWave = 0;
        gameOverShown = 0;
        waveCleared = 0;
        dropped = 0;
        fastMarch = 0;
        redrawOverlaps = 0;
        shownScore = -1;
        shotHitInvader = 0;
        shotHitUfo = 0;
        shotHitTop = 0;
        shotHitBomb = 0;
        shotHitShield = 0;
        // Parks the shot at the top center of the cannon.
        shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
    }

    /**
     * A repeat call with the same screen is ignored, so the screen keeps its progress.
     */
    public static void setScreen(int next) {
        if (screen == next) {
            return;
        }
        screen = next;
        screenDirty = 1;
    }

    /**
     * On a forced or first paint the screen is cleared and the cycle restarts at the title with
     * fresh state; then the current screen draws its next step. Always returns 0.
     */
    public static int paint(Graphics graphics, boolean full) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (full || firstPaint == 1) {
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            setScreen(1);
            firstPaint = 0;
            screenDirty = 1;
            scoreBlink = 0;
            lives = 3;
            wipeColumn = 0;
            MainCanvas.resumed = 0;
        }
        switch (screen) {
            case 1:
                drawTitleScreen(graphics);
                break;
            case 2:
                drawAttract(graphics, false);
                break;
            case 3:
                {
                    // Entering a demo screen prepares a fresh demo wave and draws it in full.
                    if (screenDirty == 1) {
                        setupWave(-1);
                        drawGame(graphics, true);
                        screenDirty = 0;
                        break;
                    }
                    drawGame(graphics, false);
                    break;
                }
            case 4:
                drawInsertCoin(graphics, false);
                break;
            case 5:
                drawAttract(graphics, true);
                break;
            case 6:
                {
                    if (screenDirty == 1) {
                        setupWave(-1);
                        drawGame(graphics, true);
                        screenDirty = 0;
                        break;
                    }
                    drawGame(graphics, false);
                    break;
                }
            case 7:
                drawInsertCoin(graphics, true);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws the title image, logo and score lines once, waits for the soft keys to slide away,
     * then blinks the start prompt and moves on to the attract screen.
     */
    private static void drawTitleScreen(Graphics graphics) {
        if (screenDirty == 1) {
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            // Centers the title image above row 19; with 5 px rows, originY 4 and a 60 px image it
            // sits at (99 - 60) / 2 = 19.
            titleY = (rowY(titlePositions[1]) - titleImage.getHeight()) / 2;
            // Centers the logo between the prompt line and the bottom of the screen.
            logoY = rowY(titlePositions[9]) + 8 + (screenHeight - (rowY(titlePositions[9]) + 8) - logoImage.getHeight()) / 2;
            CanvasUtil.drawImage(graphics, titleImage, 0, titleY, 1);
            CanvasUtil.drawImage(graphics, logoImage, 0, logoY, 1);
            textIndex = 0;
            textPosIndex = 0;
            textReset = 1;
            // Falls back to the short prompt when the long one is wider than the screen.
            if (Strings.get("firestart").length() * (5 + textScale) > screenWidth) {
                titleTexts[4] = Strings.get("firestartshort");
            } else {
                titleTexts[4] = Strings.get("firestart");
            }
            drawCharRows(graphics, titleTexts, titlePositions, titleColors);
            screenDirty = 0;
            resetSoftKeys();
            blinkCount = 0;
        }
        // While the soft keys slide the prompt is not drawn.
        if (softKeySliding == 1) {
            if (drawSoftKeys(graphics, 3) == 1) {
                softKeySliding = 0;
            }
            return;
        }
        // The prompt blinks for 30 toggles, then the attract screen starts.
        if (displayStr(graphics, titleTexts[4], titlePositions[8], titlePositions[9], titleColors[4], titleModes[4], true) == 1) {
            screenDirty = 1;
            setScreen(2);
            softKeyMeasured = 0;
        }
    }

    /**
     * Types the attract lines one per call and draws the score table icons; the walker variant
     * then plays a walking invader, and both end with the soft keys, a wipe and the next demo
     * screen.
     */
    private static void drawAttract(Graphics graphics, boolean withWalker) {
        if (screenDirty == 1) {
            if (!withWalker) {
                CanvasUtil.setColor(graphics, 0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                attractTexts[0] = "PLAY";
            } else {
                // The walker starts at the right end of the text grid and its glyph at column 11.
                walkerX = originX + 20 * cellWidth;
                letterX = 11 * cellWidth;
                attractTexts[0] = "PLA@";
                walkDone = 0;
                walkerStep = -1;
                walkTurns = 0;
                letterStep = 0;
            }
            drawHeader(graphics);
            if (screenHeight >= 128) {
                displayStr(graphics, "*ACME GAMES*", -1, 35, 65535, 0, true);
            }
            textIndex = 0;
            textPosIndex = 0;
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setSequence(null);
            }
            if (ufoSprite != null) {
                ufoSprite.setFrame(0);
            }
            screenDirty = 0;
        }
        if (textIndex < attractTexts.length) {
            if (displayStr(graphics, attractTexts[textIndex], attractPositions[textPosIndex], attractPositions[textPosIndex + 1], attractColors[textIndex], attractModes[textIndex], true) == 1) {
                textIndex++;
                textPosIndex += 2;
            }
            // While the third line is typed the three invader icons and the saucer of the score
            // table are drawn on every call.
            if (textIndex == 2) {
                int icon = 0;
                int pos = 0;
                while (icon < 3) {
                    if (invaderBitmapSprite != null) {
                        if (colorMode == 0) {
                            CanvasUtil.setColor(graphics, tableIconColors[icon]);
                        } else {
                            CanvasUtil.setColor(graphics, 16777215);
                        }
                        // Each icon's cell is filled with its row color before the sprite is
                        // painted over it.
                        fillRect(graphics, originX + cellWidth * tableIconPositions[pos], originY + cellHeight * tableIconPositions[pos + 1], invaderBitmapSprite.width, invaderBitmapSprite.height);
                        invaderBitmapSprite.setFrame(pos);
                        invaderBitmapSprite.setPosition(originX + cellWidth * tableIconPositions[pos], originY + cellHeight * tableIconPositions[pos + 1]);
                        invaderBitmapSprite.paint(graphics);
                    }
                    icon++;
                    pos += 2;
                }
                if (ufoSprite != null) {
                    ufoSprite.setPosition(originX + cellWidth * tableIconPositions[6] - 3, originY + cellHeight * tableIconPositions[7]);
                    ufoSprite.paint(graphics);
                }
                if (invaderBitmapSprite != null) {
                    invaderBitmapSprite.setSequence(tableSequence);
                }
            }
            // The walker variant keeps the glyph frame it will carry and skips the soft key reset
            // below.
            if (fontSprite != null && withWalker) {
                fontSprite.setFrame(32);
                return;
            }
            // Restarts the soft key timer once the last line is shown, so the labels hold for a
            // while before sliding.
            if (textIndex == attractTexts.length) {
                resetSoftKeys();
                return;
            }
        } else if (withWalker && walkDone == 0) {
            // an invader walks in, pulls the last letter of "PLAY" away and brings it back
            walkerX += walkerStep;
            letterX += letterStep;
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 65280);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            if (invaderBitmapSprite != null) {
                fillRect(graphics, originX + walkerX, originY + attractPositions[1] * cellHeight, invaderBitmapSprite.width, invaderBitmapSprite.height);
                invaderBitmapSprite.nextFrame();
                invaderBitmapSprite.setPosition(originX + walkerX, originY + cellHeight * attractPositions[1]);
                invaderBitmapSprite.paint(graphics);
            }
            fillRect(graphics, originX + letterX, originY + attractPositions[1] * cellHeight, 5, 8);
            if (fontSprite != null) {
                fontSprite.setPosition(originX + letterX, originY + cellHeight * attractPositions[1]);
                fontSprite.paint(graphics);
            }
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, originX + letterX - 1, originY + attractPositions[1] * cellHeight, 1, 8);
            // At the left turning point the walker reverses and the glyph moves with it; the
            // second such turn ends the walk.
            if (walkerX <= 11 * cellWidth + 2) {
                walkerStep *= -1;
                letterStep = 1;
                if ((walkTurns ^= 1) == 0) {
                    walkDone = 1;
                    return;
                }
            } else if (walkerX > originX + 20 * cellWidth) {
                if (fontSprite != null && withWalker) {
                    fontSprite.setFrame(57);
                }
                walkerStep *= -1;
                letterStep = -1;
                return;
            }
        } else if (drawSoftKeys(graphics, 3) == 1 && wipe(graphics) == 1) {
            if (withWalker) {
                setScreen(6);
                return;
            }
            setScreen(3);
        }
    }

    /**
     * Types the insert coin lines; the walker variant then walks an invader in from the left,
     * drops a bomb aimed at the coin text, and both end with a wipe before the next screen.
     */
    private static void drawInsertCoin(Graphics graphics, boolean withWalker) {
        if (screenDirty == 1) {
            textIndex = 0;
            textPosIndex = 0;
            screenDirty = 0;
            drawHeader(graphics);
            if (!withWalker) {
                coinTexts[0] = "INSERT   COIN";
            } else {
                // The walker scene needs the bomb system, which runs only while active is 1.
                active = 1;
                dropped = 0;
                coinWalkerX = 0;
                coinWalkerY = originY + 7 * cellHeight;
                coinTexts[0] = "INSERT CCOIN";
                walkDone = 0;
                if (invaderBitmapSprite != null) {
                    invaderBitmapSprite.setSequence(coinSequence);
                    walkerX = -invaderBitmapSprite.width;
                }
                coinWalkerStep = 1;
                // With bombDelay -1 the bomb timer of 0 already exceeds it, so the aimed bomb
                // below is placed at once: column 11, starting at row 8 and exploding at row 15.
                bombDelay = -1;
                dropBomb(2, 11, 8, 15);
            }
        }
        // Each finished line returns, so the next starts on the next call.
        if (textIndex < coinTexts.length) {
            if (displayStr(graphics, coinTexts[textIndex], coinPositions[textPosIndex], coinPositions[textPosIndex + 1], coinColors[textIndex], coinModes[textIndex], true) == 1) {
                textIndex++;
                textPosIndex += 2;
                return;
            }
        } else if (withWalker && walkDone == 0) {
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 16711935);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            // The invader walks until just left of column 11, then the bomb falls until its blast
            // ends.
            if (coinWalkerX <= 11 * cellWidth - 2) {
                if (invaderBitmapSprite != null) {
                    fillRect(graphics, originX + coinWalkerX, coinWalkerY, invaderBitmapSprite.width, invaderBitmapSprite.height);
                    invaderBitmapSprite.nextFrame();
                    invaderBitmapSprite.setPosition(originX + coinWalkerX, coinWalkerY);
                    invaderBitmapSprite.paint(graphics);
                }
                coinWalkerX += coinWalkerStep;
                return;
            }
            // updateBombs returns 1 when the aimed bomb's blast has finished.
            if (updateBombs(graphics) == 1) {
                walkDone = 1;
                active = 0;
                return;
            }
        } else if (wipe(graphics) == 1) {
            screenDirty = 1;
            if (withWalker) {
                setScreen(2);
                return;
            }
            setScreen(5);
        }
    }

    // clears the play area one column strip per call, returns 1 when done
    private static byte wipe(Graphics graphics) {
        // The first strip is delayed by one second.
        if (wipeColumn == 0) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {}
        }
        CanvasUtil.setColor(graphics, 0);
        // Strips run from y 15 down to the ground line inclusive; 13 strips of width / 12 cover
        // the whole width even when it does not divide, e.g. 13 * 14 = 182 for 176 px.
        fillRect(graphics, wipeColumn * (screenWidth / 12), 15, screenWidth / 12, screenHeight - (screenHeight - groundY) - 15 + 1);
        // Returns 1 after strip 12, resetting for the next wipe.
        if (wipeColumn++ == 12) {
            wipeColumn = 0;
            return 1;
        }
        return 0;
    }

    /**
     * A full call draws the heading with an invader icon at each side, the option values at the
     * right and resets the soft keys; later calls repaint the labels, the selected value and the
     * cursor after each key, then run the soft keys and cursor animation.
     */
    public static void drawOptions(Graphics graphics, boolean full) {
        if (full) {
            textReset = 1;
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            int gap = 0;
            int headerY = 0;
            if (titleImage != null) {
                // Splits the space above row 23, less one text line, into thirds: the title at one
                // third, the heading below the title after another.
                gap = (rowY(23) - titleImage.getHeight() - 8) / 3;
                headerY = 2 * gap + titleImage.getHeight();
            }
            if (titleImage != null) {
                CanvasUtil.drawImage(graphics, titleImage, screenWidth / 2, gap, 1);
            }
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 65280);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setSequence(null);
                invaderBitmapSprite.setFrame(4);
            }
            fillRect(graphics, screenWidth / 2 - Strings.get("option").length() * (5 + textScale) / 2 - invaderBitmapSprite.width, headerY, invaderBitmapSprite.width, invaderBitmapSprite.height);
            invaderBitmapSprite.setPosition(screenWidth / 2 - Strings.get("option").length() * (5 + textScale) / 2 - invaderBitmapSprite.width, headerY);
            invaderBitmapSprite.paint(graphics);
            fillRect(graphics, screenWidth / 2 + Strings.get("option").length() * (5 + textScale) / 2 - textScale, headerY, invaderBitmapSprite.width, invaderBitmapSprite.height);
            invaderBitmapSprite.setPosition(screenWidth / 2 + Strings.get("option").length() * (5 + textScale) / 2 - textScale, headerY);
            invaderBitmapSprite.paint(graphics);
            displayStr(graphics, Strings.get("option"), -1, headerY, 65535, 0, false);
            // The last music name becomes the localized word for off.
            musicNames[5] = Strings.get("off");
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setFrames(cursorFrames);
            }
            displayStr(graphics, String.valueOf(shipStock), -2, 23, 16777215, 0, true);
            displayStr(graphics, String.valueOf(extendScore), -2, 26, 16777215, 0, true);
            displayStr(graphics, musicNames[musicTrack], -2, 29, 16777215, 0, true);
            // The color row shows and edits colorChoice, a copy of colorMode taken on each full
            // draw.
            colorChoice = colorMode;
            if (colorChoice == 0) {
                displayStr(graphics, Strings.get("on"), -2, 32, 16777215, 0, true);
            } else {
                displayStr(graphics, Strings.get("off"), -2, 32, 16777215, 0, true);
            }
            if (vibrateOption == 0) {
                displayStr(graphics, Strings.get("on"), -2, 35, 16777215, 0, true);
            } else {
                displayStr(graphics, Strings.get("off"), -2, 35, 16777215, 0, true);
            }
            cursorTime = 0L;
            optionsDirty = 1;
            resetSoftKeys();
        }
        if (optionsDirty == 1) {
            // The selected label gets the highlight color and the previous one goes back to the
            // base color.
            if (colorMode == 0) {
                optionColors[optionIndex] = 16711680;
            } else {
                optionColors[optionIndex] = 6316128;
            }
            optionColors[previousOption] = 16777215;
            displayStr(graphics, Strings.get("stock"), 0, 23, optionColors[0], 0, true);
            displayStr(graphics, Strings.get("extend"), 0, 26, optionColors[1], 0, true);
            displayStr(graphics, Strings.get("sound"), 0, 29, optionColors[2], 0, true);
            displayStr(graphics, Strings.get("color"), 0, 32, optionColors[3], 0, true);
            displayStr(graphics, Strings.get("vibration"), 0, 35, optionColors[4], 0, true);
            CanvasUtil.setColor(graphics, 0);
            if (invaderBitmapSprite != null) {
                // Erases the cursor beside the previous row and moves it to the selected one; rows
                // are 3 grid rows apart from row 23.
                fillRect(graphics, originX - invaderBitmapSprite.width, (23 + previousOption * 3) * cellHeight + originY, invaderBitmapSprite.width, invaderBitmapSprite.height);
                invaderBitmapSprite.setPosition(originX - invaderBitmapSprite.width, (23 + optionIndex * 3) * cellHeight + originY);
            }
            // Only the selected value changed; areas whose text can shrink are cleared first.
            switch (optionIndex) {
                case 0:
                    {
                        displayStr(graphics, String.valueOf(shipStock), -2, 23, 16777215, 0, true);
                        break;
                    }
                case 1:
                    {
                        displayStr(graphics, String.valueOf(extendScore), -2, 26, 16777215, 0, true);
                        break;
                    }
                case 2:
                    {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, originX + 6 * cellWidth, 29 * cellHeight + originY, 20 * cellWidth, 8);
                        displayStr(graphics, musicNames[musicTrack], -2, 29, 16777215, 0, true);
                        break;
                    }
                case 3:
                    {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, 17 * cellWidth + originX, 32 * cellHeight + originY, 3 * cellWidth, 8);
                        if (colorChoice == 0) {
                            displayStr(graphics, Strings.get("on"), -2, 32, 16777215, 0, true);
                            break;
                        }
                        displayStr(graphics, Strings.get("off"), -2, 32, 16777215, 0, true);
                        break;
                    }
                case 4:
                    {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, 17 * cellWidth + originX, 35 * cellHeight + originY, 3 * cellWidth, 8);
                        if (vibrateOption == 0) {
                            displayStr(graphics, Strings.get("on"), -2, 35, 16777215, 0, true);
                            break;
                        }
                        displayStr(graphics, Strings.get("off"), -2, 35, 16777215, 0, true);
                        break;
                    }
                default:
                    break;
            }
            optionsDirty = 0;
        }
        drawSoftKeys(graphics, 10);
        // The cursor is animated only if it fits left of the text grid.
        if (originX - invaderBitmapSprite.width >= 0) {
            animateCursor(graphics);
        }
    }

    /**
     * Up and down move the selection with wrap-around over five rows; right and left change the
     * selected value; every key marks the options for repainting.
     */
    public static void optionsKey(int key) {
        if (KeyInput.isDown(key)) {
            previousOption = optionIndex;
            if (++optionIndex > 4) {
                optionIndex = 0;
            }
        } else if (KeyInput.isUp(key)) {
            previousOption = optionIndex;
            if (--optionIndex < 0) {
                optionIndex = 4;
            }
        } else if (KeyInput.isRight(key)) {
            switch (optionIndex) {
                case 0:
                    // Stock cycles 3, 4, 5 and back to 3.
                    if (++shipStock > 5) {
                        shipStock = 3;
                    }
                    break;
                case 1:
                    // Extend alternates: from 2000, adding 1000 gives 3000, which wraps to 1000.
                    if (extendScore + 1000 > 2000) {
                        extendScore = 1000;
                        break;
                    }
                    extendScore += 1000;
                    break;
                case 2:
                    // Music cycles through all names, the last meaning off.
                    if (++musicTrack >= musicNames.length) {
                        musicTrack = 0;
                    }
                    break;
                case 3:
                    colorChoice ^= 1;
                    break;
                case 4:
                    vibrateOption ^= 1;
                    break;
                default:
                    break;
            }
        } else if (KeyInput.isLeft(key)) {
            switch (optionIndex) {
                case 0:
                    if (--shipStock < 3) {
                        shipStock = 5;
                    }
                    break;
                case 1:
                    if (extendScore - 1000 < 1000) {
                        extendScore = 2000;
                        break;
                    }
                    extendScore -= 1000;
                    break;
                case 2:
                    if (--musicTrack <= -1) {
                        musicTrack = (byte) (musicNames.length - 1);
                    }
                    break;
                case 3:
                    colorChoice ^= 1;
                    break;
                case 4:
                    vibrateOption ^= 1;
                    break;
                default:
                    break;
            }
        }
        optionsDirty = 1;
    }

    /**
     * Draws every line of a text table at once, coloring each line from its own entry unless
     * colorMode is 1.
     */
    private static void drawCharRows(Graphics graphics, String[] texts, int[] positions, int[] colors) {
        int line = 0;
        int pos = 0;
        while (line < texts.length) {
            int x;
            if (positions[pos] == -1) {
                x = (screenWidth - texts[line].length() * cellWidth) / 2;
            } else if (positions[pos] == -2) {
                x = 20 - texts[line].length() * cellWidth + originX;
            } else {
                x = positions[pos] * cellWidth + originX;
            }
            int y = positions[pos + 1] * cellHeight + originY;
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, colors[line]);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            for (int ch = 0; ch < texts[line].length(); ch++) {
                // Each 5x8 cell is filled with the line color before the glyph sprite is painted
                // on it.
                fillRect(graphics, x + ch * (5 + textScale), y, 5, 8);
                // Codes of 128 and up are matched in the pair table; a code not in it leaves the
                // previous frame.
                if ((short) texts[line].charAt(ch) >= 128) {
                    for (int k = 0; k < fontFrameMap.length; k += 2) {
                        if (fontFrameMap[k] == (short) texts[line].charAt(ch) && fontSprite != null) {
                            fontSprite.setFrame(fontFrameMap[k + 1]);
                        }
                    }
                } else if (fontSprite != null) {
                    // ASCII glyphs start at frame 0 for code 32.
                    fontSprite.setFrame((byte) texts[line].charAt(ch) - 32);
                }
                if (fontSprite != null) {
                    fontSprite.setPosition(x + ch * (5 + textScale), y);
                    fontSprite.paint(graphics);
                }
            }
            line++;
            pos += 2;
        }
    }

    // mode 0 draws at once, 1 blinks for a while, 2 types one character per call; returns 1 when finished.
    // column -1 centers, -2 right-aligns, -3 left-aligns; row -1 centers, -2 bottom, -3 top.
    public static byte displayStr(Graphics graphics, String text, int column, int row, int color, int mode, boolean onGrid) {
        // Position is computed only for a new string; e.g. centered "SCORE" on the grid at 176 px
        // with 7 px cells starts at (176 - 35) / 2 = 70.
        if (textReset == 1) {
            // While the cannon is hit all text switches to the hit color, except in MainCanvas
            // state 11 or colorMode 1.
            if (cannonHit == 1 && MainCanvas.state != 11 && colorMode == 0) {
                color = 16711680;
            }
            if (onGrid) {
                if (column == -1) {
                    textX = (screenWidth - text.length() * cellWidth) / 2;
                } else if (column == -2) {
                    textX = (20 - text.length()) * cellWidth + originX;
                } else if (column == -3) {
                    textX = originX;
                } else {
                    textX = column * cellWidth + originX;
                }
                if (row == -2) {
                    textY = originY + 40 * cellHeight - 8;
                } else if (row == -1) {
                    textY = originY + 20 - 4;
                } else if (row == -3) {
                    textY = originY;
                } else {
                    textY = row * cellHeight + originY;
                }
            } else {
                if (column == -1) {
                    textX = (screenWidth - text.length() * (5 + textScale)) / 2;
                } else if (column == -2) {
                    textX = screenWidth - text.length() * (5 + textScale);
                } else if (column == -3) {
                    textX = 0;
                } else {
                    textX = column;
                }
                if (row == -2) {
                    textY = screenHeight - 8;
                } else if (row == -1) {
                    textY = screenHeight / 2 - 4;
                } else if (row == -3) {
                    textY = 0;
                } else {
                    textY = row;
                }
            }
            typeIndex = 0;
            textReset = 0;
        }
        // In colorMode 1 text is drawn in one color unless the options are being repainted, which
        // keeps their highlight.
        if (colorMode != 0 && optionsDirty != 1) {
            CanvasUtil.setColor(graphics, 16777215);
        } else {
            CanvasUtil.setColor(graphics, color);
        }
        switch (mode) {
            case 0:
                for (int ch = 0; ch < text.length(); ch++) {
                    fillRect(graphics, textX + ch * (5 + textScale), textY, 5, 8);
                    if ((short) text.charAt(ch) >= 128) {
                        for (int k = 0; k < fontFrameMap.length; k += 2) {
                            if (fontFrameMap[k] == (short) text.charAt(ch) && fontSprite != null) {
                                fontSprite.setFrame(fontFrameMap[k + 1]);
                            }
                        }
                    } else if (fontSprite != null) {
                        fontSprite.setFrame((byte) text.charAt(ch) - 32);
                    }
                    if (fontSprite != null) {
                        fontSprite.setPosition(textX + ch * (5 + textScale), textY);
                        fontSprite.paint(graphics);
                    }
                }
                textReset = 1;
                return 1;
            case 1:
                // Each toggle happens at most every 100 ms, alternating between clearing the text
                // box and drawing the text.
                if (blinkTime < System.currentTimeMillis()) {
                    switch (blinkPhase ^= 1) {
                        case 0:
                            CanvasUtil.setColor(graphics, 0);
                            fillRect(graphics, textX, textY, text.length() * (5 + textScale), 8);
                            break;
                        case 1:
                            if (colorMode == 0) {
                                CanvasUtil.setColor(graphics, color);
                            } else {
                                CanvasUtil.setColor(graphics, 16777215);
                            }
                            for (int ch = 0; ch < text.length(); ch++) {
                                fillRect(graphics, textX + ch * (5 + textScale), textY, 5, 8);
                                if ((short) text.charAt(ch) >= 128) {
                                    for (int k = 0; k < fontFrameMap.length; k += 2) {
                                        if (fontFrameMap[k] == (short) text.charAt(ch)) {
                                            fontSprite.setFrame(fontFrameMap[k + 1]);
                                        }
                                    }
                                } else if (fontSprite != null) {
                                    fontSprite.setFrame((byte) text.charAt(ch) - 32);
                                }
                                if (fontSprite != null) {
                                    fontSprite.setPosition(textX + ch * (5 + textScale), textY);
                                    fontSprite.paint(graphics);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    blinkTime = System.currentTimeMillis() + 100L;
                    blinkCount++;
                }
                // Finishes after 30 toggles, returning 1 and resetting for the next string.
                if (blinkCount == 30) {
                    blinkCount = 0;
                    textReset = 1;
                    return 1;
                }
                return 0;
            case 2:
                // typeTime is set to the current time, so the next character waits until the clock
                // moves on; in practice one character per call.
                if (typeTime < System.currentTimeMillis()) {
                    if (typeIndex < text.length()) {
                        fillRect(graphics, textX + typeIndex * (5 + textScale), textY, 5, 8);
                        if ((short) text.charAt(typeIndex) >= 128) {
                            for (int k = 0; k < fontFrameMap.length; k += 2) {
                                if (fontFrameMap[k] == (short) text.charAt(typeIndex) && fontSprite != null) {
                                    fontSprite.setFrame(fontFrameMap[k + 1]);
                                }
                            }
                        } else if (fontSprite != null) {
                            fontSprite.setFrame((byte) text.charAt(typeIndex) - 32);
                        }
                        if (fontSprite != null) {
                            fontSprite.setPosition(textX + typeIndex * (5 + textScale), textY);
                            fontSprite.paint(graphics);
                        }
                        typeIndex++;
                        typeTime = System.currentTimeMillis();
                        return 0;
                    }
                    // Returns 1 on the call after the last character is typed.
                    textReset = 1;
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Example: row 23 with 5 px rows and originY 4 is y 119.
     */
    private static int rowY(int row) {
        return row * cellHeight + originY;
    }

    private static int columnX(int column) {
        return column * cellWidth + originX;
    }

    /**
     * Shifts the key history left, appends the new key, and checks whether the history ends with
     * any cheat sequence; a match on entry 1 makes the cannon invincible.
     */
    private static void storeInputKey(int key) {
        int i;
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte) key;
        for (int code = 0; code < cheatSequence.length; code++) {
            int match;
            // Compares the sequence with the same number of newest keys; match ends at the first
            // difference.
            for (match = 0; match < cheatSequence[code].length && cheatSequence[code][match] == keyHistory[keyHistory.length - cheatSequence[code].length + match]; match++) {}
            if (match == cheatSequence[code].length) {
                switch (code) {
                    case 1:
                        cheatInvincible = 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every key goes into the history; fire or up shoots only while the cannon is active and not
     * hit, paused or game over.
     */
    public static void gameKeyPressed(int key) {
        storeInputKey(key);
        if (active != 0 && cannonHit != 1 && gameOver != 1 && pauseFlag != 1) {
            if (KeyInput.isFire(key) || KeyInput.isUp(key)) {
                fire();
            }
            return;
        }
    }

    // -1 for type, column or start row picks them at random; target row -1 lets the bomb fall to the ground
    private static void dropBomb(int type, int column, int startRow, int targetRow) {
        // No bomb while the cannon is inactive or during the pass after a drop.
        if (active != 0 && dropped != 1) {
            int bombY = 0;
            // Bombs are spaced by bombDelay frames counted in bombTimer.
            if (bombTimer > bombDelay) {
                int bombType;
                if (type != -1) {
                    bombType = type;
                } else {
                    // Rejects 3, leaving 0, 1 or 2.
                    while ((bombType = random.nextInt() & 3) == 3) {}
                }
                int bombColumn;
                if (column != -1) {
                    bombColumn = column;
                } else if (demo == 1) {
                    bombColumn = column;
                } else {
                    // Picks a random column below 16 and retries until it is a real column.
                    while ((bombColumn = random.nextInt() & 0xf) >= columns || bombColumn < 0) {}
                }
                if (startRow == -1) {
                    // Starts at the bottom row of the column and goes up one row at a time to the
                    // lowest living invader; with 9 columns and column 2 it checks cells 38, 29,
                    // 20, 11 and 2.
                    for (int index = invaders.length - (columns - bombColumn); index >= 0; index -= columns) {
                        if (invaders[index] != null) {
                            bombY = invaders[index].y;
                            break;
                        }
                    }
                    // No invader left in that column: no bomb.
                    if (bombY == 0) {
                        return;
                    }
                } else {
                    bombY = startRow;
                }
                // Uses the first free slot; with all three in use nothing is added, but the delay
                // below is still drawn again.
                int slot = 0;
                while (slot < bombs.length) {
                    if (bombs[slot] != -1) {
                        slot += 6;
                        continue;
                    }
                    bombs[slot] = bombType;
                    // A fixed column outside the demo is a text grid column, e.g. column 11 with
                    // originX 18 and 7 px cells gives 18 + 77 + 2 = 97; otherwise it is centered
                    // in an invader column.
                    if (column != -1 && demo == 0) {
                        bombs[slot + 1] = originX + bombColumn * cellWidth + (cellWidth - 3) / 2;
                    } else {
                        bombs[slot + 1] = gridOffsetX + bombColumn * (14 + columnGap) + gridLeft + (14 + columnGap) / 2;
                    }
                    // A given start row is a text grid row; otherwise the y of the lowest invader
                    // is used.
                    if (startRow != -1) {
                        bombs[slot + 2] = originY + bombY * cellHeight;
                    } else {
                        bombs[slot + 2] = bombY;
                    }
                    if (targetRow != -1) {
                        targetRow = originY + targetRow * cellHeight;
                    }
                    bombs[slot + 3] = targetRow;
                    bombs[slot + 4] = 0;
                    bombs[slot + 5] = 0;
                    break;
                }
                // Draws 0 to 31 and retries until it is above shieldHeight + 1 and at most 30;
                // with 16-line shields the delay is 18 to 30 frames.
                do {
                    bombDelay = random.nextInt() & 0x1f;
                } while (bombDelay <= shieldHeight + 1 || bombDelay > 30);
                bombTimer = 0;
                return;
            }
            return;
        }
    }

    /**
     * Moves every live bomb one pixel down, redrawing it in its band color and animating it, and
     * resolves hits on the shot, shields, cannon and ground. Returns 1 only when an aimed bomb or
     * a ground blast finishes; any event returns at once, so later slots wait for the next call.
     */
    private static byte updateBombs(Graphics graphics) {
        if (active == 0) {
            return 0;
        }
        for (int slot = 0; slot < bombs.length; slot += 6) {
            int type;
            if ((type = bombs[slot]) != -1) {
                int bombX = bombs[slot + 1];
                int bombY = bombs[slot + 2];
                int targetY = bombs[slot + 3];
                int age;
                // The first ten pixels of fall stay hidden, so the bomb appears to come out from
                // under the invader; only a visible bomb has an image to erase.
                if ((age = bombs[slot + 4]) > 9) {
                    if (blackBackground == 1) {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, bombX, bombY - 1, 3, 7);
                    } else if (bombY < backgroundTop + 1) {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, bombX, bombY - 1, 3, 7);
                    } else {
                        graphics.setClip(bombX, bombY - 1, 3, 7);
                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // During the drop pass invaders may have moved under a bomb; they are repainted.
                if (dropped == 1) {
                    for (int i = 0; i < invaders.length; i++) {
                        if (invaders[i] != null && bombSprite.collidesWith(invaders[i])) {
                            invaders[i].setFrame(invaders[i].frame);
                            invaders[i].paint(graphics);
                        }
                    }
                }
                bombSprite.setPosition(bombX, bombY);
                int shade = 0;
                switch (colorAt(bombY)) {
                    case 65280:
                        shade = 0;
                        break;
                    case 65535:
                        shade = 0;
                        break;
                    case 16711680:
                        shade = 3;
                        break;
                    case 16711935:
                        shade = 2;
                        break;
                    case 16776960:
                        shade = 1;
                        break;
                    case 16777215:
                        shade = 4;
                        break;
                    default:
                        break;
                }
                // Frame = type * 9 + shade * 27 + animation offset; type 1 in band 2 at offset 6
                // gives 9 + 54 + 6 = 69.
                if (type == 0) {
                    bombSprite.setFrame(type * 9 + shade * 27 + bombFrames0[bombs[slot + 5]]);
                    if (++bombs[slot + 5] >= bombFrames0.length) {
                        bombs[slot + 5] = 0;
                    }
                } else if (type == 1) {
                    bombSprite.setFrame(type * 9 + shade * 27 + bombFrames1[bombs[slot + 5]]);
                    if (++bombs[slot + 5] >= bombFrames1.length) {
                        bombs[slot + 5] = 0;
                    }
                } else {
                    bombSprite.setFrame(type * 9 + shade * 27 + bombFrames2[bombs[slot + 5]]);
                    if (++bombs[slot + 5] >= bombFrames2.length) {
                        bombs[slot + 5] = 0;
                    }
                }
                if (age > 9) {
                    bombSprite.paint(graphics);
                }
                int nextY = bombY + 1;
                // Runs once per call, advancing the bomb one pixel after checking its new
                // position.
                while (bombs[slot + 2] < nextY) {
                    int currentY = bombs[slot + 2];
                    int currentAge = bombs[slot + 4];
                    bombSprite.setPosition(bombX, currentY);
                    if (targetY != -1) {
                        // An aimed bomb explodes at its target row; the slot is freed only when
                        // the two-call blast has finished.
                        if (currentY >= targetY) {
                            if (groundBlast(graphics, bombX, targetY) == 1) {
                                bombs[slot] = -1;
                                return 1;
                            }
                            return 0;
                        }
                    } else {
                        if (redrawOverlaps == 1) {
                            for (int i = 0; i < columns * 5; i++) {
                                if (invaders[i] != null && currentAge > 9 && bombSprite.collidesWith(invaders[i])) {
                                    invaders[i].setFrame(invaders[i].frame);
                                    invaders[i].paint(graphics);
                                }
                            }
                        }
                        // Bomb and shot cancel: both are erased, the slot freed, and the shot
                        // plays its bomb blast.
                        if (shotActive == 1 && currentAge > 8 && bombSprite.collidesWith(shotSprite)) {
                            if (blackBackground == 1 || nextY - 1 < backgroundTop) {
                                CanvasUtil.setColor(graphics, 0);
                                fillRect(graphics, bombX, nextY - 1, 3, 7);
                                fillRect(graphics, shotSprite.x, shotSprite.y, shotSprite.width, shotSprite.height);
                            } else {
                                graphics.setClip(bombX, nextY - 1, 3, 7);
                                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setClip(shotSprite.x, shotSprite.y, shotSprite.width, shotSprite.height);
                                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            bombSprite.setPosition(-10, -10);
                            bombs[slot] = -1;
                            shotHitBomb = 1;
                            return 0;
                        }
                        // Tests the bomb's bottom line under each of its three columns; the first
                        // shield pixel hit carves a hole and shows a blast centered there.
                        for (int dx = 0; dx < 3; dx++) {
                            if (bombHitsShield(bombX + dx, currentY + 7) == 1) {
                                blastX = bombX + dx - invaderBlastMaskImage.getWidth() / 2;
                                blastY = currentY + 7 - 4;
                                showInvaderBlast(graphics, blastX, blastY);
                                if (currentAge > 8) {
                                    if (blackBackground == 1) {
                                        CanvasUtil.setColor(graphics, 0);
                                        fillRect(graphics, bombX, nextY - 1, 3, 7);
                                    } else if (nextY < backgroundTop + 1) {
                                        CanvasUtil.setColor(graphics, 0);
                                        fillRect(graphics, bombX, nextY - 1, 3, 7);
                                    } else {
                                        graphics.setClip(bombX, nextY - 1, 3, 7);
                                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                                        graphics.setClip(0, 0, screenWidth, screenHeight);
                                    }
                                }
                                bombSprite.setPosition(-10, -10);
                                bombs[slot] = -1;
                                return 0;
                            }
                        }
                        // A hit needs no invincibility, the bomb near the cannon line, no hit
                        // already running, and no invader over the cannon.
                        if (cheatInvincible == 0 && currentY >= cannonY - 7 && bombSprite.collidesWith(cannonSprite) && cannonHit == 0 && invaderOverCannon == 0) {
                            if (vibrateOption == 0) {
                                Vibration.vibrate(500);
                            }
                            cannonHit = 1;
                            redrawHit = 1;
                            bombSprite.setPosition(-10, -10);
                            return 0;
                        }
                        // At the ground the bomb blasts, then the ground pixel under its middle
                        // column is removed: bombX 40 clears pixel 41, bit 6 of byte 5.
                        if (currentY >= groundY - 7) {
                            if (groundBlast(graphics, bombX, currentY - 1) == 1) {
                                if (blackBackground == 1) {
                                    CanvasUtil.setColor(graphics, 0);
                                    fillRect(graphics, bombX + 1, groundY, 1, 1);
                                } else {
                                    graphics.setClip(bombX + 1, groundY, 1, 1);
                                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                                groundBits[(bombX + 1) / 8] &= ~(1 << 7 - (bombX + 1 - (bombX + 1) / 8 * 8));
                                bombSprite.setPosition(-10, -10);
                                bombs[slot] = -1;
                                return 1;
                            }
                            return 0;
                        }
                    }
                    bombs[slot + 2]++;
                    bombs[slot + 4]++;
                }
            }
        }
        return 0;
    }

    /**
     * Erases a bomb blast pixel by pixel using its mask: bit b of a mask line is pixel x + 7 - b.
     * Below backgroundTop the background is redrawn through a one-pixel clip, above it the pixel
     * is filled black.
     */
    private static final void eraseInvaderBlast(Graphics graphics, int x, int y) {
        for (int line = 0; line < bombBlastBits.length; line++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((bombBlastBits[line] >> bit & 1) == 1) {
                    if (y >= backgroundTop) {
                        graphics.setClip(x + 8 - bit - 1, y + line, 1, 1);
                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    } else {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, x + 8 - bit - 1, y + line, 1, 1);
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // erases the previous blast if shown; a non-negative x shows a new one there
    private static void showInvaderBlast(Graphics graphics, int x, int y) {
        // The blast shown before is removed first, with the mask image on a black background or
        // pixel by pixel otherwise, then the invaders near it are repainted.
        if (blastVisible == 1) {
            blastVisible = 0;
            if (blackBackground == 1) {
                CanvasUtil.drawImage(graphics, invaderBlastMaskImage, blastDrawX, blastDrawY, 0);
            } else {
                eraseInvaderBlast(graphics, blastDrawX, blastDrawY);
            }
            redrawBlastedInvaders(graphics);
        }
        if (x >= 0) {
            blastDrawX = x;
            blastDrawY = y;
            blastVisible = 1;
            // gameFrame erases this blast after 4 more frames.
            blastTimer = 4;
            CanvasUtil.drawImage(graphics, invaderBlastImage, blastDrawX, blastDrawY, 0);
            redrawBlastedInvaders(graphics);
        }
    }

    /**
     * Draws the ground once until groundDrawn is cleared, one pixel per bit, removed pixels in
     * black.
     */
    private static void drawGround(Graphics graphics) {
        if (groundDrawn == 0) {
            groundDrawn = 1;
            for (int cell = 0; cell < groundBits.length; cell++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((groundBits[cell] >> bit & 1) == 0) {
                        CanvasUtil.setColor(graphics, 0);
                    } else if (colorMode == 0) {
                        CanvasUtil.setColor(graphics, 16711680);
                    } else {
                        CanvasUtil.setColor(graphics, 16777215);
                    }
                    graphics.drawLine(cell * 8 + (7 - bit), groundY, cell * 8 + (7 - bit), groundY);
                }
            }
        }
    }

    /**
     * Two-call blast: the first call draws it and returns 0, the second waits 30 ms, erases it and
     * returns 1.
     */
    private static byte groundBlast(Graphics graphics, int x, int y) {
        switch (groundBlastPhase ^= 1) {
            case 0:
                {
                    if (colorMode == 0) {
                        CanvasUtil.setColor(graphics, 16711680);
                    } else {
                        CanvasUtil.setColor(graphics, 16777215);
                    }
                    CanvasUtil.drawImage(graphics, invaderBlastImage, x - textScale, y, 0);
                    return 0;
                }
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {}
                if (blackBackground == 1) {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, x - textScale, y, bombBlastImage.getWidth(), bombBlastImage.getHeight());
                } else {
                    graphics.setClip(x - textScale, y, bombBlastImage.getWidth(), bombBlastImage.getHeight());
                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-call blast where shot and bomb met; without its image it ends at once. Drawing and
     * erasing happen only on a black background, and the end parks the shot on the cannon.
     */
    private static byte bombShotBlast(Graphics graphics, int x, int y) {
        if (shotBlastImage == null) {
            return 1;
        }
        switch (bombBlastPhase ^= 1) {
            case 0:
                if (blackBackground == 1) {
                    CanvasUtil.setColor(graphics, colorAt(y));
                    fillRect(graphics, x, y, shotBlastImage.getWidth(), shotBlastImage.getHeight());
                    CanvasUtil.drawImage(graphics, shotBlastImage, x, y, 0);
                }
                return 0;
            case 1:
                if (blackBackground == 1) {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, x, y, shotBlastImage.getWidth(), shotBlastImage.getHeight());
                }
                shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-phase invader explosion that advances only on halfFrame 1, so each phase lasts two
     * gameFrames; the frame follows the color band of its row.
     */
    private static byte invaderExplosion(Graphics graphics, int x, int y) {
        if (halfFrame != 1) {
            return 0;
        }
        switch (explosionPhase ^= 1) {
            case 0:
                {
                    if (blackBackground == 1 || y < backgroundTop) {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, x, y, explosionSprite.width, explosionSprite.height);
                    } else {
                        graphics.setClip(x, y, explosionSprite.width, explosionSprite.height);
                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    int shade = 0;
                    switch (colorAt(y)) {
                        case 65280:
                            shade = 4;
                            break;
                        case 65535:
                            shade = 3;
                            break;
                        case 16711680:
                            shade = 0;
                            break;
                        case 16711935:
                            shade = 2;
                            break;
                        case 16776960:
                            shade = 1;
                            break;
                        case 16777215:
                            shade = 5;
                            break;
                        default:
                            break;
                    }
                    explosionSprite.setFrame(shade);
                    explosionSprite.setPosition(x, y);
                    explosionSprite.paint(graphics);
                    return 0;
                }
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {}
                if (blackBackground == 1 || y < backgroundTop) {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, x, y, explosionSprite.width, explosionSprite.height);
                } else {
                    graphics.setClip(x, y, explosionSprite.width, explosionSprite.height);
                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Erases a shield shot blast pixel by pixel from its mask, like eraseInvaderBlast.
     */
    private static final void eraseShotBlast(Graphics graphics, int x, int y) {
        for (int line = 0; line < shotBlastBits.length; line++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((shotBlastBits[line] >> bit & 1) == 1) {
                    if (y >= backgroundTop) {
                        graphics.setClip(x + 8 - bit - 1, y + line, 1, 1);
                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    } else {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, x + 8 - bit - 1, y + line, 1, 1);
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Two-phase blast where the shot hit a shield, advancing on halfFrame 1 only; the end erases
     * it and parks the shot on the cannon.
     */
    private static byte shieldShotBlast(Graphics graphics, int x, int y) {
        if (halfFrame != 1) {
            return 0;
        }
        switch (shieldBlastPhase ^= 1) {
            case 0:
                if (shieldShotBlastImage != null) {
                    CanvasUtil.drawImage(graphics, shieldShotBlastImage, x, y, 0);
                }
                return 0;
            case 1:
                if (blackBackground == 1) {
                    if (shotBlastMaskImage != null) {
                        CanvasUtil.drawImage(graphics, shotBlastMaskImage, x, y, 0);
                    }
                } else {
                    eraseShotBlast(graphics, x, y);
                }
                shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-phase blast where the shot reached the top, advancing on halfFrame 1 only; the image is
     * filled with the band color behind it.
     */
    private static byte topShotBlast(Graphics graphics, int x, int y) {
        if (halfFrame != 1) {
            return 0;
        }
        switch (topBlastPhase ^= 1) {
            case 0:
                {
                    CanvasUtil.setColor(graphics, colorAt(y));
                    fillRect(graphics, x - textScale, y, topHitImage.getWidth(), topHitImage.getHeight());
                    CanvasUtil.drawImage(graphics, topHitImage, x - textScale, y, 0);
                    return 0;
                }
            case 1:
                CanvasUtil.setColor(graphics, 0);
                fillRect(graphics, x - textScale, y, topHitImage.getWidth(), topHitImage.getHeight());
                shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Repaints invaders whose span covers blastX and whose bottom is at or below blastY, since
     * drawing or erasing the blast may paint over them.
     */
    private static void redrawBlastedInvaders(Graphics graphics) {
        for (int i = 0; i < invaders.length; i++) {
            if (invaders[i] != null && invaders[i].y + 8 >= blastY && invaders[i].x <= blastX && invaders[i].x + 14 >= blastX) {
                invaders[i].setFrame(invaders[i].frame);
                invaders[i].paint(graphics);
            }
        }
    }

    /**
     * Moves the cannon one pixel per frame while a direction is held, within its limits; the demo
     * moves it itself.
     */
    private static void moveCannon() {
        if (active != 0 && cannonHit != 1 && gameOver != 1 && pauseFlag != 1 && demo != 1) {
            // Key state mask 4 moves left, mask 8 moves right.
            if ((KeyInput.state & 4) != 0) {
                if (cannonSpeed < 1) {
                    cannonSpeed++;
                }
                if (cannonX - cannonSpeed > cannonMinX - 1) {
                    cannonX -= cannonSpeed;
                }
            } else if ((KeyInput.state & 8) != 0) {
                if (cannonSpeed < 1) {
                    cannonSpeed++;
                }
                if (cannonX + cannonSpeed < cannonMaxX + 1) {
                    cannonX += cannonSpeed;
                }
            } else {
                cannonSpeed = 0;
            }
            // At either limit the held keys are cleared, so the cannon stops until a key is
            // pressed again.
            if (cannonX == cannonMinX || cannonX == cannonMaxX) {
                KeyInput.state = 0;
            }
            return;
        }
    }

    /**
     * Draws the header and footer texts and the stock; real scores show only in MainCanvas state 5
     * outside the demo, zeros otherwise. Always returns 0.
     */
    private static byte drawHeader(Graphics graphics) {
        textReset = 1;
        displayStr(graphics, "SCORE (1)", -3, 0, 65535, 0, false);
        displayStr(graphics, "HI-SCORE", -2, 0, 255, 0, false);
        if (MainCanvas.state == 5 && demo == 0) {
            displayStr(graphics, new StringBuffer().append(hiScoreText.toString()).append(" ").toString(), -2, 8, 255, 0, false);
            displayStr(graphics, scoreText.toString(), -3, 8, 16777215, 0, false);
        } else {
            displayStr(graphics, "00000 ", -2, 8, 255, 0, false);
            displayStr(graphics, "  00000", -3, 8, 16777215, 0, false);
        }
        if (scoreBlink == 1 && demo == 0) {
            displayStr(graphics, "PLAY PLAYER (1)", -1, -1, 65280, 0, false);
        }
        displayStr(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
        displayStr(graphics, "1", -2, -2, 65535, 0, false);
        drawLives(graphics);
        return 0;
    }

    /**
     * Draws the lives number and one cannon icon per spare life at the bottom left, borrowing
     * cannonSprite and restoring its position and frame table afterwards.
     */
    private static void drawLives(Graphics graphics) {
        short savedX = 0;
        short savedY = 0;
        short[] savedFrames = null;
        if (cannonSprite != null) {
            savedX = cannonSprite.x;
            savedY = cannonSprite.y;
            savedFrames = cannonSprite.frames;
            cannonSprite.setFrames(null);
        }
        displayStr(graphics, String.valueOf(lives), -3, -2, 65535, 0, false);
        if (cannonHit == 1) {
            if (cannonSprite != null) {
                cannonSprite.setFrame(2);
            }
        } else if (cannonSprite != null) {
            cannonSprite.setFrame(0);
        }
        // Slots run to shipStock + 2 or to half the screen width; with 3 lives two icons are drawn
        // and the later slots are cleared.
        for (int i = 0; i < shipStock - 1 + 3 && (cannonSprite == null || 3 * (5 + textScale) + i * cannonSprite.width <= screenWidth / 2); i++) {
            if (i < lives - 1) {
                if (cannonSprite != null) {
                    cannonSprite.setPosition(3 * (5 + textScale) + i * cannonSprite.width, groundY + 1);
                    cannonSprite.paint(graphics);
                }
            } else {
                CanvasUtil.setColor(graphics, 0);
                if (cannonSprite != null) {
                    fillRect(graphics, 3 * (5 + textScale) + i * cannonSprite.width, groundY + 1, cannonSprite.width, cannonSprite.height);
                }
            }
        }
        if (cannonSprite != null) {
            if (savedFrames != null) {
                cannonSprite.setFrames(savedFrames);
            }
            cannonSprite.setPosition(savedX, savedY);
        }
    }

    /**
     * Clears the player line that drawHeader wrote at mid screen, then draws ground and shields.
     */
    private static void drawPlayfield(Graphics graphics) {
        CanvasUtil.setColor(graphics, 0);
        fillRect(graphics, 0, screenHeight / 2 - 4, screenWidth, 8);
        groundDrawn = 0;
        drawGround(graphics);
        drawShields(graphics, -1);
    }

    // shield -1 draws every shield
    private static void drawShields(Graphics graphics, int shield) {
        int line = 0;
        int index;
        int end;
        if (shield != -1) {
            // A single shield covers 48 bytes with 16 lines of 3.
            end = (index = shield * (shieldRowBytes * shieldHeight)) + shieldRowBytes * shieldHeight;
        } else {
            index = 0;
            end = shieldBits.length;
        }
        for (; index < end; index++) {
            int x = shieldLeft + index / (shieldRowBytes * shieldHeight) * shieldSpacing;
            int y = shieldTop + line;
            int bit = 7;
            int px = 0;
            // 22 pixels per line from bit 7 down; index moves to the next byte every 8 pixels and
            // the loop's increment moves past the third byte.
            while (px < 22) {
                if (bit == -1) {
                    bit = 7;
                    index++;
                }
                // A full draw paints every pixel; a single shield only erases its cleared pixels.
                if (shield == -1) {
                    if (blackBackground == 1) {
                        if ((shieldBits[index] >> bit & 1) == 0) {
                            CanvasUtil.setColor(graphics, 0);
                        } else if (colorMode == 0) {
                            CanvasUtil.setColor(graphics, 16711680);
                        } else {
                            CanvasUtil.setColor(graphics, 16777215);
                        }
                        graphics.drawLine(x + px, y, x + px, y);
                    } else if ((shieldBits[index] >> bit & 1) == 0) {
                        if (y >= backgroundTop) {
                            graphics.setClip(x + px, y, 1, 1);
                            CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                        } else {
                            CanvasUtil.setColor(graphics, 0);
                            graphics.drawLine(x + px, y, x + px, y);
                        }
                    } else {
                        CanvasUtil.setColor(graphics, 16711680);
                        graphics.drawLine(x + px, y, x + px, y);
                    }
                } else if (blackBackground == 1) {
                    CanvasUtil.setColor(graphics, 0);
                    if ((shieldBits[index] >> bit & 1) == 0) {
                        graphics.drawLine(x + px, y, x + px, y);
                    }
                } else if (y >= backgroundTop) {
                    graphics.setClip(x + px, y, 1, 1);
                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                } else {
                    CanvasUtil.setColor(graphics, 0);
                    if ((shieldBits[index] >> bit & 1) == 0) {
                        graphics.drawLine(x + px, y, x + px, y);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                px++;
                bit--;
            }
            line++;
            if (line >= shieldHeight) {
                line = 0;
            }
        }
    }

    // fills the shields, cuts their top corners and bottom arch, and sets up the blast masks
    private static void buildShields() {
        // The corner cut shrinks from 4 px to 1 px over the top four lines.
        int inset = 4;
        for (int i = 0; i < shieldBits.length; i++) {
            // All bits set: solid shields.
            shieldBits[i] = -1;
        }
        for (int shield = 0; shield < shieldCount; shield++) {
            int index = 0;
            int bit = 7;
            for (int line = 0; line < 4; line++) {
                int px = 0;
                while (px < 22) {
                    if (px < inset || px >= 22 - inset) {
                        shieldBits[index + shield * (shieldHeight * shieldRowBytes)] &= ~(1 << bit);
                    }
                    // The arch uses the bottom four lines, widening downwards from pixels 7-13 to
                    // pixels 4-16.
                    if (px > 4 + inset - 2 && px < 22 - (4 + inset)) {
                        shieldBits[index + (shieldHeight * shieldRowBytes - 4 * shieldRowBytes) + shield * (shieldHeight * shieldRowBytes)] &= ~(1 << bit);
                    }
                    // After bit 0 the next byte starts at bit 7.
                    if (bit == 0) {
                        bit = 8;
                        index++;
                    }
                    px++;
                    bit--;
                }
                bit = 7;
                inset--;
                index++;
            }
            inset = 4;
        }
        // Mask bits are ORed in, so rebuilding for each wave leaves them unchanged; the bomb mask
        // needs at least 8 lines and the shot mask at least 9.
        bombBlastBits[0] |= 0x20;
        bombBlastBits[1] |= 0x80;
        bombBlastBits[1] |= 8;
        bombBlastBits[2] |= 0x20;
        bombBlastBits[2] |= 0x10;
        bombBlastBits[2] |= 4;
        bombBlastBits[3] |= 0x40;
        bombBlastBits[3] |= 0x20;
        bombBlastBits[3] |= 0x10;
        bombBlastBits[3] |= 8;
        bombBlastBits[4] |= 0x80;
        bombBlastBits[4] |= 0x20;
        bombBlastBits[4] |= 0x10;
        bombBlastBits[4] |= 8;
        bombBlastBits[5] |= 0x40;
        bombBlastBits[5] |= 0x20;
        bombBlastBits[5] |= 0x10;
        bombBlastBits[5] |= 8;
        bombBlastBits[5] |= 4;
        bombBlastBits[6] |= 0x80;
        bombBlastBits[6] |= 0x20;
        bombBlastBits[6] |= 0x10;
        bombBlastBits[6] |= 8;
        bombBlastBits[7] |= 0x40;
        bombBlastBits[7] |= 0x10;
        bombBlastBits[7] |= 4;
        shotBlastBits[0] |= 0x80;
        shotBlastBits[0] |= 8;
        shotBlastBits[0] |= 1;
        shotBlastBits[1] |= 0x20;
        shotBlastBits[1] |= 2;
        shotBlastBits[2] |= 0x40;
        shotBlastBits[2] |= 0x20;
        shotBlastBits[2] |= 0x10;
        shotBlastBits[2] |= 8;
        shotBlastBits[2] |= 4;
        shotBlastBits[2] |= 2;
        shotBlastBits[3] = -1;
        shotBlastBits[4] = -1;
        shotBlastBits[5] = -1;
        shotBlastBits[6] |= 0x40;
        shotBlastBits[6] |= 0x20;
        shotBlastBits[6] |= 0x10;
        shotBlastBits[6] |= 8;
        shotBlastBits[6] |= 4;
        shotBlastBits[6] |= 2;
        shotBlastBits[7] |= 0x20;
        shotBlastBits[7] |= 4;
        shotBlastBits[8] |= 0x80;
        shotBlastBits[8] |= 0x10;
        shotBlastBits[8] |= 1;
    }

    // clears the shield cells an invader overlaps as it marches through them
    private static void eraseShieldUnder(int invader) {
        // Clears from the shield top down to the invader's bottom line.
        int depth = invaders[invader].y + 8 - shieldTop;
        int cleared = 0;
        for (int shield = 0; shield < shieldCount; shield++) {
            int left = shieldLeft + shield * shieldSpacing;
            // Probes the invader's left edge, middle and right edge.
            for (int dx = 0; dx <= 14; dx += 7) {
                if (invaders[invader].x + dx >= left && invaders[invader].x + dx <= left + 22) {
                    for (int cell = 1; cell <= shieldRowBytes; cell++) {
                        // Clears the byte column holding the probe and those to its right: a probe
                        // 10 px into a shield clears bytes 1 and 2.
                        if (invaders[invader].x + dx - left < cell * 8) {
                            for (int index = cell - 1; index < depth * shieldRowBytes + (cell - 1); index += shieldRowBytes) {
                                shieldBits[index + shield * (shieldRowBytes * shieldHeight)] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests whether a bomb pixel lies on a shield pixel; on a hit it carves the bomb blast from 4
     * lines above and returns 1.
     */
    private static byte bombHitsShield(int x, int y) {
        int offset = 0;
        int base = 0;
        int found = 0;
        if (y >= shieldTop && y <= shieldTop + shieldHeight - 1) {
            int shield;
            for (shield = 0; shield < shieldCount; shield++) {
                if (x <= shieldLeft + shield * shieldSpacing + 22 && x >= shieldLeft + shield * shieldSpacing) {
                    offset = x - (shieldLeft + shield * shieldSpacing);
                    base = shield * (shieldRowBytes * shieldHeight);
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                return 0;
            }
            // The right edge pixel 22 has no bit, so it tests pixel 21.
            if (offset == 22) {
                offset--;
            }
            int rowIndex = base + (y - shieldTop) * shieldRowBytes;
            if ((shieldBits[rowIndex + offset / 8] >> 7 - (offset - offset / 8 * 8) & 1) == 1) {
                carveBombBlast(rowIndex - 4 * shieldRowBytes, offset, shield + 1);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same test for the shot, whose shield span ends one pixel earlier and whose blast is carved
     * from 5 lines above.
     */
    private static byte shotHitsShield(int x, int y) {
        int offset = 0;
        int base = 0;
        int found = 0;
        if (y >= shieldTop && y <= shieldTop + shieldHeight - 1) {
            int shield;
            for (shield = 0; shield < shieldCount; shield++) {
                if (x <= shieldLeft + shield * shieldSpacing + 22 - 1 && x >= shieldLeft + shield * shieldSpacing) {
                    offset = x - (shieldLeft + shield * shieldSpacing);
                    base = shield * (shieldRowBytes * shieldHeight);
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                return 0;
            }
            if (offset == 22) {
                offset--;
            }
            int rowIndex = base + (y - shieldTop) * shieldRowBytes;
            if ((shieldBits[rowIndex + offset / 8] >> 7 - (offset - offset / 8 * 8) & 1) == 1) {
                carveShotBlast(rowIndex - 5 * shieldRowBytes, offset, shield + 1);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    // shield is 1-based; bits outside that shield are left alone
    private static void carveBombBlast(int index, int offset, int shield) {
        // Moves the mask left by half its width so it centers on the hit; with an 8 px mask, a hit
        // at pixel 10 carves pixels 6 to 13.
        if (invaderBlastMaskImage != null) {
            offset -= invaderBlastMaskImage.getWidth() / 2;
        }
        int bitInByte = 0;
        int maskBit = 7;
        // A negative offset starts inside the mask, skipping its leftmost bits.
        if (offset < 0) {
            maskBit = 7 + offset;
        }
        for (int line = 0; line < bombBlastBits.length; line++) {
            for (int px = 0; px < 22; px++) {
                // Lines above or below this shield fall outside its byte range and are skipped, so
                // a blast never touches a neighbour.
                if (index >= (shield - 1) * (shieldRowBytes * shieldHeight) && index < shield * (shieldRowBytes * shieldHeight)) {
                    if (px >= offset && px < offset + 8) {
                        if ((bombBlastBits[line] >> maskBit & 1) == 1) {
                            shieldBits[index] &= ~(1 << 7 - bitInByte);
                        }
                        maskBit--;
                    }
                    if (maskBit == -1) {
                        maskBit = 7;
                    }
                }
                if (++bitInByte == 8) {
                    index++;
                    bitInByte = 0;
                }
            }
            bitInByte = 0;
            maskBit = 7;
            if (offset < 0) {
                maskBit = 7 + offset;
            }
            index++;
        }
    }

    /**
     * Carves the shot blast mask, the same way as carveBombBlast.
     */
    private static void carveShotBlast(int index, int offset, int shield) {
        if (shotBlastMaskImage != null) {
            offset -= shotBlastMaskImage.getWidth() / 2;
        }
        int bitInByte = 0;
        int maskBit = 7;
        if (offset < 0) {
            maskBit = 7 + offset;
        }
        for (int line = 0; line < shotBlastBits.length; line++) {
            for (int px = 0; px < 22; px++) {
                if (index >= (shield - 1) * (shieldRowBytes * shieldHeight) && index < shield * (shieldRowBytes * shieldHeight)) {
                    if (px >= offset && px < offset + 8) {
                        if ((shotBlastBits[line] >> maskBit & 1) == 1) {
                            shieldBits[index] &= ~(1 << 7 - bitInByte);
                        }
                        maskBit--;
                    }
                    if (maskBit == -1) {
                        maskBit = 7;
                    }
                }
                if (++bitInByte == 8) {
                    index++;
                    bitInByte = 0;
                }
            }
            bitInByte = 0;
            maskBit = 7;
            if (offset < 0) {
                maskBit = 7 + offset;
            }
            index++;
        }
    }

    /**
     * At the start of a wave blinks the score for three seconds and returns 1 when it stops; after
     * that redraws the score when it changed and raises the high score with it.
     */
    private static byte updateScore(Graphics graphics) {
        if (scoreBlink == 1) {
            // The demo has no score blink and ends it at once.
            if (demo == 1) {
                scoreBlink = 0;
                return 1;
            }
            if (displayStr(graphics, scoreText.toString(), -3, 8, 16777215, 1, false) == 1) {
                scoreBlink = 0;
                return 1;
            }
        } else {
            if (demo == 1) {
                return 0;
            }
            if (scoreCounter != shownScore) {
                shownScore = scoreCounter;
                formatScore();
                displayStr(graphics, scoreText.toString(), -3, 8, 16777215, 0, false);
                if (scoreCounter > hiScore) {
                    newHiScore = 1;
                    hiScore = scoreCounter;
                    hiScoreText.delete(0, 5);
                    // Scores from 100000 show in thousands: 123456 becomes 123K.
                    if (hiScore >= 100000) {
                        hiScoreText.append(new StringBuffer().append(hiScore / 1000).append("K").toString());
                    } else {
                        hiScoreText.append(hiScore);
                    }
                    int length = hiScoreText.length();
                    // Pads with leading zeros to five characters.
                    for (int i = 0; i < 5 - length; i++) {
                        hiScoreText.insert(i, 0);
                    }
                    displayStr(graphics, new StringBuffer().append(hiScoreText.toString()).append(" ").toString(), -2, 8, 255, 0, false);
                }
            }
        }
        return 0;
    }

    /**
     * Example: 370 becomes "00370" and then "  00370" with the two leading spaces the header
     * expects.
     */
    private static void formatScore() {
        scoreText.delete(0, 7);
        if (scoreCounter >= 100000) {
            scoreText.append(new StringBuffer().append(scoreCounter / 1000).append("K").toString());
        } else {
            scoreText.append(scoreCounter);
        }
        int length = scoreText.length();
        for (int i = 0; i < 5 - length; i++) {
            scoreText.insert(i, 0);
        }
        scoreText.insert(0, " ");
        scoreText.insert(1, " ");
    }

    /**
     * Five-digit zero-padded high score with no thousands suffix.
     */
    private static void formatHiScore() {
        hiScoreText.delete(0, 5);
        hiScoreText.append(hiScore);
        int length = hiScoreText.length();
        for (int i = 0; i < 5 - length; i++) {
            hiScoreText.insert(i, 0);
        }
    }

    // moves one invader per call, like the arcade original
    private static void moveInvaders(Graphics graphics) {
        // Finds the grid's extent, moves the next living invader to its place and draws it, ends
        // the wave when none are left, and runs advanceGrid after each full pass.
        if (playing != 0 && cannonHit != 1) {
            lastColumn = -1;
            firstColumn = columns;
            invaderOverCannon = 0;
            topRow = -1;
            bottomRow = -1;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < columns; col++) {
                    int index = row * columns + col;
                    if (invaders[index] != null) {
                        if (col > lastColumn) {
                            lastColumn = col;
                        }
                        // An invader whose next drop reaches the cannon line and that spans the
                        // cannon's center.
                        if (invaders[index].y + 8 + dropStep - 1 >= cannonY && cannonSprite != null && invaders[index].x < cannonX + cannonSprite.width / 2
                                && invaders[index].x + 14 > cannonX + cannonSprite.width / 2) {
                            invaderOverCannon = 1;
                        }
                        if (topRow == -1) {
                            topRow = index / columns;
                        }
                        bottomRow = index / columns;
                    }
                }
                for (int col = columns - 1; col >= 0; col--) {
                    if (invaders[row * columns + col] != null && col < firstColumn) {
                        firstColumn = col;
                    }
                }
            }
            if (lastColumn == -1) {
                waveCleared = 1;
                return;
            }
            passComplete = 0;
            // Skips empty cells left to right, then upwards a row, wrapping to the bottom row; at
            // least one invader is alive here, so the loop ends.
            while (invaders[moveRow * columns + moveColumn] == null) {
                if (moveRow == topRow && moveColumn == lastColumn) {
                    passComplete = 1;
                }
                if (++moveColumn >= columns) {
                    if (--moveRow < topRow) {
                        moveRow = bottomRow;
                    }
                    moveColumn = 0;
                }
            }
            if (moveRow == topRow && moveColumn == lastColumn) {
                passComplete = 1;
            }
            // Position from the grid's offsets, the cell pitch and the grid origin.
            moveX = gridBaseX + gridOffsetX + moveColumn * (14 + columnGap) + gridLeft;
            moveY = gridOffsetY + moveRow * (8 + rowGap) + gridTop;
            if (dropped == 1) {
                // After a drop the strip the invader left above it is erased.
                if (blackBackground == 1 || moveY - dropStep < backgroundTop) {
                    graphics.setColor(0);
                    fillRect(graphics, moveX, moveY - dropStep - extraDrop, 14, dropStep + extraDrop);
                } else {
                    graphics.setClip(moveX, moveY - dropStep - extraDrop, 14, dropStep + extraDrop);
                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            movingIndex = moveRow * columns + moveColumn;
            movingInvader = invaders[movingIndex];
            // An invader whose bottom is inside the shield lines eats the shield under it.
            if (moveY + 8 > shieldTop && moveY + 8 <= shieldTop + shieldHeight) {
                eraseShieldUnder(movingIndex);
            }
            if (blackBackground == 1 || moveY < backgroundTop) {
                CanvasUtil.setColor(graphics, 0);
                fillRect(graphics, movingInvader.x, movingInvader.y, 14, 8);
            } else {
                // When one invader marches fast only 12 px on one side are erased, chosen by
                // direction.
                if (fastMarch == 0) {
                    graphics.setClip(movingInvader.x, movingInvader.y, 14, 8);
                } else if (moveStep < 0) {
                    graphics.setClip(movingInvader.x, movingInvader.y, 12, 8);
                } else {
                    graphics.setClip(movingInvader.x + 2, movingInvader.y, 12, 8);
                }
                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            movingInvader.setPosition(moveX, moveY);
            movingInvader.setFrame(invaderFrame(movingIndex));
            // Flipping the pose makes each move alternate two frames.
            invaderPoses[movingIndex] ^= 1;
            movingInvader.paint(graphics);
            // An invader below the cannon's top ends the cannon.
            if (moveY + 8 > cannonY) {
                redrawHit = 1;
                cannonHit = 1;
                if (vibrateOption == 0) {
                    Vibration.vibrate(500);
                }
            }
            if (passComplete == 1) {
                advanceGrid();
                // Passes shorter than 10 frames let bombs repaint invaders they overlap.
                if (framesSincePass < 10) {
                    redrawOverlaps = 1;
                }
                framesSincePass = 0;
            }
            // Past the last column the cursor moves up a row from the first column, wrapping to
            // the bottom row.
            if (++moveColumn > lastColumn) {
                moveColumn = firstColumn;
                if (--moveRow < topRow) {
                    moveRow = bottomRow;
                }
            }
            return;
        }
    }

    // called after every invader has moved once: steps the grid sideways or drops it at an edge
    private static void advanceGrid() {
        // The last invader speeds up only if it is in one of the two bottom rows.
        if (framesSincePass == 1 && fastMarch == 0) {
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null && i >= columns * 3) {
                    fastMarch = 1;
                    break;
                }
            }
        }
        if (dropped == 1) {
            dropped = 0;
        }
        // With one invader left, moves to the right use 3 px.
        if (framesSincePass == 1 && moveStep > 0 && moveStep != 3) {
            moveStep = 3;
            moveSpeed = 3;
        }
        // Steps sideways while the whole grid stays between gridLeft and its mirror; otherwise it
        // reverses and drops.
        if (gridBaseX + gridOffsetX + firstColumn * (14 + columnGap) + gridLeft + moveStep >= gridLeft && gridBaseX + gridOffsetX + lastColumn * (14 + columnGap) + gridLeft + moveStep <= screenWidth - gridLeft - 14) {
            gridOffsetX += moveStep;
            // The second sideways step in a wave activates the cannon.
            if (++moveCount == 2) {
                active = 1;
            }
            return;
        }
        moveStep *= -1;
        // With one invader left the reversed step is 3 to the right or 2 to the left.
        if (framesSincePass == 1) {
            if (moveStep > 0) {
                moveSpeed = 3;
                moveStep = 3;
            } else {
                moveSpeed = 2;
                moveStep = -2;
            }
        }
        // Small drops return to 8 once past slowDropLimit: with 4 px drops and a limit of 5, the
        // offset 20 gives (20 + 4) / 4 = 6 and switches.
        if (dropStep != 8 && (gridOffsetY + dropStep) / dropStep > slowDropLimit) {
            dropStep = 8;
        }
        extraDrop = 0;
        // When bottom rows were emptied the grid also moves down one row gap per lost row, e.g. 8
        // px from row 4 to row 3 with rowGap 8.
        if (baseDropStep != rowGap && bottomRow != lastBottomRow) {
            extraDrop = (lastBottomRow - bottomRow) * rowGap;
            gridOffsetY += extraDrop;
            lastBottomRow = bottomRow;
        }
        gridOffsetY += dropStep;
        dropped = 1;
    }

    // color of the overlay band at screen height y
    private static int colorAt(int y) {
        // Returns the overlay band color for a screen row: one color in mono mode, the hit color
        // while the cannon is hit, one color above the grid, then bands of one row pitch, and
        // shield and ground colors below.
        if (colorMode == 1) {
            return 16777215;
        }
        if (cannonHit == 1) {
            return 16711680;
        }
        if (y < gridTop) {
            return 16711935;
        }
        int limit = gridTop - 8;
        int color = rowColors.length - 1;
        // Bands start 8 px above gridTop and step one row pitch down, using rowColors from the
        // last entry: with gridTop 47 and rowGap 8, y 47 to 55 uses entry 7.
        for (; limit < shieldTop && color >= 0; limit += rowGap + 8, color--) {
            if (y <= limit) {
                return rowColors[color];
            }
        }
        if (y >= shieldTop) {
            return 16711680;
        }
        return 16776960;
    }

    /**
     * Erases the cannon at its old sprite position and paints it at cannonX.
     */
    private static void drawCannon(Graphics graphics) {
        if (active == 0) {
            return;
        }
        if (blackBackground == 1) {
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
        } else {
            graphics.setClip(cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
            CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        cannonSprite.setPosition(cannonX, cannonY);
        cannonSprite.paint(graphics);
    }

    /**
     * Starts a shot from the cannon's center unless one is in flight or less than 100 ms have
     * passed since the last invader explosion ended.
     */
    private static void fire() {
        if (shotActive != 1 && lastShotTime + 100L <= System.currentTimeMillis()) {
            if (++ufoScoreIndex >= ufoScores.length) {
                ufoScoreIndex = 0;
            }
            if (cannonSprite != null) {
                shotX = cannonX + cannonSprite.width / 2;
            }
            shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
            shotHitInvader = 0;
            shotHitTop = 0;
            shotHitShield = 0;
            shotActive = 1;
            return;
        }
    }

    /**
     * Plays any blast the shot has caused; otherwise moves the shot 4 px up, testing invaders,
     * shields, the saucer and the top.
     */
    private static void updateShot(Graphics graphics) {
        if (shotActive == 0) {
            return;
        }
        if (shotHitInvader == 1) {
            if (invaderExplosion(graphics, shotX, shotY) == 1) {
                if (waveCleared == 1) {
                    nextWave = 1;
                }
                lastShotTime = System.currentTimeMillis();
                shotActive = 0;
                shotHitInvader = 0;
                return;
            }
        } else if (shotHitUfo == 1) {
            if (ufoExplosion(graphics) == 1) {
                shotActive = 0;
                shotHitUfo = 0;
                return;
            }
        } else if (shotHitTop == 1) {
            // A top blast is skipped when it would overlap the grid.
            if (16 + topHitImage.getHeight() > gridTop + gridOffsetY) {
                shotActive = 0;
                shotHitTop = 0;
                shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return;
            }
            if (topShotBlast(graphics, shotX, shotY) == 1) {
                shotActive = 0;
                shotHitTop = 0;
                return;
            }
        } else if (shotHitBomb == 1) {
            if (bombShotBlast(graphics, shotX, shotY) == 1) {
                shotActive = 0;
                shotHitBomb = 0;
                return;
            }
        } else if (shotHitShield == 1) {
            // Centers the shield blast on the shot and places it by how far above the shot the hit
            // was.
            if (shotBlastMaskImage != null && shieldShotBlast(graphics, shotX - shotBlastMaskImage.getWidth() / 2, shotY - 5 - shieldHitOffset) == 1) {
                shotActive = 0;
                shotHitShield = 0;
                return;
            }
        } else {
            // Erases the lower part of the last image, the 4 px the shot has just left.
            if (blackBackground == 1 || shotY + 4 <= backgroundTop) {
                CanvasUtil.setColor(graphics, 0);
                fillRect(graphics, shotX, shotY + 4, 1, 4);
            } else {
                graphics.setClip(shotX, shotY + 4, 1, 4);
                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // Tested before and after moving, so a shot cannot step over an invader.
            if (shotHitsInvader(graphics) == 1) {
                return;
            }
            int shade = 0;
            switch (colorAt(shotY)) {
                case 65280:
                    shade = 4;
                    break;
                case 65535:
                    shade = 3;
                    break;
                case 16711680:
                    shade = 0;
                    break;
                case 16711935:
                    shade = 2;
                    break;
                case 16776960:
                    shade = 1;
                    break;
                case 16777215:
                    shade = 5;
                    break;
                default:
                    break;
            }
            shotSprite.setFrame(shade);
            shotSprite.setPosition(shotX, shotY);
            shotSprite.paint(graphics);
            shotY -= 4;
            // Tests each of the 4 lines the shot crossed, so it cannot pass through thin shield
            // parts.
            for (int dy = 0; dy < 4; dy++) {
                if (shotHitsShield(shotX, shotY - dy) == 1) {
                    shieldHitOffset = dy;
                    CanvasUtil.setColor(graphics, 0);
                    if (blackBackground == 1) {
                        if (shotSprite != null) {
                            fillRect(graphics, shotX, shotY + 4, shotSprite.width, shotSprite.height);
                        }
                    } else {
                        graphics.setClip(shotX, shotY + 4, shotSprite.width, shotSprite.height);
                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    shieldBlastPhase = 1;
                    shotHitShield = 1;
                    return;
                }
            }
            if (shotHitsInvader(graphics) == 1) {
                return;
            }
            if (ufoActive == 1 && ufoSprite != null && shotSprite != null && shotSprite.collidesWith(ufoSprite)) {
                CanvasUtil.setColor(graphics, 0);
                fillRect(graphics, shotX, shotY + 4, 1, 4);
                shotHitUfo = 1;
                ufoActive = 0;
                return;
            }
            // Reaching within 4 px of the saucer's row ends the shot with a top blast.
            if (shotY - 4 <= ufoY) {
                shotHitTop = 1;
                topBlastPhase = 1;
                CanvasUtil.setColor(graphics, 0);
                fillRect(graphics, shotX, shotY + 4, 1, 4);
            }
        }
    }

    /**
     * Removes the first invader the shot touches, moves the shot's position onto it for the
     * explosion and scores 30 for the top row, 20 for rows 1 and 2, 10 below.
     */
    private static final byte shotHitsInvader(Graphics graphics) {
        for (int i = 0; i < columns * 5; i++) {
            if (invaders[i] != null && shotSprite != null && shotSprite.collidesWith(invaders[i])) {
                shotHitInvader = 1;
                explosionPhase = 1;
                if (blackBackground == 1 || shotY + 4 < backgroundTop) {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, shotX, shotY + 4, 1, 4);
                } else {
                    graphics.setClip(shotX, shotY + 4, 1, 4);
                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                shotX = invaders[i].x;
                shotY = invaders[i].y;
                invaders[i] = null;
                if (i < columns) {
                    addScore(30, graphics);
                } else if (i < 3 * columns) {
                    addScore(20, graphics);
                } else {
                    addScore(10, graphics);
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the active saucer 2 px per call and draws it; leaving the screen ends it and restarts
     * the spawn timer.
     */
    private static void moveUfo(Graphics graphics) {
        if (ufoActive != 0 && cannonHit != 1) {
            if (ufoDirection == 0) {
                if (ufoSprite != null && (ufoX -= 2) <= -ufoSprite.width) {
                    ufoActive = 0;
                    ufoTimer = 0;
                }
            } else if (ufoSprite != null && (ufoX += 2) >= screenWidth) {
                ufoActive = 0;
                ufoTimer = 0;
            }
            if (ufoSprite != null) {
                if (cannonHit == 1) {
                    ufoSprite.setFrame(1);
                } else {
                    ufoSprite.setFrame(0);
                }
                ufoSprite.setPosition(ufoX, ufoY);
                ufoSprite.paint(graphics);
            }
            return;
        }
    }

    // steps through the saucer explosion and its score; returns 1 when finished
    private static byte ufoExplosion(Graphics graphics) {
        // Call 1 starts, 2 draws the explosion, 10 erases it, 11 shows and adds the points, 20
        // erases the text and returns 1.
        if (ufoHitFrame != 0) {
            if (ufoHitFrame == 1) {
                if (ufoSprite != null) {
                    if (cannonHit == 1) {
                        ufoSprite.setFrame(3);
                    } else {
                        ufoSprite.setFrame(2);
                    }
                    ufoSprite.paint(graphics);
                }
            } else if (ufoHitFrame == 9) {
                CanvasUtil.setColor(graphics, 0);
                if (ufoSprite != null) {
                    fillRect(graphics, ufoX, ufoY, ufoSprite.width, ufoSprite.height);
                }
            } else if (ufoHitFrame == 10) {
                if (ufoSprite != null) {
                    textReset = 1;
                    // Past the left edge the points are drawn at x 0.
                    if (ufoSprite.x < 0) {
                        displayStr(graphics, String.valueOf(ufoScores[ufoScoreIndex]), 0, ufoY, 16711935, 0, false);
                    } else {
                        displayStr(graphics, String.valueOf(ufoScores[ufoScoreIndex]), ufoSprite.x, ufoY, 16711935, 0,
                                false);
                    }
                }
                addScore(ufoScores[ufoScoreIndex], graphics);
            } else if (ufoHitFrame == 19) {
                CanvasUtil.setColor(graphics, 0);
                if (ufoSprite != null) {
                    if (ufoSprite.x < 0) {
                        fillRect(graphics, 0, ufoSprite.y,
                                String.valueOf(ufoScores[ufoScoreIndex]).length() * (5 + textScale), 8);
                    } else {
                        fillRect(graphics, ufoSprite.x, ufoSprite.y,
                                String.valueOf(ufoScores[ufoScoreIndex]).length() * (5 + textScale), 8);
                    }
                }
                ufoHitFrame = 0;
                ufoX = screenWidth;
                if (ufoSprite != null) {
                    ufoSprite.setPosition(ufoX, ufoY);
                    ufoSprite.setFrame(0);
                }
                ufoTimer = 0;
                return 1;
            }
        }
        ufoHitFrame++;
        return 0;
    }

    /**
     * Plays the cannon's death: after 80 frames takes a life, ends the game if none is left or the
     * invaders are too low, and repaints the playfield.
     */
    private static void cannonDeath(Graphics graphics) {
        if (++deathTimer >= 80) {
            if (--lives == 0 || moveY + 14 >= cannonY) {
                gameOver = 1;
            }
            redrawHit = 1;
            cannonHit = 0;
            deathTimer = 0;
            if (cannonSprite != null) {
                cannonSprite.setSequence(null);
            }
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // A full repaint clears leftover images; on the first one the bombs and shot are cleared
        // and the cannon's death frames start.
        if (redrawHit == 1) {
            redrawHit = 0;
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (blackBackground == 0) {
                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
            }
            drawHeader(graphics);
            drawShields(graphics, -1);
            if (ufoActive == 1) {
                moveUfo(graphics);
                ufoActive = 0;
                ufoTimer = 0;
            } else if (shotHitUfo == 1) {
                // A running saucer explosion is redrawn at the matching stage, then dropped.
                if (ufoHitFrame < 9) {
                    ufoHitFrame = 1;
                } else if (ufoHitFrame < 19) {
                    ufoHitFrame = 10;
                }
                ufoExplosion(graphics);
                ufoHitFrame = 0;
                shotHitUfo = 0;
            } else {
                CanvasUtil.setColor(graphics, 0);
                if (ufoSprite != null) {
                    fillRect(graphics, ufoX, ufoY, ufoSprite.width, ufoSprite.height);
                    ufoX = screenWidth;
                    ufoSprite.setPosition(ufoX, ufoY);
                }
            }
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setFrame(invaderFrame(i));
                    invaders[i].paint(graphics);
                }
            }
            drawLives(graphics);
            groundDrawn = 0;
            drawGround(graphics);
            if (cannonHit == 1) {
                for (int slot = 0; slot < bombs.length; slot += 6) {
                    if (bombs[slot] != -1) {
                        bombSprite.setPosition(-10, -10);
                        bombs[slot] = -1;
                    }
                }
                shotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                blastVisible = 0;
                shotHitInvader = 0;
                shotHitTop = 0;
                shotHitShield = 0;
                shotActive = 0;
                int[] deathSequence = {3, 4};
                if (cannonSprite != null) {
                    cannonSprite.setSequence(deathSequence);
                    cannonSprite.setPosition(cannonX, cannonY);
                }
            }
        }
        if (cannonHit == 1) {
            if (cannonSprite != null) {
                if (blackBackground == 1) {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
                } else {
                    graphics.setClip(cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
                    CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                cannonSprite.paint(graphics);
                // The death frames advance on every other frame.
                if (halfFrame == 0) {
                    cannonSprite.nextFrame();
                    return;
                }
            }
        } else {
            if (blackBackground == 1) {
                CanvasUtil.setColor(graphics, 0);
                if (cannonSprite != null) {
                    fillRect(graphics, cannonX, cannonY, cannonSprite.width, cannonSprite.height);
                }
            } else {
                graphics.setClip(cannonX, cannonY, cannonSprite.width, cannonSprite.height);
                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            // After the death the cannon goes back to the left edge, unless the game is over.
            if (gameOver == 0) {
                cannonX = cannonMinX;
            }
        }
    }

    // frame from the overlay color band, the invader type and its current pose
    private static final byte invaderFrame(int index) {
        // Frame = band * 6 + type * 2 + pose; band 2, type 1, pose 1 gives 15.
        int shade = 0;
        switch (colorAt(invaders[index].y)) {
            case 65280:
                shade = 5;
                break;
            case 65535:
                shade = 4;
                break;
            case 16711680:
                shade = 1;
                break;
            case 16711935:
                shade = 3;
                break;
            case 16776960:
                shade = 2;
                break;
            case 16777215:
                shade = 6;
                break;
            default:
                break;
        }
        return (byte) (shade * 6 + invaderTypes[index] * 2 + invaderPoses[index]);
    }

    /**
     * When shown, redraws the scene after a resume and then hatches the screen with diagonal lines
     * every 2 px.
     */
    public static void drawPaused(Graphics graphics, boolean show) {
        if (!show) {
            return;
        }
        if (MainCanvas.resumed == 1) {
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (blackBackground == 0) {
                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
            }
            textReset = 1;
            displayStr(graphics, "SCORE (1)", -3, 0, 65535, 0, false);
            displayStr(graphics, "HI-SCORE", -2, 0, 255, 0, false);
            if (MainCanvas.state == 5 && demo == 0) {
                displayStr(graphics, new StringBuffer().append(hiScoreText.toString()).append(" ").toString(), -2, 8, 255, 0, false);
                displayStr(graphics, scoreText.toString(), -3, 8, 16777215, 0, false);
            } else {
                displayStr(graphics, "00000 ", -2, 8, 255, 0, false);
                displayStr(graphics, "  00000", -3, 8, 16777215, 0, false);
            }
            displayStr(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
            displayStr(graphics, "1", -2, -2, 65535, 0, false);
            drawLives(graphics);
            if (playing == 1) {
                groundDrawn = 0;
                drawGround(graphics);
                for (int i = 0; i < invaders.length; i++) {
                    if (invaders[i] != null) {
                        invaders[i].setFrame(invaders[i].frame);
                        invaders[i].paint(graphics);
                    }
                }
                drawShields(graphics, -1);
            }
            MainCanvas.resumed = 0;
        }
        // cover the screen with black diagonal lines on every second pixel
        CanvasUtil.setColor(graphics, 0);
        int width = screenWidth;
        int height = screenHeight;
        short start;
        // First diagonals run from the top edge to the left edge while both fit.
        for (start = 0; start < width && start < height; start += 2) {
            graphics.drawLine(start, 0, 0, start);
        }
        short right = (short) (width - 1);
        short bottom = (short) (height - 1);
        // The remaining diagonals run in two parts: full-length lines across the middle, then
        // shortening lines into the bottom right corner.
        if (height >= width) {
            short end = (short) (height / 2 * 2 == height ? height - 1 : height);
            short span = (short) (width - 1);
            short line;
            for (line = start; line < end; line += 2) {
                graphics.drawLine(0, line, right, line - span);
            }
            short shift = (short) (height - width);
            for (short x = (short) (height - line + 1); x <= right; x += 2) {
                graphics.drawLine(x, bottom, right, shift + x);
            }
        } else {
            short end = (short) width;
            short span = (short) (height - 1);
            short line;
            for (line = start; line < end; line += 2) {
                graphics.drawLine(line, 0, line - span, bottom);
            }
            short shift = (short) (width - height);
            for (short x = (short) (line - height + 1); x <= right; x += 2) {
                graphics.drawLine(x, bottom, right, x - shift);
            }
        }
    }

    /**
     * Types GAME OVER one character per call with the cannon's last frame shown; once it is done
     * saves the score, redraws the text and the soft keys, and does nothing more.
     */
    private static void drawGameOver(Graphics graphics) {
        if (gameOverShown == 1) {
            return;
        }
        if (displayStr(graphics, "GAME OVER", -1, gridTop, 255, 2, false) == 0) {
            if (cannonSprite != null) {
                cannonSprite.setFrame(6);
                cannonSprite.setPosition(cannonX, cannonY);
                cannonSprite.paint(graphics);
                cannonSprite.setFrame(0);
                return;
            }
        } else {
            saveScore(graphics);
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, gridTop, screenWidth, 8);
            displayStr(graphics, "GAME OVER", -1, gridTop, 255, 0, false);
            resetSoftKeys();
            drawSoftKeys(graphics, 5);
            gameOverShown = 1;
        }
    }

    /**
     * Redraws ground, shields and invaders after a resume, and the game over text if the game has
     * ended; resumed stays set while MainCanvas is in state 11.
     */
    private static void redrawAfterResume(Graphics graphics) {
        if (MainCanvas.state != 11) {
            resumed = 0;
        }
        if (playing == 1) {
            groundDrawn = 0;
            drawGround(graphics);
            drawShields(graphics, -1);
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setFrame(invaders[i].frame);
                    invaders[i].paint(graphics);
                }
            }
        }
        if (gameOver == 1) {
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, gridTop, screenWidth, 8);
            displayStr(graphics, "GAME OVER", -1, gridTop, 255, 0, false);
            drawSoftKeys(graphics, 5);
        }
    }

    /**
     * Adds points outside the demo and gives a cannon at each extendScore step below four steps:
     * with 1000, lives come at 1000, 2000 and 3000 only.
     */
    private static void addScore(int points, Graphics graphics) {
        if (demo == 1) {
            return;
        }
        scoreCounter += points;
        if (scoreCounter >= nextExtend && scoreCounter < extendScore * 4) {
            lives++;
            nextExtend += extendScore;
            drawLives(graphics);
        }
    }

    /**
     * Runs gameFrame and, if it went ahead, a second non-full one, so each call moves the game two
     * steps. Always returns false.
     */
    public static boolean drawGame(Graphics graphics, boolean full) {
        if (!gameFrame(graphics, full)) {
            return false;
        }
        for (int i = 0; i < 1; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            gameFrame(graphics, false);
        }
        return false;
    }

    /**
     * One game step: cannon, optional full redraw, timers, saucer spawn, demo script and score
     * blink, then either the death, the game over, the next wave or the normal update of shot,
     * bombs, invaders, cannon, blast and saucer. Returns false only when the demo ends the frame.
     */
    private static boolean gameFrame(Graphics graphics, boolean full) {
        if (++halfFrame > 1) {
            halfFrame = 0;
        }
        moveCannon();
        if (full || redrawAll == 1) {
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (blackBackground == 0) {
                CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
            }
            drawHeader(graphics);
            if (resumed == 1) {
                redrawAfterResume(graphics);
            }
            redrawAll = 0;
        }
        framesSincePass++;
        bombTimer++;
        // Equality means a saucer in flight cannot trigger another, as the timer runs past the
        // threshold until reset; with 9 columns a saucer comes after 15 * 45 = 675 frames.
        if (ufoSprite != null && ++ufoTimer == ufoDelay * (columns * 5) && gameOver == 0) {
            // Without room above the grid the timer restarts.
            if (ufoY + ufoSprite.height < gridTop + gridOffsetY) {
                do {
                    ufoDirection = (byte) (random.nextInt() & 1);
                } while (ufoDirection != 0 && ufoDirection != 1);
                if (ufoDirection == 0) {
                    ufoX = screenWidth;
                } else {
                    ufoX = -ufoSprite.width;
                }
                ufoSprite.setPosition(ufoX, ufoY);
                ufoScoreIndex = 0;
                ufoActive = 1;
            } else {
                ufoTimer = 0;
            }
        }
        // During the demo's last step the normal update stops.
        if (demo == 1 && playDemo(graphics) == 1) {
            return false;
        }
        if (updateScore(graphics) == 1) {
            drawPlayfield(graphics);
            playing = 1;
        }
        if (cannonHit == 1) {
            cannonDeath(graphics);
        } else if (gameOver == 1) {
            drawGameOver(graphics);
        } else if (nextWave == 1 && halfFrame == 1) {
            setupWave(++levelCount);
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {}
            redrawAll = 1;
        } else {
            // Bombs are tried every other frame; the demo drops its own.
            if (halfFrame == 0 && demo == 0) {
                dropBomb(-1, -1, -1, -1);
            }
            updateShot(graphics);
            updateBombs(graphics);
            moveInvaders(graphics);
            drawCannon(graphics);
            if (blastVisible == 1 && blastTimer-- <= 0) {
                showInvaderBlast(graphics, -1, -1);
            }
            if (demo == 0 && ufoFrameCounter == 3) {
                moveUfo(graphics);
            }
            if (++ufoFrameCounter > 3) {
                ufoFrameCounter = 1;
            }
        }
        if (demo == 0 && gameOver == 0) {
            drawSoftKeys(graphics, 5);
        }
        return true;
    }

    // scripted cannon moves and shots of the attract mode demo
    private static byte playDemo(Graphics graphics) {
        if (active == 0) {
            return 0;
        }
        switch (demoStep) {
            case 0:
                if (cannonSprite != null && cannonX < shieldLeft + shieldSpacing + 22) {
                    cannonX++;
                    break;
                }
                dropBomb(2, columns - 1 - 1, -1, -1);
                fire();
                demoStep++;
                break;
            case 1:
                if (cannonX > screenWidth / 4) {
                    cannonX--;
                    break;
                }
                dropBomb(1, columns - 1 - 6, -1, -1);
                fire();
                demoStep++;
                break;
            case 2:
                if (cannonX < screenWidth / 4 * 3) {
                    cannonX++;
                    break;
                }
                dropBomb(2, columns - 1 - 1, -1, -1);
                fire();
                demoStep++;
                break;
            case 3:
                if (cannonSprite != null && cannonX > screenWidth / 2 - cannonSprite.width / 2) {
                    cannonX--;
                    break;
                }
                fire();
                demoStep++;
                break;
            case 4:
                if (cannonX > cannonMinX) {
                    cannonX--;
                    break;
                }
                if (wipe(graphics) == 1) {
                    // Demo screen 3 leads to insert coin screen 4, demo screen 6 to screen 7.
                    if (screen == 3) {
                        setScreen(4);
                    } else {
                        setScreen(7);
                    }
                    demo = 0;
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    // shows the soft key labels, then slides them off after a delay; returns 1 once they are gone
    private static byte drawSoftKeys(Graphics graphics, int mode) {
        // Labels hold for 2500 ms, then slide down one pixel every 125 ms; once past the box
        // height, 8 + 2 * textScale, it returns 1. With textScale 2 that is 13 steps, 4125 ms
        // after the reset.
        int step = 0;
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - softKeyStartTime) > 2500L) {
            step = (int) ((elapsed - 2500L) / 125L);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (step != 0) {
            // Before each slid redraw, the area under the labels is restored as each screen needs:
            // mode 5 the game, 3 the title or attract, 4 help pages, 10 options, 12 menu, 13 help
            // menu.
            if (step < MainCanvas.fontHeight || softKeyDrawn == 1) {
                softKeyDrawn = 0;
                if (mode == 5) {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, MainCanvas.commandX, MainCanvas.commandY - 2 * textScale, MainCanvas.pauseWidth + 10, 8 + 2 * textScale);
                    if (colorMode == 0) {
                        CanvasUtil.setColor(graphics, 16711680);
                    } else {
                        CanvasUtil.setColor(graphics, 16777215);
                    }
                    if (blackBackground == 0) {
                        graphics.setClip(MainCanvas.commandX, MainCanvas.commandY - 2 * textScale, MainCanvas.pauseWidth + 10, 8 + 2 * textScale);
                        CanvasUtil.drawImage(graphics, backgroundImage, 0, backgroundTop, 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (playing == 1) {
                        graphics.setClip(MainCanvas.commandX, MainCanvas.commandY - 2 * textScale, MainCanvas.pauseWidth + 10, 8 + 2 * textScale);
                        graphics.drawLine(0, groundY, screenWidth, groundY);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    textReset = 1;
                    displayStr(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
                    displayStr(graphics, "1", -2, -2, 65535, 0, false);
                } else if (mode != 10 && mode != 13 && mode != 12) {
                    if (mode == 3) {
                        if (screen != 1) {
                            CanvasUtil.setColor(graphics, 0);
                            fillRect(graphics, 0, screenHeight - 8 - 2 * textScale, screenWidth, 8 + 2 * textScale);
                            drawLives(graphics);
                            displayStr(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
                            displayStr(graphics, "1", -2, -2, 65535, 0, false);
                        } else {
                            CanvasUtil.setColor(graphics, 0);
                            fillRect(graphics, 0, screenHeight - 8 - 2 * textScale, screenWidth, 8 + 2 * textScale);
                            graphics.setClip(0, screenHeight - 8 - 2 * textScale, screenWidth, 8 + 2 * textScale);
                            CanvasUtil.drawImage(graphics, logoImage, 0, logoY, 1);
                        }
                    } else if (mode == 4) {
                        CanvasUtil.setColor(graphics, 0);
                        fillRect(graphics, 0, screenHeight - 8 - 2 * textScale, screenWidth, 8 + 2 * textScale);
                        displayStr(graphics, "%", columnX(0), screenHeight - 8, 65280, 0, false);
                        displayStr(graphics, "&", columnX(19), screenHeight - 8, 65280, 0, false);
                        displayStr(graphics,
                                new StringBuffer().append("<").append(page).append("/").append(pageCount).append(">").toString(),
                                -1, screenHeight - 8, 65280, 0, false);
                    }
                } else {
                    CanvasUtil.setColor(graphics, 0);
                    fillRect(graphics, 0, screenHeight - 8 - 2 * textScale, screenWidth, 8 + 2 * textScale);
                    if (mode == 10) {
                        if (vibrateOption == 0) {
                            displayStr(graphics, Strings.get("on"), -2, 35, 16777215, 0, true);
                        } else {
                            displayStr(graphics, Strings.get("off"), -2, 35, 16777215, 0, true);
                        }
                    }
                    if (mode == 12) {
                        if (!MainCanvas.noAds) {
                            if (rowY(36) + 8 >= screenHeight - 8 - 2 * textScale) {
                                displayStr(graphics, Strings.get("title"), -1, 36, 65280, 0, true);
                            }
                        } else if (rowY(33) + 8 >= screenHeight - 8 - 2 * textScale) {
                            displayStr(graphics, Strings.get("title"), -1, 33, 65280, 0, true);
                        }
                    }
                }
                groundDrawn = 0;
            }
            if (step > 8 + 2 * textScale) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (mode == 5) {
                    drawGround(graphics);
                }
                softKeyMeasured = 0;
                return 1;
            }
            // In the game, labels are not drawn again once sliding has begun.
            softKeyDone = 1;
        }
        if (mode == 5 && softKeyDone == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return 0;
        }
        if (mode == 5) {
            if (gameOver == 0) {
                drawSoftKeyLabels(graphics, null, MainCanvas.pauseLabel, step);
            } else {
                drawSoftKeyLabels(graphics, MainCanvas.titleLabel, MainCanvas.retryLabel, step);
            }
        } else if (mode != 10 && mode != 13 && mode != 4) {
            if (mode == 12) {
                drawSoftKeyLabels(graphics, null, MainCanvas.exitLabel, step);
            } else if (mode == 3) {
                if (screen == 1) {
                    drawSoftKeyLabels(graphics, MainCanvas.exitLabel, MainCanvas.menuLabel, step);
                } else {
                    drawSoftKeyLabels(graphics, MainCanvas.titleLabel, MainCanvas.startLabel, step);
                }
            }
        } else {
            drawSoftKeyLabels(graphics, null, MainCanvas.backLabel, step);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Draws the right label, and the left one if given, in boxes of equal width at the bottom
     * corners, moved down by offset; at most once per resetSoftKeys. A 5-character label with
     * textScale 2 is 5 * 7 - 2 = 33 px, in a 43 px box.
     */
    private static void drawSoftKeyLabels(Graphics graphics, String left, String right, int offset) {
        if (softKeyDrawn == 1) {
            return;
        }
        if (right == null) {
            return;
        }
        if (softKeyMeasured == 0) {
            rightLabelWidth = right.length() * (5 + textScale) - textScale;
            leftLabelWidth = rightLabelWidth;
            softKeyBoxWidth = rightLabelWidth;
            if (left != null && (leftLabelWidth = left.length() * (5 + textScale) - textScale) > softKeyBoxWidth) {
                softKeyBoxWidth = leftLabelWidth;
            }
            softKeyMeasured = 1;
        }
        CanvasUtil.setColor(graphics, 0);
        graphics.fillRect(screenWidth - softKeyBoxWidth - 10, screenHeight - 8 + offset - 2 * textScale, softKeyBoxWidth + 10, 8 + 2 * textScale);
        if (cannonHit == 1 && MainCanvas.state != 11 && colorMode == 0) {
            CanvasUtil.setColor(graphics, 16711680);
        } else {
            CanvasUtil.setColor(graphics, 16777215);
        }
        graphics.drawRect(screenWidth - softKeyBoxWidth - 10, screenHeight - 8 + offset - 2 * textScale, softKeyBoxWidth + 10, 8 + 2 * textScale);
        textReset = 1;
        displayStr(graphics, right, screenWidth - softKeyBoxWidth - 5 + (softKeyBoxWidth - rightLabelWidth) / 2, screenHeight - 8 + offset, 65535, 0, false);
        if (left != null) {
            CanvasUtil.setColor(graphics, 0);
            graphics.fillRect(-1, screenHeight - 8 + offset - 2 * textScale, softKeyBoxWidth + 10, 8 + 2 * textScale);
            CanvasUtil.setColor(graphics, 16777215);
            graphics.drawRect(-1, screenHeight - 8 + offset - 2 * textScale, softKeyBoxWidth + 10, 8 + 2 * textScale);
            textReset = 1;
            displayStr(graphics, left, 5 + (softKeyBoxWidth - leftLabelWidth) / 2, screenHeight - 8 + offset, 65535, 0, false);
        }
        softKeyDrawn = 1;
    }

    /**
     * Restarts the soft key hold and slide, and asks for the labels to be measured and drawn
     * again.
     */
    private static void resetSoftKeys() {
        softKeyStartTime = System.currentTimeMillis();
        softKeyDone = 0;
        softKeyDrawn = 0;
        softKeyMeasured = 0;
        softKeySliding = 1;
    }

    /**
     * Draws the menu heading and items once per change and then animates the cursor; with noAds
     * the fourth item is left out and the last moves up to row 33.
     */
    public static void drawMenu(Graphics graphics, boolean full) {
        if (full || screenDirty == 1) {
            textReset = 1;
            screenDirty = 0;
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            int gap = 0;
            int headerY = 0;
            if (titleImage != null) {
                gap = (rowY(23) - titleImage.getHeight() - 8) / 3;
                headerY = 2 * gap + titleImage.getHeight();
            }
            if (titleImage != null) {
                CanvasUtil.drawImage(graphics, titleImage, screenWidth / 2, gap, 1);
            }
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 65280);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setSequence(null);
                invaderBitmapSprite.setFrame(0);
            }
            fillRect(graphics, screenWidth / 2 - Strings.get("menu").length() * (5 + textScale) / 2 - invaderBitmapSprite.width, headerY, invaderBitmapSprite.width, invaderBitmapSprite.height);
            invaderBitmapSprite.setPosition(screenWidth / 2 - Strings.get("menu").length() * (5 + textScale) / 2 - invaderBitmapSprite.width, headerY);
            invaderBitmapSprite.paint(graphics);
            fillRect(graphics, screenWidth / 2 + Strings.get("menu").length() * (5 + textScale) / 2 - textScale, headerY, invaderBitmapSprite.width, invaderBitmapSprite.height);
            invaderBitmapSprite.setPosition(screenWidth / 2 + Strings.get("menu").length() * (5 + textScale) / 2 - textScale, headerY);
            invaderBitmapSprite.paint(graphics);
            displayStr(graphics, Strings.get("menu"), -1, headerY, 65535, 0, false);
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setFrames(cursorFrames);
            }
            textReset = 1;
            displayStr(graphics, Strings.get("option"), -1, 24, 65280, 0, true);
            displayStr(graphics, Strings.get("stuff"), -1, 27, 65280, 0, true);
            displayStr(graphics, Strings.get("lang"), -1, 30, 65280, 0, true);
            if (!MainCanvas.noAds) {
                displayStr(graphics, Strings.get("gmg"), -1, 33, 65280, 0, true);
                displayStr(graphics, Strings.get("title"), -1, 36, 65280, 0, true);
            } else {
                displayStr(graphics, Strings.get("title"), -1, 33, 65280, 0, true);
            }
            resetSoftKeys();
            switch (menuIndex) {
                case 0:
                    cursorX = screenWidth / 2 - Strings.get("option").length() * (5 + textScale) / 2;
                    break;
                case 1:
                    cursorX = screenWidth / 2 - Strings.get("stuff").length() * (5 + textScale) / 2;
                    break;
                case 2:
                    cursorX = screenWidth / 2 - Strings.get("lang").length() * (5 + textScale) / 2;
                    break;
                case 3:
                    cursorX = screenWidth / 2 - Strings.get("gmg").length() * (5 + textScale) / 2;
                    break;
                case 4:
                    cursorX = screenWidth / 2 - Strings.get("title").length() * (5 + textScale) / 2;
                    break;
                default:
                    cursorX = 0;
                    break;
            }
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setFrames(cursorFrames);
                // Without ads the menu is one row shorter, so rows after the hidden item sit one
                // place higher.
                if (MainCanvas.noAds && menuIndex > 3) {
                    invaderBitmapSprite.setPosition(cursorX - invaderBitmapSprite.width - textScale, rowY(24 + (menuIndex - 1) * 3));
                } else {
                    invaderBitmapSprite.setPosition(cursorX - invaderBitmapSprite.width - textScale, rowY(24 + menuIndex * 3));
                }
            }
        }
        animateCursor(graphics);
        if (softKeySliding == 1 && drawSoftKeys(graphics, 12) == 1) {
            softKeySliding = 0;
        }
    }

    /**
     * Draws the yes and no choices on rows 33 and 36 with the cursor beside the one at
     * MainCanvas.adStage, 1 or 2.
     */
    public static void drawConfirm(Graphics graphics, boolean full) {
        if (full || screenDirty == 1) {
            textReset = 1;
            screenDirty = 0;
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 65280);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setSequence(null);
            }
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setFrames(cursorFrames);
            }
            textReset = 1;
            displayStr(graphics, Strings.get("yes"), -1, 33, 65280, 0, true);
            displayStr(graphics, Strings.get("no"), -1, 36, 65280, 0, true);
            resetSoftKeys();
            switch (MainCanvas.actionCodes[MainCanvas.adStage]) {
                case 47:
                    cursorX = screenWidth / 2 - Strings.get("yes").length() * (5 + textScale) / 2;
                    break;
                case 48:
                    cursorX = screenWidth / 2 - Strings.get("no").length() * (5 + textScale) / 2;
                    break;
                default:
                    cursorX = 0;
                    break;
            }
            if (invaderBitmapSprite != null) {
                invaderBitmapSprite.setFrames(cursorFrames);
                invaderBitmapSprite.setPosition(cursorX - invaderBitmapSprite.width - textScale, rowY(33 + (MainCanvas.adStage - 1) * 3));
            }
        }
        animateCursor(graphics);
    }

    /**
     * Places the cursor two sprite widths left of x.
     */
    public static void placeCursor(int x, int y) {
        if (invaderBitmapSprite != null) {
            invaderBitmapSprite.setFrames(cursorFrames);
            invaderBitmapSprite.setPosition(x - 2 * invaderBitmapSprite.width, y);
        }
    }

    /**
     * In MainCanvas state 46 the cursor flips frames every 150 ms by the clock; otherwise it steps
     * to the next frame every 100 ms. Its cell is filled before each paint.
     */
    public static void animateCursor(Graphics graphics) {
        if (invaderBitmapSprite == null) {
            return;
        }
        if (MainCanvas.state == 46) {
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 65535);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            fillRect(graphics, invaderBitmapSprite.x, invaderBitmapSprite.y, invaderBitmapSprite.width, invaderBitmapSprite.height);
            if (System.currentTimeMillis() % 300L > 150L && System.currentTimeMillis() % 300L < 300L) {
                invaderBitmapSprite.setFrame(1);
            } else {
                invaderBitmapSprite.setFrame(0);
            }
            invaderBitmapSprite.paint(graphics);
            return;
        }
        if (cursorTime < System.currentTimeMillis()) {
            if (colorMode == 0) {
                CanvasUtil.setColor(graphics, 65535);
            } else {
                CanvasUtil.setColor(graphics, 16777215);
            }
            fillRect(graphics, invaderBitmapSprite.x, invaderBitmapSprite.y, invaderBitmapSprite.width, invaderBitmapSprite.height);
            invaderBitmapSprite.nextFrame();
            invaderBitmapSprite.paint(graphics);
            cursorTime = System.currentTimeMillis() + 100L;
        }
    }

    /**
     * Moves the confirm choice, wrapping where actionCodes holds -1: before the first it goes to
     * 2, after the last to 1.
     */
    public static void confirmKey(int key) {
        if (KeyInput.isUp(key)) {
            if (MainCanvas.actionCodes[--MainCanvas.adStage] == -1) {
                MainCanvas.adStage = 2;
            }
        } else if (KeyInput.isDown(key) && MainCanvas.actionCodes[++MainCanvas.adStage] == -1) {
            MainCanvas.adStage = 1;
        }
        screenDirty = 1;
    }

    /**
     * Moves the menu choice with wrap-around over 0 to 4, skipping row 3 when there are no ads.
     */
    public static void menuKey(int key) {
        if (KeyInput.isUp(key)) {
            if (--menuIndex == -1) {
                menuIndex = 4;
            } else if (menuIndex == 3 && MainCanvas.noAds) {
                menuIndex--;
            }
        } else if (KeyInput.isDown(key)) {
            if (++menuIndex == 5) {
                menuIndex = 0;
            } else if (menuIndex == 3 && MainCanvas.noAds) {
                menuIndex++;
            }
        }
        screenDirty = 1;
    }

    /**
     * Draws the three help sections with their items and puts the cursor beside the item of the
     * selected section, using short texts when the long ones are too wide.
     */
    public static void drawHelpMenu(Graphics graphics, boolean full) {
        if (full || screenDirty == 1) {
            screenDirty = 0;
            if (invaderBitmapSprite != null) {
                if (helpSection == 0) {
                    invaderBitmapSprite.setPosition(screenWidth / 2 - Strings.get("gthi").length() * (5 + textScale) / 2 - invaderBitmapSprite.width - textScale, rowY(9));
                } else if (helpSection == 1) {
                    invaderBitmapSprite.setPosition(screenWidth / 2 - Strings.get("gtsd12").length() * (5 + textScale) / 2 - invaderBitmapSprite.width - textScale, rowY(25));
                } else if (helpSection == 2) {
                    invaderBitmapSprite.setPosition(screenWidth / 2 - Strings.get("gtspi2").length() * (5 + textScale) / 2 - invaderBitmapSprite.width - textScale, rowY(34));
                }
            }
            CanvasUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            displayStr(graphics, Strings.get("gthh"), -1, 3, 65280, 0, true);
            displayStr(graphics, Strings.get("gthi"), -1, 9, 16776960, 0, true);
            displayStr(graphics, Strings.get("gtsh"), -1, 16, 65280, 0, true);
            if (Strings.get("gtsdi1").length() * (5 + textScale) >= screenWidth) {
                displayStr(graphics, Strings.get("gtsdi1s"), -1, 22, 16776960, 0, true);
            } else {
                displayStr(graphics, Strings.get("gtsdi1"), -1, 22, 16776960, 0, true);
            }
            displayStr(graphics, Strings.get("gtsd12"), -1, 25, 16776960, 0, true);
            if (Strings.get("gtspi1").length() * (5 + textScale) >= screenWidth) {
                displayStr(graphics, Strings.get("gtspi1s"), -1, 31, 16776960, 0, true);
            } else {
                displayStr(graphics, Strings.get("gtspi1"), -1, 31, 16776960, 0, true);
            }
            displayStr(graphics, Strings.get("gtspi2"), -1, 34, 16776960, 0, true);
            resetSoftKeys();
        }
        drawSoftKeys(graphics, 13);
        animateCursor(graphics);
    }

    /**
     * Up or right goes to the previous section, down or left to the next, wrapping over three.
     */
    public static void helpMenuKey(int key) {
        if (!KeyInput.isUp(key) && !KeyInput.isRight(key)) {
            if ((KeyInput.isDown(key) || KeyInput.isLeft(key)) && ++helpSection == 3) {
                helpSection = 0;
            }
        } else if (--helpSection == -1) {
            helpSection = 2;
        }
        screenDirty = 1;
    }

    /**
     * On entering a section sets its page count (8, the artwork count plus 2, or 6) and draws page
     * 1; soft keys show only on page 1.
     */
    public static void drawHelp(Graphics graphics, boolean full) {
        if (helpReset == 1) {
            helpReset = 0;
            full = true;
            switch (helpSection) {
                case 0:
                    pageCount = 8;
                    break;
                case 1:
                    pageCount = CanvasUtil.getInt("draw", 1, "") + 2;
                    break;
                case 2:
                    pageCount = 6;
                    break;
                default:
                    break;
            }
        }
        CanvasUtil.setColor(graphics, 0);
        if (full) {
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            CanvasUtil.setColor(graphics, 16777215);
            page = 1;
            screenDirty = 1;
        }
        switch (helpSection) {
            case 0:
                drawInstructions(graphics);
                break;
            case 1:
                drawArtwork(graphics);
                break;
            case 2:
                drawAdverts(graphics);
                break;
            default:
                break;
        }
        if (page == 1) {
            drawSoftKeys(graphics, 4);
        }
    }

    /**
     * Draws the current instruction page once per change, loading its images each time: controls,
     * four pages of text with one picture, the score table and an about page, with page arrows and
     * number at the bottom.
     */
    private static void drawInstructions(Graphics graphics) {
        if (screenDirty == 0) {
            return;
        }
        screenDirty = 0;
        CanvasUtil.setColor(graphics, 0);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        switch (page) {
            case 1:
                {
                    if (colorMode == 0) {
                        helpImages[0] = CanvasUtil.loadImage("/help1.png");
                        helpImages[1] = CanvasUtil.loadImage("/help2.png");
                    } else {
                        helpImages[0] = CanvasUtil.loadTintedImage("/help1.png", monoPalette);
                        helpImages[1] = CanvasUtil.loadTintedImage("/help2.png", monoPalette);
                    }
                    if (helpImages[0] != null) {
                        CanvasUtil.drawImage(graphics, helpImages[0], screenWidth / 2, rowY(18), 1);
                    }
                    if (helpImages[1] != null) {
                        CanvasUtil.drawImage(graphics, helpImages[1], screenWidth / 2, rowY(29), 1);
                    }
                    displayStr(graphics, Strings.get("gtcl1"), -1, 2, 65280, 0, true);
                    // Uses the short text when the long one is wider than the 20-column grid.
                    if (Strings.get("gtcl2").length() * (5 + textScale) >= 20 * cellWidth) {
                        displayStr(graphics, Strings.get("gtcl2s"), -1, 6, 16776960, 0, true);
                    } else {
                        displayStr(graphics, Strings.get("gtcl2"), -1, 6, 16776960, 0, true);
                    }
                    displayStr(graphics, Strings.get("gtcr1"), -1, 10, 65280, 0, true);
                    if (Strings.get("gtcr2").length() * (5 + textScale) >= 20 * cellWidth) {
                        displayStr(graphics, Strings.get("gtcr2s"), -1, 14, 16776960, 0, true);
                    } else {
                        displayStr(graphics, Strings.get("gtcr2"), -1, 14, 16776960, 0, true);
                    }
                    displayStr(graphics, Strings.get("gtcf1"), -1, 22, 65280, 0, true);
                    displayStr(graphics, Strings.get("gtcf2"), -1, 26, 16776960, 0, true);
                    helpY = rowY(29) + helpImages[1].getHeight();
                    break;
                }
            case 2:
                if (colorMode == 0) {
                    helpImages[2] = CanvasUtil.loadImage("/help3.png");
                } else {
                    helpImages[2] = CanvasUtil.loadTintedImage("/help3.png", monoPalette);
                }
                if (helpImages[2] != null) {
                    // Text wraps from row 2 and the picture goes right below its last line.
                    CanvasUtil.drawImage(graphics, helpImages[2], screenWidth / 2, helpY = rowY(drawWrapped(graphics, Strings.get("gtg"), 65280, 2)), 1);
                }
                helpY += helpImages[2].getHeight() + 8;
                break;
            case 3:
                if (colorMode == 0) {
                    helpImages[3] = CanvasUtil.loadImage("/help4.png");
                } else {
                    helpImages[3] = CanvasUtil.loadTintedImage("/help4.png", monoPalette);
                }
                if (helpImages[3] != null) {
                    CanvasUtil.drawImage(graphics, helpImages[3], screenWidth / 2, helpY = rowY(drawWrapped(graphics, Strings.get("gtr"), 65280, 2)), 1);
                }
                helpY += helpImages[3].getHeight() + 8;
                break;
            case 4:
                if (colorMode == 0) {
                    helpImages[4] = CanvasUtil.loadImage("/help5.png");
                } else {
                    helpImages[4] = CanvasUtil.loadTintedImage("/help5.png", monoPalette);
                }
                if (helpImages[4] != null) {
                    CanvasUtil.drawImage(graphics, helpImages[4], screenWidth / 2, helpY = rowY(drawWrapped(graphics, Strings.get("gtu"), 65280, 2)), 1);
                }
                helpY += helpImages[4].getHeight() + 24;
                break;
            case 5:
                if (colorMode == 0) {
                    helpImages[5] = CanvasUtil.loadImage("/help6.png");
                } else {
                    helpImages[5] = CanvasUtil.loadTintedImage("/help6.png", monoPalette);
                }
                if (helpImages[5] != null) {
                    CanvasUtil.drawImage(graphics, helpImages[5], screenWidth / 2, helpY = rowY(drawWrapped(graphics, Strings.get("gtn"), 65280, 2)), 1);
                }
                helpY += helpImages[5].getHeight() + 8;
                break;
            case 6:
                if (colorMode == 0) {
                    helpImages[6] = CanvasUtil.loadImage("/help7.png");
                } else {
                    helpImages[6] = CanvasUtil.loadTintedImage("/help7.png", monoPalette);
                }
                if (helpImages[6] != null) {
                    CanvasUtil.drawImage(graphics, helpImages[6], screenWidth / 2, helpY = rowY(drawWrapped(graphics, Strings.get("gtl"), 65280, 2)), 1);
                }
                helpY += helpImages[6].getHeight() + 8;
                break;
            case 7:
                {
                    if (colorMode == 0) {
                        helpImages[7] = CanvasUtil.loadImage("/help8.png");
                        helpImages[8] = CanvasUtil.loadImage("/help9.png");
                        helpImages[9] = CanvasUtil.loadImage("/help10.png");
                        helpImages[10] = CanvasUtil.loadImage("/help11.png");
                    } else {
                        helpImages[7] = CanvasUtil.loadTintedImage("/help8.png", monoPalette);
                        helpImages[8] = CanvasUtil.loadTintedImage("/help9.png", monoPalette);
                        helpImages[9] = CanvasUtil.loadTintedImage("/help10.png", monoPalette);
                        helpImages[10] = CanvasUtil.loadTintedImage("/help11.png", monoPalette);
                    }
                    if (helpImages[7] != null) {
                        CanvasUtil.drawImage(graphics, helpImages[7], columnX(0), rowY(8), 0);
                    }
                    if (helpImages[8] != null) {
                        CanvasUtil.drawImage(graphics, helpImages[8], columnX(0), rowY(12), 0);
                    }
                    if (helpImages[9] != null) {
                        CanvasUtil.drawImage(graphics, helpImages[9], columnX(0), rowY(16), 0);
                    }
                    if (helpImages[10] != null) {
                        CanvasUtil.drawImage(graphics, helpImages[10], columnX(0), rowY(20), 0);
                    }
                    displayStr(graphics, Strings.get("gts"), -1, 2, 16776960, 0, true);
                    displayStr(graphics, new StringBuffer().append("10 ").append(Strings.get("gtp")).toString(), 3, 8, 65280, 0, true);
                    displayStr(graphics, new StringBuffer().append("20 ").append(Strings.get("gtp")).toString(), 3, 12, 65280, 0, true);
                    displayStr(graphics, new StringBuffer().append("30 ").append(Strings.get("gtp")).toString(), 3, 16, 65280, 0, true);
                    displayStr(graphics, "050,100,", 3, 20, 65280, 0, true);
                    displayStr(graphics, new StringBuffer().append("150,200 ").append(Strings.get("gtp")).toString(), 2, 24, 65280, 0,
                            true);
                    helpY = rowY(24);
                    break;
                }
            case 8:
                {
                    displayStr(graphics, "ABOUT", -1, screenHeight / 5, 16777215, 0, false);
                    displayStr(graphics, "INVANNIVERSARY", -1, screenHeight / 5 * 2, 16777215, 0, false);
                    displayStr(graphics, "(C) 2005,2006 ACME", -1, screenHeight / 5 * 3, 16777215, 0, false);
                    displayStr(graphics, "V 1.4.9", -1, screenHeight / 5 * 4, 16777215, 0, false);
                    break;
                }
            default:
                break;
        }
        displayStr(graphics, "%", columnX(0), screenHeight - 8, 65280, 0, false);
        displayStr(graphics, "&", columnX(19), screenHeight - 8, 65280, 0, false);
        displayStr(graphics, new StringBuffer().append("<").append(page).append("/").append(pageCount).append(">").toString(), -1, screenHeight - 8,
                65280, 0, false);
    }

    // word-wraps centered text from the given grid row; returns the row after the last line
    private static int drawWrapped(Graphics graphics, String text, int color, int row) {
        // Each line holds screenWidth / glyph width characters, e.g. 176 / 7 = 25, breaking at the
        // last space that fits; lines are 4 rows apart and the returned row lets callers stack
        // paragraphs.
        int lines = 0;
        int length = text.length();
        int perLine = screenWidth / (5 + textScale);
        int start = 0;
        while (start < length) {
            int lastSpace;
            // Text that fits, or has no space to break at, goes out as one last line.
            if (length <= start + perLine || (lastSpace = text.lastIndexOf(' ', start + perLine)) <= start) {
                displayStr(graphics, text.substring(start), -1, lines * 4 + row, color, 0, true);
                lines++;
                break;
            }
            displayStr(graphics, text.substring(start, lastSpace), -1, lines * 4 + row, color, 0, true);
            start = lastSpace + 1;
            lines++;
        }
        return lines * 4 + row;
    }

    /**
     * Frees the current section's images, then up or right turns to the next page and down or left
     * to the previous with wrap-around; fire or a soft key returns to the help menu.
     */
    public static void helpKey(int key) {
        screenDirty = 1;
        switch (helpSection) {
            case 0:
                for (int i = 0; i < helpImages.length; i++) {
                    helpImages[i] = null;
                }
                break;
            case 1:
                for (int i = 0; i < drawImages.length; i++) {
                    drawImages[i] = null;
                }
                break;
            case 2:
                for (int i = 0; i < advertImages.length; i++) {
                    advertImages[i] = null;
                }
                break;
            default:
                break;
        }
        settleMemory();
        if (!KeyInput.isUp(key) && !KeyInput.isRight(key)) {
            if (!KeyInput.isDown(key) && !KeyInput.isLeft(key)) {
                if (KeyInput.isFire(key) || KeyInput.isSoftKey(key)) {
                    gameMain.openHelpMenu();
                    helpReset = 1;
                }
            } else if (--page == 0) {
                page = pageCount;
            }
        } else if (++page == pageCount + 1) {
            page = 1;
        }
        if (page == 1) {
            resetSoftKeys();
        }
    }

    /**
     * Draws the current artwork page once per change: wrapped text pages or one loaded picture,
     * with page arrows and number at the bottom.
     */
    private static void drawArtwork(Graphics graphics) {
        if (screenDirty == 0) {
            return;
        }
        screenDirty = 0;
        CanvasUtil.setColor(graphics, 0);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        switch (page) {
            case 1:
                {
                    drawWrapped(graphics, Strings.get("gtc"), 65280, 17);
                    break;
                }
            case 2:
                {
                    drawImages[0] = CanvasUtil.loadImage("/draw1.png");
                    CanvasUtil.drawImage(graphics, drawImages[0], screenWidth / 2, 0, 3);
                    break;
                }
            case 3:
                {
                    drawImages[1] = CanvasUtil.loadImage("/draw2.png");
                    CanvasUtil.drawImage(graphics, drawImages[1], screenWidth / 2, 0, 3);
                    break;
                }
            case 4:
                drawImages[2] = CanvasUtil.loadImage("/draw3.png");
                if (drawImages[2] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[2], screenWidth / 2, 0, 3);
                }
                break;
            case 5:
                drawImages[3] = CanvasUtil.loadImage("/draw4.png");
                if (drawImages[3] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[3], screenWidth / 2, 0, 3);
                }
                break;
            case 6:
                {
                    // The second paragraph starts on the row after the first.
                    drawWrapped(graphics, Strings.get("gti"), 65280, drawWrapped(graphics, Strings.get("gtc"), 65280, 17));
                    break;
                }
            case 7:
                drawImages[4] = CanvasUtil.loadImage("/draw5.png");
                if (drawImages[4] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[4], screenWidth / 2, 0, 3);
                }
                break;
            case 8:
                drawImages[5] = CanvasUtil.loadImage("/draw6.png");
                if (drawImages[5] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[5], screenWidth / 2, 0, 3);
                }
                break;
            case 9:
                drawImages[6] = CanvasUtil.loadImage("/draw7.png");
                if (drawImages[6] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[6], screenWidth / 2, 0, 3);
                }
                break;
            case 10:
                drawImages[7] = CanvasUtil.loadImage("/draw8.png");
                if (drawImages[7] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[7], screenWidth / 2, 0, 3);
                }
                break;
            case 11:
                {
                    drawWrapped(graphics, Strings.get("gtpl"), 65280, 17);
                    break;
                }
            case 12:
                drawImages[8] = CanvasUtil.loadImage("/draw9.png");
                if (drawImages[8] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[8], screenWidth / 2, 0, 3);
                }
                break;
            case 13:
                drawImages[9] = CanvasUtil.loadImage("/draw10.png");
                if (drawImages[9] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[9], screenWidth / 2, 0, 3);
                }
                break;
            case 14:
                drawImages[10] = CanvasUtil.loadImage("/draw11.png");
                if (drawImages[10] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[10], screenWidth / 2, 0, 3);
                }
                break;
            case 15:
                drawImages[11] = CanvasUtil.loadImage("/draw12.png");
                if (drawImages[11] != null) {
                    CanvasUtil.drawImage(graphics, drawImages[11], screenWidth / 2, 0, 3);
                }
                break;
            default:
                break;
        }
        displayStr(graphics, "%", columnX(0), screenHeight - 8, 65280, 0, false);
        displayStr(graphics, "&", columnX(19), screenHeight - 8, 65280, 0, false);
        displayStr(graphics, new StringBuffer().append("<").append(page).append("/").append(pageCount).append(">").toString(), -1, screenHeight - 8,
                65280, 0, false);
    }

    /**
     * Draws the current advert page once per change: the page arrows and number first, then
     * wrapped text or one loaded picture centered.
     */
    private static void drawAdverts(Graphics graphics) {
        if (screenDirty == 0) {
            return;
        }
        screenDirty = 0;
        CanvasUtil.setColor(graphics, 0);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        displayStr(graphics, "%", columnX(0), screenHeight - 8, 65280, 0, false);
        displayStr(graphics, "&", columnX(19), screenHeight - 8, 65280, 0, false);
        displayStr(graphics, new StringBuffer().append("<").append(page).append("/").append(pageCount).append(">").toString(), -1, screenHeight - 8,
                65280, 0, false);
        switch (page) {
            case 1:
                {
                    drawWrapped(graphics, Strings.get("gtst"), 65280, drawWrapped(graphics, Strings.get("gtsiII"), 65280, 17));
                    return;
                }
            case 2:
                advertImages[0] = CanvasUtil.loadImage("/advert1.png");
                if (advertImages[0] != null) {
                    CanvasUtil.drawImage(graphics, advertImages[0], screenWidth / 2, screenHeight / 2, 3);
                    return;
                }
                break;
            case 3:
                {
                    drawWrapped(graphics, Strings.get("gtsi"), 65280, 17);
                    drawWrapped(graphics, Strings.get("gtc1"), 65280, 20);
                    drawWrapped(graphics, Strings.get("gtc2"), 65280, 23);
                    return;
                }
            case 4:
                advertImages[1] = CanvasUtil.loadImage("/advert2.png");
                if (advertImages[1] != null) {
                    CanvasUtil.drawImage(graphics, advertImages[1], screenWidth / 2, screenHeight / 2, 3);
                    return;
                }
                break;
            case 5:
                {
                    drawWrapped(graphics, Strings.get("gtf"), 65280, drawWrapped(graphics, Strings.get("gtsiII"), 65280, 17));
                    return;
                }
            case 6:
                advertImages[2] = CanvasUtil.loadImage("/advert3.png");
                if (advertImages[2] != null) {
                    CanvasUtil.drawImage(graphics, advertImages[2], screenWidth / 2, screenHeight / 2, 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the music, puts the game's score on the title without its leading spaces, and writes
     * the high score record when this game set it.
     */
    private static void saveScore(Graphics graphics) {
        if (musicTrack != 5 && musicTrack != -1 && soundPlayer != null) {
            soundPlayer.stop();
        }
        scoreText.delete(0, 2);
        titleTexts[3] = scoreText.toString();
        if (hiScore > bestScore) {
            bestScore = hiScore;
        }
        if (newHiScore == 1) {
            displayStr(graphics, Strings.get("w"), -1, gridTop, 255, 0, false);
            // Same record layout init reads: flag byte 1, then the score.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            try {
                out.writeByte(1);
                out.writeInt(hiScore);
            } catch (Exception e) {}
            CanvasUtil.writeRecord("highscore", byteOut.toByteArray());
            titleTexts[1] = scoreText.toString();
        }
    }

    /**
     * Every rectangle fill goes through here.
     */
    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
}
