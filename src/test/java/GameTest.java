import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;

/** Starts the game in MicroEmulator's headless mode, in this JVM, and drives it through the canvas's keys. */
public abstract class GameTest {
    /**
     * Key codes the tests send. LEFT_SOFT and RIGHT_SOFT are the codes KeyInput treats as the soft
     * keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String JAD = "src/main/jad/invanniversary.jad";
    static final List<String> messages = new ArrayList<>();
    static MainCanvas canvas;
    static File home;

    /** Starts Init with a fresh RMS folder and the shipped JAD less the given properties, plus the given lines. */
    static void start(String[] without, String... extra) throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(JAD), StandardCharsets.UTF_8)) {
            boolean keep = true;
            // Matches the name plus a colon, so removing one property leaves properties whose
            // names only start with it.
            for (String name : without) {
                keep &= !line.startsWith(name + ":");
            }
            if (keep) {
                lines.add(line);
            }
        }
        for (String line : extra) {
            lines.add(line);
        }
        File jad = new File(home, "game.jad");
        Files.write(jad.toPath(), lines, StandardCharsets.UTF_8);
        launch(jad.getPath());
    }

    static void start() throws Exception {
        start(new String[0]);
    }

    static void launch(final String jad) throws Exception {
        // Points the file RMS into the temporary folder, so each test begins with no saved
        // records.
        System.setProperty("user.home", home.getPath());
        Message.addListener((level, title, text, error) -> messages.add(text));
        // Runs the emulator on its own thread so this one can poll the game's state.
        new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "Init"})).start();
        // Waits until the MIDlet has set app and shown a screen.
        waitFor(() -> MainCanvas.app != null && Display.getDisplay(MainCanvas.app).getCurrent() != null);
        canvas = (MainCanvas) Display.getDisplay(MainCanvas.app).getCurrent();
    }

    /** Starts the game and chooses the first language, leaving it on the title. */
    static void startOnTitle(String[] without, String... extra) throws Exception {
        start(without, extra);
        waitFor(() -> MainCanvas.state == 2);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 3);
    }

    static final List<String> logged = new CopyOnWriteArrayList<>();

    /** From now on collects MicroEmulator's log lines (e.g. "notifyDestroyed" when the MIDlet ends) into logged. */
    static void watchLog() {
        Logger.addAppender(event -> logged.add(event.getMessage()));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            // Polls every 20 ms and fails with "timed out" once the deadline passes. The default
            // deadline is 20 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses a key, waits until the game's loop has taken it (it keeps one key only), releases it and gives the loop time to handle it. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        // The pause lets the loop see the key down before the release. Exiting can leave lastKey
        // set, so a pending exit also ends the wait.
        Thread.sleep(60);
        waitFor(() -> number(MainCanvas.class, "lastKey") == 0 || number(MainCanvas.class, "exitRequested") != 0);
        canvas.keyReleased(code);
        Thread.sleep(200);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Reads a static field of the game, private or not. */
    static Object read(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int number(Class<?> type, String name) throws Exception {
        return ((Number) read(type, name)).intValue();
    }

    static int cannonX() throws Exception {
        return number(InvaderScreen.class, "cannonX");
    }

    /** The media players MicroEmulator keeps for the game, oldest first. */
    @SuppressWarnings("unchecked")
    static List<Player> players() throws Exception {
        // Returns a copy, so later changes by the emulator don't reach the caller.
        return new ArrayList<>((List<Player>) read(MIDletBridge.class, "players"));
    }

    /** Once the invaders march, holds the right key until the cannon has walked to x or past it, then lets go. */
    static void walkRightTo(int x) throws Exception {
        waitFor(() -> number(InvaderScreen.class, "active") == 1);
        canvas.keyPressed(RIGHT);
        waitFor(() -> cannonX() >= x);
        canvas.keyReleased(RIGHT);
    }

    /** Pauses the game with the right soft key once its music has played 3.5 s, then leaves for the title with the left one. */
    static void leaveGame() throws Exception {
        // Waits 3600 ms, a little over the 3.5 s.
        waitFor(() -> System.currentTimeMillis() - InvaderScreen.musicStartTime > 3600);
        key(RIGHT_SOFT);
        waitFor(() -> MainCanvas.state == 11);
        key(LEFT_SOFT);
        waitFor(() -> MainCanvas.state == 3);
    }

    /** From the title: the menu, then its first item, the options. */
    static void openOptions() throws Exception {
        key(RIGHT_SOFT);
        waitFor(() -> MainCanvas.state == 12);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 10);
    }

    /** Leaves the options with the right soft key (which saves them), then takes the menu's last item back to the title. */
    static void closeOptions() throws Exception {
        key(RIGHT_SOFT);
        waitFor(() -> MainCanvas.state == 12);
        key(UP);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 3);
    }

    /** Starts the game again in another JVM on the same RMS folder and returns the named statics it shows on start. */
    static Map<String, String> restart(String... names) throws Exception {
        File jad = new File(home, "game.jad");
        List<String> command = new ArrayList<>();
        // The child JVM uses the same java binary and classpath, with AWT headless.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("GameTest$Restart");
        command.add(home.getPath());
        // Falls back to the shipped JAD when no game.jad was written in home.
        command.add(jad.exists() ? jad.getPath() : JAD);
        for (String name : names) {
            command.add(name);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Map<String, String> values = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                // Only "value " lines are read; the emulator's own output on the same pipe is
                // skipped.
                if (line.startsWith("value ")) {
                    int equals = line.indexOf('=');
                    values.put(line.substring(6, equals), line.substring(equals + 1));
                }
            }
        }
        process.waitFor();
        return values;
    }

    /** The other JVM of restart(): starts the game, waits for the language list or the title, prints the statics. */
    public static class Restart {
        public static void main(String[] args) throws Exception {
            home = new File(args[0]);
            launch(args[1]);
            waitFor(() -> MainCanvas.state == 2 || MainCanvas.state == 3);
            // UTF-8 here matches the reader in restart, so texts such as "FRANÇAIS" come back
            // intact.
            PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
            for (int i = 2; i < args.length; i++) {
                String name = args[i];
                // "language" asks for the selected language name. Any other name is "Class.field".
                Object value = name.equals("language") ? Strings.selected()
                        : read(Class.forName(name.substring(0, name.indexOf('.'))), name.substring(name.indexOf('.') + 1));
                out.println("value " + name + "=" + value);
            }
            // Ends the JVM even while the game's threads are still running.
            System.exit(0);
        }
    }
}
