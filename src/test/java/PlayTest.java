import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A game from the title: the cannon walks and fires, a hit scores, losing the last life (out in the open) ends it, and its high score is kept. */
public class PlayTest extends GameTest {
    @Test
    public void aGameIsPlayedToItsEndAndItsHighScoreKept() throws Exception {
        startOnTitle(new String[0]);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 5);
        waitFor(() -> number(InvaderScreen.class, "active") == 1);
        int start = cannonX();
        // FIRE is held down, not tapped, until a shot is in flight.
        canvas.keyPressed(FIRE);
        waitFor(() -> number(InvaderScreen.class, "shotActive") == 1, 1000);
        canvas.keyReleased(FIRE);
        walkRightTo(38);
        Thread.sleep(100);
        int stopped = cannonX();
        assertTrue(stopped > start);
        // With RIGHT released the cannon must stay where it stopped.
        Thread.sleep(300);
        assertEquals(stopped, cannonX());
        // FIRE is pressed again on each poll until a hit scores.
        waitFor(() -> {
            key(FIRE);
            return score() > 0;
        }, 30000);
        // The cannon is kept at x 38 and left there until the invaders take every life.
        waitFor(() -> {
            if (cannonX() < 38) {
                canvas.keyPressed(RIGHT);
            } else {
                canvas.keyReleased(RIGHT);
            }
            return InvaderScreen.gameOver == 1;
        }, 150000);
        waitFor(() -> number(InvaderScreen.class, "gameOverShown") == 1);
        // The high score read back after a restart must equal the final score, so it was stored.
        assertEquals(String.valueOf(score()), restart("InvaderScreen.hiScore").get("InvaderScreen.hiScore"));
    }

    private static int score() throws Exception {
        return number(InvaderScreen.class, "scoreCounter");
    }
}
