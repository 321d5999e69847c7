/*
 * Runs a full-screen MIDP game canvas: the constructor shows the canvas, loads two splash images,
 * creates the InvaderScreen and starts a thread whose run method initializes everything, then
 * loops taking at most one pending key, painting and sleeping to fill frameDelay. All state sits
 * in static fields shared by the system event thread (keyPressed, commandAction, show/hide
 * callbacks) and the loop thread, and the painting and updating flags, checked under a lock, keep
 * a paint and a key handler from running at the same time. A small integer in state chooses which
 * paint branch and key handler run, and setState is the path that changes it while swapping the
 * soft-key Commands. Settings go to and come from a "Cfg" record through loadConfig and
 * saveConfig. Reaching state 8 sets exitRequested, which ends the loop, stops the player and calls
 * destroyApp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so a second instance would share and overwrite the state of the first;
 * the constructor writes its own references into these statics.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Set at the start and end of every paint, including the early-return path, and read by run to
     * stop the player when too long has passed.
     */
    private static long lastPaintTime = 0L;
    public static Init app;
    public static CanvasUtil utils;
    public static InvaderScreen game;
    /**
     * Holds the most recent nonzero key code from keyPressed; zero means nothing is pending, and
     * processKey clears it, so if several presses arrive between two loop iterations only the last
     * one is handled.
     */
    private static int lastKey;
    public static Thread thread;
    private static Font font;
    public static Font menuFont;
    public static int fontHeight;
    public static int pauseWidth;
    public static int returnWidth;
    public static int titleWidth;
    public static KeyInput keyInput;
    public static Vibration alert;
    public static SoundPlayer player;
    public static Strings strings;
    /**
     * Advanced by paintAdScreen and wrapped by the length of grayPalette, so it always stays a
     * valid index into that array.
     */
    private static int frame = 0;
    public static boolean noAds;
    private static String alterText;
    private static String alterImage;
    /**
     * Time the screen painted by paintAdScreen or paintAlterScreen was entered, or its last page
     * turn; tickAdTimer waits 2000 ms after it before stepping the text box.
     */
    private static long lastAdTime;
    /**
     * Time of the last tickAdTimer step; it is refreshed on every call during the 2000 ms hold so
     * the first step comes about one second after the hold ends.
     */
    private static long lastTick;
    private static String url;
    private static String text;
    private static String image;
    /**
     * Indexed by adStage in handleAdKey; it is built only when a gmg-url property exists, where
     * index 1 holds 47 (open the URL) and index 2 holds 48 (leave to state 12).
     */
    public static byte[] actionCodes;
    /**
     * True when the gmg-url property is absent; it switches state 46 between the URL layout drawn
     * by paintAdScreen and the layout drawn by paintAlterScreen.
     */
    private static boolean noUrl;
    private static Image adImage;
    public static TextBox textBox;
    private static Display display;
    public static int width;
    public static int height;
    /**
     * Target milliseconds per loop iteration: 40 outside state 5 and InvaderScreen.frameDelay
     * while state 5 is active.
     */
    private static int frameDelay;
    /**
     * Splash progress percentage in the range 0 to 100; setProgress only ever raises it.
     */
    private static int progress;
    public static int[] grayPalette;
    public static int selectedIndex;
    /**
     * Selection index that paintList last drew, so it can skip redrawing when the selection has
     * not moved.
     */
    private static int lastSelected;
    private static int listTop;
    /**
     * Starts at -1 and is computed by paintList only once, on its first full draw; listTop is
     * computed in the same step.
     */
    private static int lineGap;
    /**
     * Index into actionCodes; setState(46) sets it to 1, and each path that leaves the screen sets
     * it to 2.
     */
    public static int adStage;
    public static String pauseLabel;
    public static String exitLabel;
    public static String returnLabel;
    public static String titleLabel;
    public static String menuLabel;
    public static String backLabel;
    public static String startLabel;
    public static String retryLabel;
    private static Command pauseCommand;
    private static Command exitCommand;
    private static Command returnCommand;
    private static Command titleCommand;
    private static Command menuCommand;
    private static Command backCommand;
    private static Command startCommand;
    private static Command retryCommand;
    private static Command blankCommand;
    /**
     * Current screen number; paint and processKey both switch on it, and setState is the method
     * that assigns it.
     */
    public static int state;
    private static byte initialized;
    private static byte painting;
    private static byte sessionPaused;
    private static byte soundOn;
    private static byte vibrateOn;
    private static byte configLoaded;
    private static byte loadingText;
    private static byte loadRequested;
    /**
     * True from the static initializer until run clears it after the first paint, and again while
     * processKey runs a handler; while it is true paint only calls super.paint.
     */
    public static boolean updating;
    /**
     * Tells the next paint to redraw the whole screen; most paint branches pass it to
     * InvaderScreen and then clear it.
     */
    public static boolean repaintNeeded;
    private static Image logo;
    private static Image progressImage;
    private static long splashStart;
    private static int musicId;
    public static int commandX;
    public static int commandY;
    /**
     * Off-screen buffer from GameCanvas.getGraphics; every paint draws into it and flushGraphics
     * copies it to the display.
     */
    private static Graphics screenGraphics;
    /**
     * Set to 1 by the state 8 paint or key branch; the run loop checks it once per iteration.
     */
    private static byte exitRequested;
    /**
     * Set when the canvas is hidden or shown during state 5 or 11, and cleared when run starts or
     * when setState enters state 5.
     */
    public static byte resumed;
    private static Graphics paintGraphics;
    /**
     * State that the language list returns to: 3 at start-up, changed to 12 by setState the first
     * time the title is entered from state 0, 1 or 2.
     */
    private static byte returnState;
    /**
     * While 1, handleOptionsKey and the back command on state 10 ignore input, so a second confirm
     * cannot start another save.
     */
    private static byte saving;

    /**
     * Takes over the display as soon as it is built; run reads the size and the rest of the set-up
     * from the loop thread.
     */
    public MainCanvas(final Init init, final Display display) {
        // Passing false to GameCanvas keeps game-action key events flowing to keyPressed and
        // keyReleased.
        super(false);
        super.setFullScreenMode(true);
        MainCanvas.utils = new CanvasUtil(this);
        MainCanvas.app = init;
        MainCanvas.display = display;
        display.setCurrent(this);
        // Both splash images are loaded before the loop thread starts so that the first
        // setProgress repaint has something to draw; finishSplash drops them again.
        MainCanvas.logo = CanvasUtil.loadImage("/de1.png");
        MainCanvas.progressImage = CanvasUtil.loadImage("/de2.png");
        MainCanvas.game = new InvaderScreen(this, 0, 0);
        System.gc();
        (MainCanvas.thread = new Thread(this)).start();
    }

    public final void run() {
        // The buffer Graphics is fetched once and reused by every later paint.
        if (MainCanvas.screenGraphics == null) {
            MainCanvas.screenGraphics = this.getGraphics();
        }
        // This first repaint happens while updating is still true, so paint only calls
        // super.paint; the real size is read right after it.
        this.repaint();
        this.serviceRepaints();
        MainCanvas.width = this.getWidth();
        MainCanvas.height = this.getHeight();
        InvaderScreen.setScreenSize(MainCanvas.width, MainCanvas.height);
        // Clearing updating here is what lets paint and processKey do real work, which the
        // setProgress repaints inside initialize depend on.
        MainCanvas.updating = false;
        // commandX and commandY start at the screen corner and are replaced by loadLabels once the
        // label widths are known.
        MainCanvas.commandX = MainCanvas.width;
        MainCanvas.commandY = MainCanvas.height;
        this.initialize();
        MainCanvas.resumed = 0;
        MainCanvas.lastPaintTime = System.currentTimeMillis();
        // Each iteration handles at most one key, paints once and sleeps so the iteration lasts at
        // least frameDelay milliseconds.
        while (MainCanvas.exitRequested == 0) {
            final long frameStart = System.currentTimeMillis();
            this.processKey();
            // Because paint runs on every iteration and also updates lastPaintTime, this only
            // fires when a single iteration, including the key handler just run, has gone more
            // than 6000 ms without a paint.
            if (MainCanvas.lastPaintTime < System.currentTimeMillis() - 6000L) {
                MainCanvas.player.stop();
            }
            this.paint(MainCanvas.screenGraphics);
            final long elapsed = System.currentTimeMillis() - frameStart;
            // Sleeps only for the remainder: with frameDelay 40 and 15 ms of work it sleeps 25 ms,
            // and with 40 ms or more of work it does not sleep.
            if (elapsed < MainCanvas.frameDelay) {
                try {
                    Thread.sleep(MainCanvas.frameDelay - elapsed);
                } catch (Exception ex) {
                }
            }
        }
        // The player is null if the loop ended before initialize created it.
        if (MainCanvas.player != null) {
            MainCanvas.player.stop();
        }
        // Passing false lets the MIDlet refuse the destroy request, as the MIDP destroyApp
        // contract allows.
        MainCanvas.app.destroyApp(false);
    }

    /**
     * Runs once on the loop thread; initialized guards against a second run, and the setProgress
     * calls spread through it move the splash bar as each stage completes.
     */
    private void initialize() {
        if (MainCanvas.initialized == 1) {
            return;
        }
        // Both dimensions must pass a threshold: 240x320 gets the large bold font, 176x208 or
        // 128x160 the medium one, and any screen with a side of 120 or less the small plain one.
        if (MainCanvas.height > 120 && MainCanvas.width > 120) {
            if (MainCanvas.height > 230 && MainCanvas.width > 230) {
                MainCanvas.font = CanvasUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                MainCanvas.font = CanvasUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }
        } else {
            MainCanvas.font = CanvasUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        this.setProgress(0);
        // loadConfig returns 1 only when a complete "Cfg" record was read; the sound, vibration
        // and language choices below depend on it.
        MainCanvas.configLoaded = loadConfig();
        this.setProgress(5);
        (MainCanvas.player = new SoundPlayer(19)).setVolume(40);
        // Sound and vibration are turned on only when a config was loaded and its flag is 1;
        // otherwise they keep their default state.
        if (MainCanvas.configLoaded == 1 && MainCanvas.soundOn == 1) {
            MainCanvas.player.setEnabled(true);
        }
        this.setProgress(10);
        MainCanvas.alert = new Vibration(MainCanvas.display);
        if (MainCanvas.configLoaded == 1 && MainCanvas.vibrateOn == 1) {
            Vibration.setEnabled(true);
        }
        this.setProgress(14);
        this.setProgress(17);
        MainCanvas.keyInput = new KeyInput(this);
        // Any value other than exactly "true", including a missing property, sets noAds.
        if (!"true".equals(MainCanvas.app.getAppProperty("gmg-enabled"))) {
            MainCanvas.noAds = true;
        }
        MainCanvas.alterText = MainCanvas.app.getAppProperty("gmg-alter-text");
        MainCanvas.alterImage = MainCanvas.app.getAppProperty("gmg-alter-image");
        MainCanvas.url = MainCanvas.app.getAppProperty("gmg-url");
        MainCanvas.text = MainCanvas.app.getAppProperty("gmg-text");
        MainCanvas.image = MainCanvas.app.getAppProperty("gmg-image");
        // noAds is also set when none of the alternative text, alternative image and URL
        // properties are present.
        if (MainCanvas.alterText == null && MainCanvas.alterImage == null && MainCanvas.url == null) {
            MainCanvas.noAds = true;
        }
        // A present URL enables the action table used by handleAdKey; with no URL, noUrl sends
        // state 46 to the alternative layout.
        if (MainCanvas.url == null) {
            MainCanvas.noUrl = true;
        } else {
            MainCanvas.actionCodes = new byte[]{-1, 47, 48, -1};
        }
        this.setProgress(42);
        MainCanvas.strings = new Strings("t");
        this.setProgress(49);
        // The saved language index is applied only if it is still within the current item list;
        // otherwise finishSplash shows the language list.
        if (MainCanvas.configLoaded == 1 && MainCanvas.selectedIndex < Strings.count()) {
            Strings.select((String) Strings.getItems().elementAt(MainCanvas.selectedIndex));
        }
        this.setProgress(56);
        this.setProgress(63);
        this.setProgress(70);
        // An exception here is swallowed so that initialization still reaches 100 percent and the
        // splash can end.
        try {
            InvaderScreen.init();
        } catch (Exception ex) {
        }
        // Labels must be loaded before any Command is built, because setCommands reads them when
        // it creates each Command.
        loadLabels();
        CanvasUtil.setFontChar(MainCanvas.font, '>');
        this.setCommandListener(this);
        this.setProgress(100);
        System.gc();
        // paintSplash moves on 1000 ms after this time; it stays 0 until now, which keeps the
        // splash from ending early.
        MainCanvas.splashStart = System.currentTimeMillis();
        // Set last, since processKey ignores all keys and checkSplash does nothing until it is 1.
        MainCanvas.initialized = 1;
    }

    /**
     * Record layout: a flag byte, then int selectedIndex, byte color, byte stock, int extend
     * score, byte music and byte vibration; a zero flag byte counts as no saved settings.
     */
    private static byte loadConfig() {
        final byte[] record;
        if ((record = CanvasUtil.readRecord("Cfg")) == null) {
            return 0;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        byte loaded = 0;
        try {
            // If the record is cut short, the exception is swallowed, fields read so far keep
            // their new values, and the method still returns 0.
            if (dataInputStream.readByte() != 0) {
                MainCanvas.selectedIndex = dataInputStream.readInt();
                InvaderScreen.savedColor = dataInputStream.readByte();
                InvaderScreen.savedStock = dataInputStream.readByte();
                InvaderScreen.savedExtend = dataInputStream.readInt();
                InvaderScreen.savedMusic = dataInputStream.readByte();
                InvaderScreen.savedVibration = dataInputStream.readByte();
                loaded = 1;
            }
        } catch (Exception ex) {
        }
        try {
            dataInputStream.close();
        } catch (Exception ex) {
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception ex) {
        }
        return loaded;
    }

    /**
     * Writes the same layout that loadConfig reads, with flag byte 1, taking the current
     * colorMode, shipStock, extendScore, musicTrack and vibrateOption rather than the saved
     * copies.
     */
    private static void saveConfig() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(MainCanvas.selectedIndex);
            dataOutputStream.writeByte(InvaderScreen.colorMode);
            dataOutputStream.writeByte(InvaderScreen.shipStock);
            dataOutputStream.writeInt(InvaderScreen.extendScore);
            dataOutputStream.writeByte(InvaderScreen.musicTrack);
            dataOutputStream.writeByte(InvaderScreen.vibrateOption);
            // configLoaded becomes 1 only if writeRecord returns without throwing; a failed write
            // is silent and leaves the old record in place.
            CanvasUtil.writeRecord("Cfg", byteArrayOutputStream.toByteArray());
            MainCanvas.configLoaded = 1;
        } catch (Exception ex) {
        }
        try {
            dataOutputStream.close();
        } catch (Exception ex) {
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Progress only moves forward and is capped at 100: from 42 a call with 42 or less is ignored,
     * and a call with 150 stores 100.
     */
    public final void setProgress(final int percent) {
        if (percent <= MainCanvas.progress) {
            return;
        }
        if (percent > 100) {
            MainCanvas.progress = 100;
        } else {
            MainCanvas.progress = percent;
        }
        // serviceRepaints makes the repaint happen now, so the bar updates while initialize is
        // still running on the same thread.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * The stored size is updated for every later layout, and repaintNeeded forces a full redraw on
     * the next paint.
     */
    public final void sizeChanged(final int width, final int height) {
        if (MainCanvas.game != null) {
            InvaderScreen.setScreenSize(width, height);
        }
        MainCanvas.width = width;
        MainCanvas.height = height;
        MainCanvas.repaintNeeded = true;
    }

    /**
     * Maps soft-key Commands to the same work as keys, often by injecting a key code through
     * keyPressed so the handler for the current state runs later on the loop thread.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // Pause is accepted only 2000 ms after InvaderScreen.musicStartTime; earlier, the pause
        // command matches none of the later checks and the method returns doing nothing.
        if (command == MainCanvas.pauseCommand && InvaderScreen.musicStartTime < System.currentTimeMillis() - 2000L) {
            this.setState(11);
            return;
        }
        if (command == MainCanvas.returnCommand) {
            this.keyPressed(262144);
            return;
        }
        // In states 11 and 5 this leaves to the title; in state 3 it injects a key for
        // handleTitleKey; in any other state it is ignored.
        if (command == MainCanvas.titleCommand) {
            if (MainCanvas.state != 11 && MainCanvas.state != 5) {
                if (MainCanvas.state == 3) {
                    this.keyPressed(131072);
                }
                return;
            }
            if (InvaderScreen.cannonHit == 1 || InvaderScreen.gameOver == 1) {
                InvaderScreen.cannonHit = 0;
            }
            if (MainCanvas.state == 11) {
                // Only leaving from the pause screen copies bestScore into hiScore, as
                // handlePauseKey also does.
                InvaderScreen.hiScore = InvaderScreen.bestScore;
            }
            // The screen is set to 1 before setState(3) because setCommands(3) reads
            // InvaderScreen.screen to choose between the exit and menu pair and the title and
            // start pair.
            InvaderScreen.setScreen(1);
            this.setState(3);
            return;
        } else {
            if (command == MainCanvas.startCommand) {
                this.keyPressed(16);
                return;
            }
            if (command == MainCanvas.menuCommand) {
                this.setState(12);
                return;
            }
            // Back returns from state 13 to 12, from 4 or 46 to 13, and on state 10 injects a key
            // for handleOptionsKey unless a save is running.
            if (command == MainCanvas.backCommand) {
                if (MainCanvas.state == 13) {
                    this.setState(12);
                    InvaderScreen.helpSection = 0;
                    return;
                }
                if (MainCanvas.state == 4 || MainCanvas.state == 46) {
                    this.setState(13);
                    InvaderScreen.helpReset = 1;
                    return;
                }
                if (MainCanvas.state == 10) {
                    if (MainCanvas.saving == 1) {
                        return;
                    }
                    this.keyPressed(8);
                    return;
                }
            } else {
                // Retry arrives while state is already 5, so setState(5) inside restart returns
                // early; the explicit setCommands(5) is what replaces the game-over commands.
                if (command == MainCanvas.retryCommand) {
                    this.restart();
                    this.setCommands(5);
                    MainCanvas.repaintNeeded = true;
                    return;
                }
                if (command == MainCanvas.exitCommand) {
                    this.setState(8);
                }
            }
            return;
        }
    }

    /**
     * Starts a fresh game and switches state to gameplay screen.
     */
    private void restart() {
        this.resetGame();
    }

    /**
     * Initializes the game and switches to gameplay state.
     */
    private final void resetGame() {
        // The game is started before setState(5) so that the Commands and frameDelay chosen there
        // see the new game.
        InvaderScreen.startGame();
        this.setState(5);
        // When retrying from a finished game the state is already 5 and setState returns early, so
        // this line is what clears the paused flag in that case.
        MainCanvas.sessionPaused = 0;
    }

    /**
     * Switches to the title screen.
     */
    private void goToTitle() {
        this.showTitle();
    }

    /**
     * Switches to the title screen.
     */
    private final void showTitle() {
        this.setState(3);
    }

    /**
     * Updates the soft-key commands for the given screen state.
     */
    private void setCommands(final int state) {
        // State 5 has two command sets: title and retry once gameOver is 1, otherwise an empty
        // BACK command and pause. Each branch removes the previous Command objects by reference
        // before building new ones; removing a Command that is not present does nothing in MIDP.
        if (state == 5) {
            if (InvaderScreen.gameOver == 1) {
                if (MainCanvas.pauseCommand != null) {
                    this.removeCommand(MainCanvas.pauseCommand);
                }
                if (MainCanvas.blankCommand != null) {
                    this.removeCommand(MainCanvas.blankCommand);
                }
                MainCanvas.titleCommand = new Command(MainCanvas.titleLabel, Command.BACK, 1);
                MainCanvas.retryCommand = new Command(MainCanvas.retryLabel, Command.EXIT, 1);
                this.addCommand(MainCanvas.titleCommand);
                this.addCommand(MainCanvas.retryCommand);
            } else {
                if (MainCanvas.titleCommand != null) {
                    this.removeCommand(MainCanvas.titleCommand);
                }
                if (MainCanvas.returnCommand != null) {
                    this.removeCommand(MainCanvas.returnCommand);
                }
                if (MainCanvas.retryCommand != null) {
                    this.removeCommand(MainCanvas.retryCommand);
                }
                if (MainCanvas.exitCommand != null) {
                    this.removeCommand(MainCanvas.exitCommand);
                }
                if (MainCanvas.menuCommand != null) {
                    this.removeCommand(MainCanvas.menuCommand);
                }
                if (MainCanvas.startCommand != null) {
                    this.removeCommand(MainCanvas.startCommand);
                }
                // commandAction matches no branch for the empty-labelled command, so pressing it
                // has no effect.
                MainCanvas.blankCommand = new Command("", Command.BACK, 1);
                this.addCommand(MainCanvas.blankCommand);
                MainCanvas.pauseCommand = new Command(MainCanvas.pauseLabel, Command.EXIT, 1);
                this.addCommand(MainCanvas.pauseCommand);
            }
        }
        // The pause screen offers title and return; the pause and blank commands from state 5 are
        // removed first.
        if (state == 11) {
            if (MainCanvas.pauseCommand != null) {
                this.removeCommand(MainCanvas.pauseCommand);
            }
            if (MainCanvas.blankCommand != null) {
                this.removeCommand(MainCanvas.blankCommand);
            }
            MainCanvas.titleCommand = new Command(MainCanvas.titleLabel, Command.BACK, 1);
            MainCanvas.returnCommand = new Command(MainCanvas.returnLabel, Command.EXIT, 1);
            this.addCommand(MainCanvas.titleCommand);
            this.addCommand(MainCanvas.returnCommand);
        }
        // The title screen clears every command it may have inherited, then picks its pair from
        // InvaderScreen.screen.
        if (state == 3) {
            if (MainCanvas.titleCommand != null) {
                this.removeCommand(MainCanvas.titleCommand);
            }
            if (MainCanvas.returnCommand != null) {
                this.removeCommand(MainCanvas.returnCommand);
            }
            if (MainCanvas.startCommand != null) {
                this.removeCommand(MainCanvas.startCommand);
            }
            if (MainCanvas.retryCommand != null) {
                this.removeCommand(MainCanvas.retryCommand);
            }
            if (MainCanvas.exitCommand != null) {
                this.removeCommand(MainCanvas.exitCommand);
            }
            if (MainCanvas.menuCommand != null) {
                this.removeCommand(MainCanvas.menuCommand);
            }
            if (MainCanvas.blankCommand != null) {
                this.removeCommand(MainCanvas.blankCommand);
            }
            if (InvaderScreen.screen == 1) {
                MainCanvas.exitCommand = new Command(MainCanvas.exitLabel, Command.BACK, 1);
                MainCanvas.menuCommand = new Command(MainCanvas.menuLabel, Command.EXIT, 1);
                this.addCommand(MainCanvas.exitCommand);
                this.addCommand(MainCanvas.menuCommand);
            } else {
                MainCanvas.titleCommand = new Command(MainCanvas.titleLabel, Command.BACK, 1);
                MainCanvas.startCommand = new Command(MainCanvas.startLabel, Command.EXIT, 1);
                this.addCommand(MainCanvas.titleCommand);
                this.addCommand(MainCanvas.startCommand);
            }
        }
        // blankCommand and exitCommand are both BACK type here, so their placement on the soft
        // keys is left to the device.
        if (state == 12) {
            if (MainCanvas.exitCommand != null) {
                this.removeCommand(MainCanvas.exitCommand);
            }
            if (MainCanvas.menuCommand != null) {
                this.removeCommand(MainCanvas.menuCommand);
            }
            if (MainCanvas.backCommand != null) {
                this.removeCommand(MainCanvas.backCommand);
            }
            if (MainCanvas.blankCommand != null) {
                this.removeCommand(MainCanvas.blankCommand);
            }
            MainCanvas.blankCommand = new Command("", Command.BACK, 1);
            this.addCommand(MainCanvas.blankCommand);
            MainCanvas.exitCommand = new Command(MainCanvas.exitLabel, Command.BACK, 1);
            this.addCommand(MainCanvas.exitCommand);
        }
        // The help, help menu, options and state 46 screens share one layout: an empty BACK
        // command plus the back command.
        if (state == 13 || state == 10 || state == 4 || state == 46) {
            if (MainCanvas.backCommand != null) {
                this.removeCommand(MainCanvas.backCommand);
            }
            if (MainCanvas.exitCommand != null) {
                this.removeCommand(MainCanvas.exitCommand);
            }
            if (MainCanvas.blankCommand != null) {
                this.removeCommand(MainCanvas.blankCommand);
            }
            MainCanvas.backCommand = new Command(MainCanvas.backLabel, Command.BACK, 1);
            MainCanvas.blankCommand = new Command("", Command.BACK, 1);
            this.addCommand(MainCanvas.blankCommand);
            this.addCommand(MainCanvas.backCommand);
        }
        // Only states 0 and 12 lead to state 2 in this class; state 12 carries just the exit and
        // blank commands, so the language list ends up with no commands.
        if (state == 2) {
            if (MainCanvas.exitCommand != null) {
                this.removeCommand(MainCanvas.exitCommand);
            }
            if (MainCanvas.blankCommand != null) {
                this.removeCommand(MainCanvas.blankCommand);
            }
        }
    }

    /**
     * Applies screen transitions and per-state reset logic.
     */
    private void setState(final int state) {
        // Re-entering the current state does nothing at all, which is why retry and resetGame
        // repeat some of the work themselves.
        if (MainCanvas.state == state) {
            return;
        }
        if (state == 5) {
            MainCanvas.sessionPaused = 0;
            MainCanvas.resumed = 0;
        }
        // When KeyInput.hidesCommands is true the Commands are left untouched and the screens rely
        // on keys alone.
        if (!KeyInput.hidesCommands()) {
            this.setCommands(state);
        }
        // The first trip to the title from the splash or the list makes later language picks
        // return to the menu: at launch 0 goes to 2 with returnState 3, the pick goes to 3 and
        // sets 12, and a later 12, 2, pick returns to 12.
        if (state == 3 && (MainCanvas.state == 0 || MainCanvas.state == 2 || MainCanvas.state == 1)) {
            MainCanvas.returnState = 12;
        }
        // The sessionPaused check means pauseGame runs only once per session, even when hideNotify
        // or showNotify already paused it.
        if (state == 11 && MainCanvas.sessionPaused == 0) {
            InvaderScreen.pauseGame();
            MainCanvas.sessionPaused = 1;
        }
        if (state == 2) {
            MainCanvas.loadRequested = 0;
        }
        if (state == 10) {
            MainCanvas.saving = 0;
        } else if (state == 46) {
            // With a URL the image comes from gmg-image, otherwise from gmg-alter-image; an image
            // already loaded is kept.
            MainCanvas.lastAdTime = System.currentTimeMillis();
            final int lineHeight = CanvasUtil.lineHeight(MainCanvas.font);
            if (MainCanvas.adImage == null) {
                if (!MainCanvas.noUrl) {
                    if (MainCanvas.image != null) {
                        MainCanvas.adImage = CanvasUtil.loadImage(MainCanvas.image);
                    }
                } else if (MainCanvas.alterImage != null) {
                    MainCanvas.adImage = CanvasUtil.loadImage(MainCanvas.alterImage);
                }
            }
            // With a URL but no text and no image there is nothing to show, so the URL is opened
            // at once and the state is never set to 46.
            if (!MainCanvas.noUrl && MainCanvas.text == null && MainCanvas.image == null) {
                this.openAdUrl();
                return;
            }
            // The text box is filled only when the branch has text; the value "true" is replaced
            // by the localized "gmt" or "gma" string, and any other value goes through
            // CanvasUtil.toDisplayText.
            if ((MainCanvas.noUrl && MainCanvas.alterText != null) || (!MainCanvas.noUrl && MainCanvas.text != null)) {
                MainCanvas.textBox.clear();
                if (!MainCanvas.noUrl) {
                    MainCanvas.text = MainCanvas.app.getAppProperty("gmg-text");
                    if ("true".equals(MainCanvas.text)) {
                        MainCanvas.text = Strings.get("gmt");
                    } else {
                        MainCanvas.text = CanvasUtil.toDisplayText(MainCanvas.text);
                    }
                    MainCanvas.textBox.setText(MainCanvas.text);
                } else {
                    MainCanvas.alterText = MainCanvas.app.getAppProperty("gmg-alter-text");
                    if ("true".equals(MainCanvas.alterText)) {
                        MainCanvas.alterText = Strings.get("gma");
                    } else {
                        MainCanvas.alterText = CanvasUtil.toDisplayText(MainCanvas.alterText);
                    }
                    MainCanvas.textBox.setText(MainCanvas.alterText);
                }
                // The box starts below the image and, when a URL is present, stops 1.5 line
                // heights above the bottom: with a line height of 16 it ends 24 pixels above the
                // bottom edge.
                MainCanvas.textBox.layout(8, (MainCanvas.adImage == null) ? 0 : MainCanvas.adImage.getHeight(), MainCanvas.width - 8, MainCanvas.height - (MainCanvas.noUrl ? 0 : (lineHeight * 3 / 2)), 0);
            }
            // adStage 1 selects actionCodes[1], 47, so the first confirm on this screen opens the
            // URL.
            MainCanvas.adStage = 1;
        } else if (state == 49) {
            // State 49 always reloads the alternative image and lays the text 5 pixels below it,
            // ending 5 pixels above the bottom edge.
            MainCanvas.lastAdTime = System.currentTimeMillis();
            if (MainCanvas.alterImage != null) {
                MainCanvas.adImage = CanvasUtil.loadImage(MainCanvas.alterImage);
            }
            MainCanvas.textBox.clear();
            MainCanvas.alterText = MainCanvas.app.getAppProperty("gmg-alter-text");
            if ("true".equals(MainCanvas.alterText)) {
                MainCanvas.alterText = Strings.get("gma");
            } else {
                MainCanvas.alterText = CanvasUtil.toDisplayText(MainCanvas.alterText);
            }
            MainCanvas.textBox.setText(MainCanvas.alterText);
            MainCanvas.textBox.layout(8, (MainCanvas.adImage == null) ? 0 : (MainCanvas.adImage.getHeight() + 5), MainCanvas.width - 8, MainCanvas.height - 5, 0);
        }
        // Clearing both flags makes InvaderScreen measure and draw its soft-key labels again on
        // the new screen.
        InvaderScreen.softKeyMeasured = 0;
        InvaderScreen.softKeyDrawn = 0;
        // The state is assigned only now, so every check above compares against the state being
        // left.
        MainCanvas.state = state;
        MainCanvas.repaintNeeded = true;
        if (MainCanvas.state == 5) {
            MainCanvas.frameDelay = InvaderScreen.frameDelay;
        } else {
            MainCanvas.frameDelay = 40;
        }
        System.gc();
    }

    /**
     * After the 2000 ms hold the box steps at most once per second: entered at t=0, the first step
     * comes near t=3000; a page turn restarts the hold, so the next step is near t=6000, while
     * scroll steps keep coming every second.
     */
    private static void tickAdTimer() {
        if (System.currentTimeMillis() - MainCanvas.lastAdTime > 2000L) {
            if (System.currentTimeMillis() - MainCanvas.lastTick <= 1000L) {
                return;
            }
            if (MainCanvas.textBox.hasMore()) {
                MainCanvas.textBox.nextPage();
                MainCanvas.lastAdTime = System.currentTimeMillis();
            } else {
                MainCanvas.textBox.scroll(1);
            }
            MainCanvas.lastTick = System.currentTimeMillis();
        } else {
            MainCanvas.lastTick = System.currentTimeMillis();
        }
    }

    /**
     * The image sits at the top when text will be drawn below it and is centered vertically
     * otherwise; drawConfirm is drawn before the image and text, so those paint over it.
     */
    private static void paintAdScreen(final Graphics graphics) {
        tickAdTimer();
        CanvasUtil.setColor(graphics, 0);
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        CanvasUtil.fillArea(graphics, 0, 0, MainCanvas.width, MainCanvas.height);
        InvaderScreen.drawConfirm(graphics, true);
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        if (MainCanvas.adImage != null) {
            CanvasUtil.drawImage(graphics, MainCanvas.adImage, (MainCanvas.width - MainCanvas.adImage.getWidth()) / 2, (MainCanvas.noUrl && MainCanvas.alterText != null) || (!MainCanvas.noUrl && MainCanvas.text != null) ? 0 : ((MainCanvas.height - MainCanvas.adImage.getHeight()) / 2), 0);
        }
        CanvasUtil.setColor(graphics, 16777215);
        if (MainCanvas.text != null) {
            MainCanvas.textBox.draw(graphics, true, true);
        }
        ++MainCanvas.frame;
        MainCanvas.frame %= MainCanvas.grayPalette.length;
    }

    /**
     * The image sits 5 pixels from the top when alternative text is shown, matching the text box
     * layout set up for state 49.
     */
    private static void paintAlterScreen(final Graphics graphics) {
        tickAdTimer();
        CanvasUtil.setColor(graphics, 0);
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        CanvasUtil.fillArea(graphics, 0, 0, MainCanvas.width, MainCanvas.height);
        if (MainCanvas.adImage != null) {
            CanvasUtil.drawImage(graphics, MainCanvas.adImage, (MainCanvas.width - MainCanvas.adImage.getWidth()) / 2, (MainCanvas.alterText != null) ? 5 : ((MainCanvas.height - MainCanvas.adImage.getHeight()) / 2), 0);
        }
        if (MainCanvas.alterText != null) {
            CanvasUtil.setColor(graphics, 16777215);
            MainCanvas.textBox.draw(graphics, true, true);
        }
    }

    /**
     * Settings are saved first because a successful request is followed by state 8, which ends the
     * application.
     */
    private void openAdUrl() {
        try {
            saveConfig();
            MainCanvas.app.platformRequest(CanvasUtil.toDisplayText(MainCanvas.url).trim());
        } catch (Exception ex) {
            // If the request throws, there is either no alternative content, giving adStage 2 and
            // the title, or the alternative screen, state 49.
            if (MainCanvas.alterImage == null && MainCanvas.alterText == null) {
                MainCanvas.adStage = 2;
                MainCanvas.textBox.clear();
                MainCanvas.adImage = null;
                this.setState(3);
            } else {
                this.setState(49);
            }
            return;
        }
        MainCanvas.adImage = null;
        this.setState(8);
    }

    /**
     * Only states 46 and 49 reach this method; any path that leaves clears the text box and image
     * and sets adStage to 2.
     */
    private void handleAdKey(final int key) {
        if (MainCanvas.state == 46) {
            // With a URL, keys other than left soft and fire go to InvaderScreen.confirmKey;
            // without a URL those keys are ignored.
            if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isFire(key)) {
                if (!MainCanvas.noUrl) {
                    InvaderScreen.confirmKey(key);
                    return;
                }
            } else if (!MainCanvas.noUrl) {
                // With a URL, left soft or fire acts on actionCodes[adStage]: 48 leaves to the
                // menu and 47 opens the URL.
                if (MainCanvas.actionCodes[MainCanvas.adStage] == 48) {
                    MainCanvas.adStage = 2;
                    MainCanvas.textBox.clear();
                    MainCanvas.adImage = null;
                    this.setState(12);
                    return;
                }
                if (MainCanvas.actionCodes[MainCanvas.adStage] == 47) {
                    this.openAdUrl();
                    return;
                }
            } else if (KeyInput.isFire(key)) {
                MainCanvas.adStage = 2;
                MainCanvas.textBox.clear();
                MainCanvas.adImage = null;
                this.setState(12);
                return;
            }
        } else if (MainCanvas.state == 49 && (KeyInput.isFire(key) || KeyInput.isRightSoftKey(key))) {
            MainCanvas.adStage = 2;
            MainCanvas.textBox.clear();
            MainCanvas.adImage = null;
            this.setState(12);
            return;
        }
    }

    /**
     * Pauses a running game when the canvas is hidden, and zeroes KeyInput.state so a key held
     * while hidden does not stay pressed.
     */
    public final void hideNotify() {
        MainCanvas.repaintNeeded = true;
        if (MainCanvas.state == 5 || MainCanvas.state == 11) {
            MainCanvas.resumed = 1;
        }
        if (MainCanvas.state == 5 && MainCanvas.sessionPaused == 0) {
            if (MainCanvas.game != null) {
                InvaderScreen.pauseGame();
            }
            MainCanvas.sessionPaused = 1;
        }
        if (MainCanvas.keyInput != null) {
            KeyInput.state = 0;
        }
        // firstPaint asks the title screen to redraw itself in full the next time it paints.
        if (MainCanvas.state == 3 && MainCanvas.game != null) {
            InvaderScreen.firstPaint = 1;
        }
    }

    /**
     * A game in progress never resumes straight into play: state 5 becomes the pause screen, or
     * the title if gameOver is set. Because sessionPaused is already 1, setState(11) does not call
     * pauseGame a second time.
     */
    public final void showNotify() {
        MainCanvas.repaintNeeded = true;
        if (MainCanvas.state == 11 || MainCanvas.state == 5) {
            MainCanvas.resumed = 1;
        }
        if (MainCanvas.state == 5) {
            if (MainCanvas.sessionPaused == 0) {
                if (MainCanvas.game != null) {
                    InvaderScreen.pauseGame();
                }
                MainCanvas.sessionPaused = 1;
            }
            if (InvaderScreen.gameOver == 0) {
                this.setState(11);
            } else {
                this.setState(3);
            }
        }
        if (MainCanvas.state == 3 && MainCanvas.game != null) {
            InvaderScreen.firstPaint = 1;
        }
        if (MainCanvas.keyInput != null) {
            KeyInput.state = 0;
        }
    }

    /**
     * Draws the current state into the off-screen buffer and flushes it; it is called by the loop
     * and by the system after repaint requests.
     */
    public final void paint(final Graphics graphics) {
        MainCanvas.lastPaintTime = System.currentTimeMillis();
        // A paint that overlaps another paint or a key handler only calls super.paint; the check
        // and the claim of painting happen under the same lock as processKey.
        synchronized (this) {
            if (MainCanvas.painting == 1 || MainCanvas.updating) {
                super.paint(graphics);
                return;
            }
            MainCanvas.painting = 1;
        }
        if (MainCanvas.screenGraphics == null) {
            MainCanvas.screenGraphics = this.getGraphics();
        }
        // Always draws into the off-screen buffer, not the passed graphics
        MainCanvas.paintGraphics = MainCanvas.screenGraphics;
        // font is still null before initialize picks one, so the splash keeps the Graphics font.
        if (MainCanvas.font != null) {
            CanvasUtil.setFont(MainCanvas.paintGraphics, MainCanvas.font);
        }
        MainCanvas.paintGraphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        switch (MainCanvas.state) {
            case 5: {
                // While the session is paused nothing is drawn and the previous frame stays in the
                // buffer.
                if (MainCanvas.sessionPaused == 0) {
                    paintGame(MainCanvas.paintGraphics);
                    break;
                }
                break;
            }
            case 3: {
                InvaderScreen.paint(MainCanvas.paintGraphics, MainCanvas.repaintNeeded);
                MainCanvas.repaintNeeded = false;
                break;
            }
            case 13: {
                InvaderScreen.drawHelpMenu(MainCanvas.paintGraphics, MainCanvas.repaintNeeded);
                MainCanvas.repaintNeeded = false;
                break;
            }
            case 12: {
                InvaderScreen.drawMenu(MainCanvas.paintGraphics, MainCanvas.repaintNeeded);
                MainCanvas.repaintNeeded = false;
                break;
            }
            case 10: {
                InvaderScreen.drawOptions(MainCanvas.paintGraphics, MainCanvas.repaintNeeded);
                MainCanvas.repaintNeeded = false;
                break;
            }
            case 0: {
                this.paintSplash(MainCanvas.paintGraphics);
                break;
            }
            case 2: {
                this.paintList(MainCanvas.paintGraphics);
                break;
            }
            case 4: {
                InvaderScreen.drawHelp(MainCanvas.paintGraphics, MainCanvas.repaintNeeded);
                MainCanvas.repaintNeeded = false;
                break;
            }
            case 6: {
                paintButtons(MainCanvas.paintGraphics);
                break;
            }
            case 11: {
                InvaderScreen.drawPaused(MainCanvas.paintGraphics, MainCanvas.repaintNeeded);
                paintButtons(MainCanvas.paintGraphics);
                MainCanvas.repaintNeeded = false;
                break;
            }
            // The black fill happens only when a full redraw is pending; the loop ends after the
            // current iteration either way.
            case 8: {
                if (MainCanvas.repaintNeeded) {
                    CanvasUtil.setRgb(MainCanvas.paintGraphics, 0, 0, 0);
                    MainCanvas.paintGraphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
                }
                MainCanvas.exitRequested = 1;
                break;
            }
            case 46: {
                if (!MainCanvas.noUrl) {
                    paintAdScreen(MainCanvas.paintGraphics);
                    break;
                }
                paintAlterScreen(MainCanvas.paintGraphics);
                break;
            }
            case 49: {
                paintAlterScreen(MainCanvas.paintGraphics);
                break;
            }
        }
        // flushGraphics copies the buffer to the screen even when the branch drew nothing.
        this.flushGraphics();
        MainCanvas.lastPaintTime = System.currentTimeMillis();
        // painting is cleared outside the lock; a paint that starts after this point proceeds
        // normally.
        MainCanvas.painting = 0;
    }

    /**
     * Draws two boxes of the same width, return on the right and title on the left; with
     * titleWidth 30, returnWidth 24, textScale 1 and width 176, both are 40 wide and 10 high at
     * height-10, and the return label starts at x=144.
     */
    private static void paintButtons(final Graphics graphics) {
        if (MainCanvas.state == 11) {
            int boxWidth;
            if (MainCanvas.titleWidth > MainCanvas.returnWidth) {
                boxWidth = MainCanvas.titleWidth;
            } else {
                boxWidth = MainCanvas.returnWidth;
            }
            CanvasUtil.setColor(graphics, 0);
            graphics.fillRect(MainCanvas.width - boxWidth - 10, MainCanvas.height - 8 - 2 * InvaderScreen.textScale, boxWidth + 10, 8 + 2 * InvaderScreen.textScale);
            CanvasUtil.setColor(graphics, 16777215);
            graphics.drawRect(MainCanvas.width - boxWidth - 10, MainCanvas.height - 8 - 2 * InvaderScreen.textScale, boxWidth + 10, 8 + 2 * InvaderScreen.textScale);
            CanvasUtil.setColor(graphics, 16777215);
            InvaderScreen.textReset = 1;
            InvaderScreen.displayStr(graphics, MainCanvas.returnLabel, MainCanvas.width - boxWidth - 5 + (boxWidth - MainCanvas.returnWidth) / 2, MainCanvas.height - 8, 65535, 0, false);
            CanvasUtil.setColor(graphics, 0);
            // The left box starts at x=-1, so its left border falls just outside the screen.
            graphics.fillRect(-1, MainCanvas.height - 8 - 2 * InvaderScreen.textScale, boxWidth + 10, 8 + 2 * InvaderScreen.textScale);
            CanvasUtil.setColor(graphics, 16777215);
            graphics.drawRect(-1, MainCanvas.height - 8 - 2 * InvaderScreen.textScale, boxWidth + 10, 8 + 2 * InvaderScreen.textScale);
            CanvasUtil.setColor(graphics, 16777215);
            InvaderScreen.textReset = 1;
            InvaderScreen.displayStr(graphics, MainCanvas.titleLabel, 5 + (boxWidth - MainCanvas.titleWidth) / 2, MainCanvas.height - 8, 65535, 0, false);
        }
    }

    /**
     * Re-reads InvaderScreen.frameDelay after every game frame so the loop sleep follows its
     * current value.
     */
    private static void paintGame(final Graphics graphics) {
        InvaderScreen.drawGame(graphics, MainCanvas.repaintNeeded);
        if (MainCanvas.state == 5) {
            MainCanvas.repaintNeeded = false;
            MainCanvas.frameDelay = InvaderScreen.frameDelay;
        }
    }

    /**
     * Ends the splash 1000 ms after initialize finishes; until then it draws the logo and the
     * progress image stacked with a 3-pixel gap and centered vertically.
     */
    private final void paintSplash(final Graphics graphics) {
        CanvasUtil.setFont(graphics, CanvasUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        CanvasUtil.setColor(graphics, 16777215);
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (MainCanvas.splashStart != 0L && MainCanvas.splashStart + 1000L < System.currentTimeMillis()) {
            this.finishSplash();
            return;
        }
        graphics.fillRect(0, 0, width, height);
        if (MainCanvas.logo != null) {
            CanvasUtil.drawImage(graphics, MainCanvas.logo, 0, (height - (MainCanvas.logo.getHeight() + MainCanvas.progressImage.getHeight() + 3)) / 2, 1);
        }
        // The bar is shown from the middle outwards: with a 100-pixel image at 42 percent, margin
        // is 29, and filled rectangles cover 29 pixels on each side, leaving 42 visible.
        if (MainCanvas.progressImage != null && MainCanvas.progress != 0) {
            final int margin = (MainCanvas.progressImage.getWidth() - MainCanvas.progressImage.getWidth() * MainCanvas.progress / 100) / 2;
            final int y = (height - (MainCanvas.logo.getHeight() + MainCanvas.progressImage.getHeight() + 3)) / 2 + MainCanvas.logo.getHeight() + 3;
            final int x = (width - MainCanvas.progressImage.getWidth()) / 2;
            CanvasUtil.drawImage(graphics, MainCanvas.progressImage, x, y, 0);
            if (MainCanvas.progress < 100) {
                CanvasUtil.setColor(graphics, 16777215);
                graphics.fillRect(x, y, margin, MainCanvas.progressImage.getHeight());
                CanvasUtil.setColor(graphics, 16777215);
                graphics.fillRect(x + MainCanvas.progressImage.getWidth() - margin, y, margin, MainCanvas.progressImage.getHeight());
            }
        }
    }

    /**
     * Has three modes: a one-time loading message, the deferred language load on the next paint,
     * and the list itself, which is redrawn only when needed.
     */
    private void paintList(final Graphics graphics) {
        final Font font = CanvasUtil.fontOf(graphics);
        // handleListKey sets loadingText and paints at once, so the selected label is already on
        // screen while the next paint does the slower load below.
        if (MainCanvas.loadingText == 1) {
            MainCanvas.loadingText = 0;
            CanvasUtil.setColor(graphics, 0);
            graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            CanvasUtil.setColor(graphics, -1);
            String label;
            if ((label = Strings.getLabel(MainCanvas.selectedIndex)) == null) {
                label = "...";
            }
            CanvasUtil.drawString(graphics, label, (MainCanvas.width - font.stringWidth(label)) / 2, (MainCanvas.height - font.getHeight()) / 2, 0);
            return;
        }
        // Saves the choice, reloads labels so new Commands use the new language, and returns to
        // returnState.
        if (MainCanvas.loadRequested == 1) {
            MainCanvas.loadRequested = 0;
            Strings.select((String) Strings.getItems().elementAt(MainCanvas.selectedIndex));
            saveConfig();
            loadLabels();
            this.setState(MainCanvas.returnState);
            return;
        }
        if (MainCanvas.repaintNeeded || MainCanvas.selectedIndex != MainCanvas.lastSelected) {
            final int count = Strings.count();
            final Vector items = Strings.getItems();
            MainCanvas.lastSelected = MainCanvas.selectedIndex;
            MainCanvas.repaintNeeded = false;
            // Gap and top are fixed on first draw: with height 160 and 5 items, (160-40)/4=30 is
            // capped at 8, and listTop=(160-40-32)/2=44, putting rows at 44, 60, 76 and so on.
            if (MainCanvas.lineGap < 0) {
                MainCanvas.lineGap = (MainCanvas.height - 8 * count) / (count - 1);
                if (MainCanvas.lineGap > 8) {
                    MainCanvas.lineGap = 8;
                } else if (MainCanvas.lineGap < 0) {
                    MainCanvas.lineGap = 0;
                }
                MainCanvas.listTop = (MainCanvas.height - 8 * count - (count - 1) * MainCanvas.lineGap) / 2;
                if (MainCanvas.listTop < 0) {
                    MainCanvas.listTop = 0;
                }
            }
            CanvasUtil.setColor(graphics, 0);
            graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            CanvasUtil.setColor(graphics, -1);
            for (int i = 0; i < count; ++i) {
                final String name = (String) items.elementAt(i);
                if (i == MainCanvas.selectedIndex) {
                    // The cursor x is centered on the name, taking each character as 5+textScale
                    // pixels wide.
                    InvaderScreen.placeCursor(MainCanvas.width / 2 - name.length() * (5 + InvaderScreen.textScale) / 2, MainCanvas.listTop + i * (8 + MainCanvas.lineGap));
                } else {
                    CanvasUtil.setColor(graphics, -1);
                    InvaderScreen.displayStr(graphics, name, -1, MainCanvas.listTop + i * (8 + MainCanvas.lineGap), 65280, 0, false);
                }
                CanvasUtil.setColor(graphics, -1);
                InvaderScreen.displayStr(graphics, name, -1, MainCanvas.listTop + i * (8 + MainCanvas.lineGap), 65280, 0, false);
            }
        }
        // The cursor is animated every frame, even when the list itself was not redrawn.
        InvaderScreen.animateCursor(graphics);
    }

    /**
     * Public entry into state 13; within this class it is otherwise reached from the menu or by
     * backing out of states 4 and 46.
     */
    public final void openHelpMenu() {
        this.setState(13);
    }

    /**
     * Runs on the system event thread, or from commandAction with a made-up code; a code of 0
     * updates KeyInput but is never queued.
     */
    public final void keyPressed(final int key) {
        if (MainCanvas.keyInput != null) {
            KeyInput.press(key);
        }
        if (key != 0) {
            MainCanvas.lastKey = key;
        }
    }

    public final void keyReleased(final int key) {
        if (MainCanvas.keyInput != null) {
            KeyInput.release(key);
        }
    }

    /**
     * A key is taken only when one is pending, initialization is done, and no paint or other
     * update is running; a key that is skipped stays pending for the next iteration.
     */
    private void processKey() {
        final int lastKey;
        synchronized (this) {
            if (MainCanvas.lastKey == 0 || MainCanvas.initialized == 0 || MainCanvas.painting == 1 || MainCanvas.updating) {
                return;
            }
            lastKey = MainCanvas.lastKey;
            MainCanvas.lastKey = 0;
            // updating makes any paint arriving during the handler fall back to super.paint until
            // the handler ends.
            MainCanvas.updating = true;
        }
        switch (MainCanvas.state) {
            case 5: {
                this.handleGameKey(lastKey);
                break;
            }
            case 3: {
                this.handleTitleKey(lastKey);
                break;
            }
            case 13: {
                this.handleHelpMenuKey(lastKey);
                break;
            }
            case 12: {
                this.handleMenuKey(lastKey);
                break;
            }
            case 10: {
                this.handleOptionsKey(lastKey);
                break;
            }
            // Any key on the splash ends it early, but only once initialize has completed.
            case 0: {
                this.checkSplash();
                break;
            }
            case 2: {
                this.handleListKey(lastKey);
                break;
            }
            case 4: {
                InvaderScreen.helpKey(lastKey);
                break;
            }
            case 11: {
                this.handlePauseKey(lastKey);
                break;
            }
            case 8: {
                MainCanvas.exitRequested = 1;
                break;
            }
            case 46:
            case 49: {
                this.handleAdKey(lastKey);
                break;
            }
        }
        // Cleared after the handler, including handlers that changed state or painted directly.
        MainCanvas.updating = false;
    }

    private void checkSplash() {
        if (MainCanvas.initialized == 1) {
            this.finishSplash();
        }
    }

    private void finishSplash() {
        // The language list appears only when there is more than one language and either no config
        // was loaded or its saved index is out of range; the index is reset to 0 first.
        if (Strings.count() > 1 && (MainCanvas.configLoaded != 1 || MainCanvas.selectedIndex >= Strings.count())) {
            MainCanvas.selectedIndex = 0;
            this.setState(2);
        } else {
            this.setState(3);
        }
        // The splash images are dropped so the following System.gc can reclaim them.
        MainCanvas.logo = null;
        MainCanvas.progressImage = null;
        // Music starts only for a non-negative musicId; it starts at -1.
        if (MainCanvas.musicId >= 0) {
            MainCanvas.player.play(MainCanvas.musicId);
        }
        System.gc();
    }

    /**
     * Keys are ignored while a language load is pending, which is until paintList completes it.
     */
    private void handleListKey(final int key) {
        if (MainCanvas.loadRequested == 1) {
            return;
        }
        if (KeyInput.isUp(key)) {
            if (MainCanvas.selectedIndex > 0) {
                --MainCanvas.selectedIndex;
                return;
            }
        } else if (KeyInput.isDown(key)) {
            // Down is clamped at the last item: with 3 items, index 2 becomes 3 and is set back to
            // 2.
            if (++MainCanvas.selectedIndex >= Strings.count()) {
                MainCanvas.selectedIndex = Strings.count() - 1;
                return;
            }
        } else if (KeyInput.isLeftSoftKey(key) || KeyInput.isFire(key)) {
            // Choosing the language already selected returns at once; choosing another starts the
            // two-paint load through paintList.
            if (Strings.selected() != null && Strings.selected().compareTo((String) Strings.getItems().elementAt(MainCanvas.selectedIndex)) == 0) {
                this.setState(MainCanvas.returnState);
            } else {
                Strings.select((String) Strings.getItems().elementAt(MainCanvas.selectedIndex));
                MainCanvas.loadingText = 1;
                MainCanvas.loadRequested = 1;
                this.paintList(this.getGraphics());
                this.flushGraphics();
            }
            // Labels are reloaded on both paths after a confirm.
            loadLabels();
            return;
        }
        return;
    }

    private void handleTitleKey(final int key) {
        // The right soft key, or bit 0x80 of KeyInput.state, starts a game unless screen 1 is
        // shown, in which case it opens the menu.
        if (KeyInput.isRightSoftKey(key) || (KeyInput.state & 0x80) != 0x0) {
            if (InvaderScreen.screen != 1) {
                this.restart();
            } else {
                this.setState(12);
            }
        } else if (KeyInput.isLeftSoftKey(key)) {
            // The left soft key switches to screen 1 and forces the soft keys to redraw; on screen
            // 1 it exits through state 8.
            if (InvaderScreen.screen != 1) {
                InvaderScreen.setScreen(1);
                InvaderScreen.softKeyDrawn = 0;
                InvaderScreen.softKeyMeasured = 0;
                MainCanvas.repaintNeeded = true;
            } else {
                this.setState(8);
            }
        } else if (KeyInput.isFire(key)) {
            this.restart();
        }
    }

    private void handleGameKey(int key) {
        // After game over the right soft key retries and the left soft key goes to the title; any
        // other key falls through to the checks below.
        if (InvaderScreen.gameOver == 1) {
            if (KeyInput.isRightSoftKey(key)) {
                this.restart();
                MainCanvas.repaintNeeded = true;
                return;
            }
            if (KeyInput.isLeftSoftKey(key)) {
                this.goToTitle();
                return;
            }
        }
        // Pause from the right soft key needs 3500 ms since musicStartTime, longer than the 2000
        // ms the pause command needs.
        if (KeyInput.isRightSoftKey(key) && InvaderScreen.musicStartTime < System.currentTimeMillis() - 3500L) {
            this.setState(11);
            return;
        }
        // When KeyInput.leftSoftIsFire is true, the left soft key is passed on as the fire key.
        if (KeyInput.isLeftSoftKey(key) && KeyInput.leftSoftIsFire()) {
            key = KeyInput.fireKey();
        }
        InvaderScreen.gameKeyPressed(key);
    }

    private void handlePauseKey(final int key) {
        if (KeyInput.isRightSoftKey(key)) {
            // Resume is called before setState(5), which clears sessionPaused and resumed and
            // restores the game frame delay.
            InvaderScreen.resumeGame();
            this.setState(5);
        } else if (KeyInput.isLeftSoftKey(key)) {
            if (InvaderScreen.cannonHit == 1 || InvaderScreen.gameOver == 1) {
                InvaderScreen.cannonHit = 0;
            }
            // Leaving a paused game copies bestScore into hiScore, matching the title command.
            InvaderScreen.hiScore = InvaderScreen.bestScore;
            this.setState(3);
        }
    }

    private void handleOptionsKey(final int key) {
        // Confirm with the right soft key or fire; every other key edits options through
        // InvaderScreen.optionsKey.
        if (MainCanvas.saving == 1) {
            return;
        }
        if (KeyInput.isRightSoftKey(key) || KeyInput.isFire(key)) {
            // A changed music track stops the current one before the new values are stored.
            if (InvaderScreen.musicTrack != InvaderScreen.savedMusic) {
                stopMusic();
            }
            // Saves only when one of the five options differs from its saved copy.
            if (InvaderScreen.shipStock != InvaderScreen.savedStock || InvaderScreen.extendScore != InvaderScreen.savedExtend || InvaderScreen.musicTrack != InvaderScreen.savedMusic || InvaderScreen.vibrateOption != InvaderScreen.savedVibration || InvaderScreen.colorChoice != InvaderScreen.savedColor) {
                MainCanvas.saving = 1;
                // colorMode is set before saveConfig because saveConfig writes colorMode; title
                // images are reloaded only when it differs from savedColor, which is compared
                // before it is updated below.
                InvaderScreen.colorMode = InvaderScreen.colorChoice;
                saveConfig();
                if (InvaderScreen.savedColor != InvaderScreen.colorMode) {
                    InvaderScreen.loadTitleImages();
                }
                // The saved copies are synced so the next confirm detects only edits made after
                // this one.
                InvaderScreen.savedColor = InvaderScreen.colorMode;
                InvaderScreen.savedStock = InvaderScreen.shipStock;
                InvaderScreen.savedExtend = InvaderScreen.extendScore;
                InvaderScreen.savedMusic = InvaderScreen.musicTrack;
                InvaderScreen.savedVibration = InvaderScreen.vibrateOption;
                MainCanvas.saving = 0;
            }
            this.setState(12);
            return;
        }
        InvaderScreen.optionsKey(key);
    }

    /**
     * Stops playback by asking for track -1, marks music as unloaded so it is loaded again later,
     * and pauses the calling loop thread for 100 ms.
     */
    private static final void stopMusic() {
        MainCanvas.player.play(-1);
        InvaderScreen.musicLoaded = 0;
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }

    /**
     * Fire acts on menuIndex 0 to 4; any other value does nothing; index 4 resets the index to 0
     * before going to the title.
     */
    private void handleMenuKey(final int key) {
        if (KeyInput.isFire(key)) {
            if (InvaderScreen.menuIndex == 0) {
                this.setState(10);
            } else if (InvaderScreen.menuIndex == 1) {
                this.setState(13);
            } else if (InvaderScreen.menuIndex == 2) {
                this.setState(2);
            } else if (InvaderScreen.menuIndex == 3) {
                this.setState(46);
            } else if (InvaderScreen.menuIndex == 4) {
                InvaderScreen.menuIndex = 0;
                this.setState(3);
            }
            return;
        }
        if (KeyInput.isRightSoftKey(key)) {
            this.setState(8);
            return;
        }
        InvaderScreen.menuKey(key);
    }

    /**
     * Fire opens the chosen help page in state 4; the right soft key returns to the menu and
     * resets helpSection.
     */
    private void handleHelpMenuKey(final int key) {
        if (KeyInput.isFire(key)) {
            this.setState(4);
            return;
        }
        if (KeyInput.isRightSoftKey(key)) {
            this.setState(12);
            InvaderScreen.helpSection = 0;
            return;
        }
        InvaderScreen.helpMenuKey(key);
    }

    /**
     * Called at start-up and after each language change; Commands already built keep their old
     * labels until setCommands creates new ones.
     */
    private static void loadLabels() {
        MainCanvas.exitLabel = Strings.get("exit");
        MainCanvas.returnLabel = Strings.get("return");
        MainCanvas.pauseLabel = Strings.get("pause");
        MainCanvas.titleLabel = Strings.get("title");
        MainCanvas.menuLabel = Strings.get("menu");
        MainCanvas.backLabel = Strings.get("back");
        MainCanvas.startLabel = Strings.get("start");
        MainCanvas.retryLabel = Strings.get("retry");
        MainCanvas.menuFont = CanvasUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        CanvasUtil.setFontChar(MainCanvas.menuFont, ' ');
        MainCanvas.fontHeight = MainCanvas.menuFont.getHeight();
        // Widths count 5+textScale pixels per character minus one trailing textScale: "PAUSE" with
        // textScale 1 gives 5*6-1=29.
        MainCanvas.returnWidth = MainCanvas.returnLabel.length() * (5 + InvaderScreen.textScale) - InvaderScreen.textScale;
        MainCanvas.titleWidth = MainCanvas.titleLabel.length() * (5 + InvaderScreen.textScale) - InvaderScreen.textScale;
        MainCanvas.pauseWidth = MainCanvas.pauseLabel.length() * (5 + InvaderScreen.textScale) - InvaderScreen.textScale;
        // commandX places the pause label 10 pixels plus its width from the right edge, and
        // commandY 8 pixels above the bottom edge.
        MainCanvas.commandX = MainCanvas.width - MainCanvas.pauseWidth - 10;
        MainCanvas.commandY = MainCanvas.height - 8;
        // Forces InvaderScreen to measure its soft-key labels again with the new widths.
        InvaderScreen.softKeyMeasured = 0;
    }

    static {
        // The text box exists before any instance is created, so setState(46) and setState(49) can
        // use it at any time.
        MainCanvas.textBox = new TextBox();
        MainCanvas.frameDelay = 40;
        // Sixteen entries that paintAdScreen steps through one per frame via frame.
        MainCanvas.grayPalette = new int[]{2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320,
                14737632, 12632256, 10526880, 8421504, 6316128, 4210752};
        // -1 marks the list spacing as not yet computed; paintList fills it in on its first full
        // draw.
        MainCanvas.lineGap = -1;
        MainCanvas.adStage = 1;
        MainCanvas.state = 0;
        // Starts true so that any paint before run finishes its set-up only calls super.paint.
        MainCanvas.updating = true;
        MainCanvas.repaintNeeded = true;
        MainCanvas.musicId = -1;
        // Until the title is first reached, a language pick returns to the title.
        MainCanvas.returnState = 3;
    }
}
