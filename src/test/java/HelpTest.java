/*
 * Checks the help screens reached from the title through the menu's second item. The section list
 * (state 13) cycles through three sections with DOWN. Each section opens on page 1 of its own page
 * count in state 4, where RIGHT and LEFT turn pages and wrap at either end, and FIRE returns to
 * the list. The right soft key leaves the list for the menu, state 12.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends GameTest {
    /**
     * Pages are numbered from 1, so the last page equals pageCount.
     */
    private static void assertPage(int page, int pageCount) throws Exception {
        assertEquals(4, MainCanvas.state);
        assertEquals(page, number(InvaderScreen.class, "page"));
        assertEquals(pageCount, number(InvaderScreen.class, "pageCount"));
    }

    @Test
    public void eachSectionOpensAndItsPagesTurnAndWrap() throws Exception {
        startOnTitle(new String[0]);
        key(RIGHT_SOFT);
        key(DOWN);
        key(FIRE);
        assertEquals(13, MainCanvas.state);
        assertEquals(0, InvaderScreen.helpSection);
        key(DOWN);
        assertEquals(1, InvaderScreen.helpSection);
        key(DOWN);
        assertEquals(2, InvaderScreen.helpSection);
        key(DOWN);
        assertEquals(0, InvaderScreen.helpSection);

        key(FIRE);
        assertPage(1, 8);
        key(RIGHT);
        assertPage(2, 8);
        key(LEFT);
        assertPage(1, 8);
        key(FIRE);
        assertEquals(13, MainCanvas.state);

        key(DOWN);
        key(FIRE);
        assertPage(1, 15);
        // LEFT on page 1 wraps to the last page, and RIGHT there wraps back to 1.
        key(LEFT);
        assertPage(15, 15);
        key(RIGHT);
        assertPage(1, 15);
        key(FIRE);
        assertEquals(13, MainCanvas.state);

        key(DOWN);
        key(FIRE);
        assertPage(1, 6);
        key(FIRE);
        assertEquals(13, MainCanvas.state);
        key(RIGHT_SOFT);
        assertEquals(12, MainCanvas.state);
    }
}
