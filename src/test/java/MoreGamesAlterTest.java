/*
 * With gmg-url removed from the JAD, the more-games item (two UP presses from the first item,
 * wrapping to index 3) shows the gma text in state 46, and FIRE returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesAlterTest extends GameTest {
    @Test
    public void withoutAUrlTheAlternativeTextShowsAndFireReturns() throws Exception {
        startOnTitle(new String[] {"gmg-url"});
        key(RIGHT_SOFT);
        keys(UP, 2);
        key(FIRE);
        assertEquals(46, MainCanvas.state);
        assertEquals(Strings.get("gma"), read(MainCanvas.class, "alterText"));
        key(FIRE);
        assertEquals(12, MainCanvas.state);
    }
}
