/*
 * Drives the title menu to a screen of long text and checks that its page index advances and wraps
 * back by itself. It then checks that DOWN and FIRE lead to state 12. From there, a second pass
 * ends the app thread, logs notifyDestroyed and asks the device to handle a URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MoreGamesTest extends GameTest {
    /**
     * Reads TextBox's private page field on MainCanvas.textBox by reflection; it throws if the
     * field is renamed.
     */
    private static int page() throws Exception {
        Field page = TextBox.class.getDeclaredField("page");
        page.setAccessible(true);
        return page.getInt(MainCanvas.textBox);
    }

    @Test
    public void theTextPagesTurnNoReturnsToTheMenuAndYesOpensTheUrl() throws Exception {
        startOnTitle(new String[] {"gmg-text"}, "gmg-text: " + "MORE ACME GAMES ARE WAITING FOR YOU. ".repeat(8));
        watchLog();
        key(RIGHT_SOFT);
        keys(UP, 2);
        key(FIRE);
        assertEquals(46, MainCanvas.state);
        assertEquals(0, page());
        // Pages turn on a timer, not a key: the index must reach 1 within 5 s and then wrap back
        // to 0 within 10 s.
        waitFor(() -> page() == 1, 5000);
        waitFor(() -> page() == 0, 10000);

        key(DOWN);
        assertEquals(2, MainCanvas.adStage);
        key(FIRE);
        assertEquals(12, MainCanvas.state);

        key(FIRE);
        assertEquals(46, MainCanvas.state);
        assertEquals(1, MainCanvas.adStage);
        key(FIRE);
        assertEquals(8, MainCanvas.state);
        waitFor(() -> !MainCanvas.thread.isAlive());
        assertTrue(logged.contains("notifyDestroyed"));
        waitFor(() -> messages.contains("MIDlet requests that the device handle the following URL: http://localhost:8080/games"));
    }
}
