/*
 * Runs the app from scratch: the splash reaches progress 100 in state 0, and the language list in
 * state 2 has no language selected until FIRE picks ENGLISH and shows title screen 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void splashRunsToTheLanguageListThenTheTitle() throws Exception {
        start();
        waitFor(() -> MainCanvas.state == 0 && number(MainCanvas.class, "progress") == 100);
        waitFor(() -> MainCanvas.state == 2);
        assertNull(Strings.selected());
        key(FIRE);
        waitFor(() -> MainCanvas.state == 3);
        assertEquals("ENGLISH", Strings.selected());
        assertEquals(1, InvaderScreen.screen);
    }
}
