import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Left alone, the title gives way to the attract screens, which go round in turn; their left soft key brings the title back. */
public class TitleTest extends GameTest {
    @Test
    public void theTitleGivesWayToTheAttractScreensInTurn() throws Exception {
        startOnTitle(new String[0]);
        long start = System.currentTimeMillis();
        waitFor(() -> InvaderScreen.screen != 1);
        // The title must hold for more than five seconds before the attract screens start.
        assertTrue("the title left too soon", System.currentTimeMillis() - start > 5000);
        List<Integer> shown = new ArrayList<>(List.of(1, InvaderScreen.screen));
        waitFor(() -> {
            // Only changes are recorded, so eight entries cover screens 2 to 7 once and the wrap
            // back to 2.
            if (InvaderScreen.screen != shown.get(shown.size() - 1)) {
                shown.add(InvaderScreen.screen);
            }
            return shown.size() == 8;
        }, 80000);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 2), shown);
        assertEquals(3, MainCanvas.state);
        key(LEFT_SOFT);
        assertEquals(1, InvaderScreen.screen);
        assertEquals(3, MainCanvas.state);
    }
}
