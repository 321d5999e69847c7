import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key pauses a game whose music has played 3.5 s and resumes it, the left one leaves it; the phone hiding it pauses it too. */
public class PauseTest extends GameTest {
    @Test
    public void aGamePausesResumesAndLeaves() throws Exception {
        startOnTitle(new String[0]);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 5);
        // During the first 3.5 s of music the right soft key does nothing, so the game stays in
        // state 5.
        key(RIGHT_SOFT);
        assertTrue(System.currentTimeMillis() - InvaderScreen.musicStartTime < 3500);
        assertEquals(5, MainCanvas.state);
        walkRightTo(38);
        waitFor(() -> System.currentTimeMillis() - InvaderScreen.musicStartTime > 3600);
        key(RIGHT_SOFT);
        assertEquals(11, MainCanvas.state);
        int cannon = cannonX();
        int march = InvaderScreen.gridOffsetX;
        // Two seconds is long enough for the grid to march if the pause did not hold it.
        Thread.sleep(2000);
        assertEquals(march, InvaderScreen.gridOffsetX);
        key(RIGHT_SOFT);
        assertEquals(5, MainCanvas.state);
        assertEquals(cannon, cannonX());
        waitFor(() -> InvaderScreen.gridOffsetX != march, 5000);
        // Hiding and then showing the canvas leaves the game paused rather than resuming it.
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals(11, MainCanvas.state);
        key(LEFT_SOFT);
        assertEquals(3, MainCanvas.state);
        assertEquals(1, InvaderScreen.screen);
    }
}
