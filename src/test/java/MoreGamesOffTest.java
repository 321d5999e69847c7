/*
 * With gmg-enabled removed from the JAD, the selection jumps between items 2 and 4 in both
 * directions, so item 3, more games, is skipped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesOffTest extends GameTest {
    @Test
    public void theMenuSkipsMoreGamesWhenTheJadTurnsItOff() throws Exception {
        startOnTitle(new String[] {"gmg-enabled"});
        key(RIGHT_SOFT);
        keys(DOWN, 2);
        assertEquals(2, InvaderScreen.menuIndex);
        key(DOWN);
        assertEquals(4, InvaderScreen.menuIndex);
        key(UP);
        assertEquals(2, InvaderScreen.menuIndex);
    }
}
