/*
 * Walks the menu that the right soft key opens from the title. Digit and LEFT keys leave the
 * selection alone, UP from the first of five items wraps to the last, and DOWN wraps back. FIRE on
 * each item opens its screen, and leaving that screen returns to the menu on the item after it,
 * except the last item, which goes back to the title. Finally the right soft key on the menu ends
 * the MIDlet, seen as the loop thread stopping and notifyDestroyed appearing in the log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {
    private static void assertOnMenuItem(int item) {
        assertEquals(12, MainCanvas.state);
        assertEquals(item, InvaderScreen.menuIndex);
    }

    @Test
    public void everyItemLeadsToItsScreenAndRightSoftExits() throws Exception {
        startOnTitle(new String[0]);
        // Started after the title is reached, so only log lines from this walk are collected.
        watchLog();
        key(RIGHT_SOFT);
        assertOnMenuItem(0);
        key('1');
        assertOnMenuItem(0);
        key(LEFT);
        assertOnMenuItem(0);
        key(UP);
        assertOnMenuItem(4);
        key(DOWN);
        assertOnMenuItem(0);

        key(FIRE);
        assertEquals(10, MainCanvas.state);
        key(RIGHT_SOFT);
        assertOnMenuItem(0);
        key(DOWN);
        key(FIRE);
        assertEquals(13, MainCanvas.state);
        key(RIGHT_SOFT);
        assertOnMenuItem(1);
        key(DOWN);
        key(FIRE);
        assertEquals(2, MainCanvas.state);
        key(FIRE);
        assertOnMenuItem(2);
        key(DOWN);
        key(FIRE);
        assertEquals(46, MainCanvas.state);
        key(DOWN);
        key(FIRE);
        assertOnMenuItem(3);
        key(DOWN);
        key(FIRE);
        assertEquals(3, MainCanvas.state);
        assertEquals(1, InvaderScreen.screen);

        key(RIGHT_SOFT);
        assertOnMenuItem(0);
        key(RIGHT_SOFT);
        assertEquals(8, MainCanvas.state);
        waitFor(() -> !MainCanvas.thread.isAlive());
        assertTrue(logged.contains("notifyDestroyed"));
    }
}
