import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** A game starts its music track's player, loaded at start; with the music option OFF it starts none. */
public class MusicTest extends GameTest {
    @Test
    public void aGameStartsItsTrackAndNoneWithMusicOff() throws Exception {
        startOnTitle(new String[0]);
        // The track's player is created and realized at start, before any game, so it exists but
        // has not started.
        assertEquals(1, players().size());
        assertEquals(Player.REALIZED, players().get(0).getState());
        key(FIRE);
        waitFor(() -> MainCanvas.state == 5);
        assertEquals(Player.STARTED, players().get(0).getState());
        leaveGame();
        openOptions();
        keys(DOWN, 2);
        // LEFT on the music row gives track 5, the OFF setting.
        key(LEFT);
        assertEquals(5, InvaderScreen.musicTrack);
        closeOptions();
        key(FIRE);
        waitFor(() -> MainCanvas.state == 5);
        assertTrue(players().stream().noneMatch(player -> player.getState() == Player.STARTED));
    }
}
