/*
 * Changes five options on the options screen and saves them. It checks that the save acts at once:
 * the music player is closed, colour mode is set and the images are rebuilt. It then checks that
 * the values survive a restart and are used by the next game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Map;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest extends GameTest {
    @Test
    public void changedOptionsAreSavedReadBackAndUsed() throws Exception {
        startOnTitle(new String[0]);
        Player music = players().get(0);
        key(RIGHT_SOFT);
        key(FIRE);
        assertEquals(10, MainCanvas.state);
        // The old image references are kept so that assertNotSame can later prove the colour
        // change replaced them with new objects.
        Object titleImage = read(InvaderScreen.class, "titleImage");
        Object cannonImage = read(InvaderScreen.class, "cannonImage");
        // On each row, LEFT or RIGHT changes the value and DOWN moves to the next row; for
        // example, LEFT on the first row gives shipStock 5.
        key(LEFT);
        assertEquals(5, InvaderScreen.shipStock);
        key(DOWN);
        key(RIGHT);
        assertEquals(2000, InvaderScreen.extendScore);
        key(DOWN);
        key(RIGHT);
        assertEquals(1, InvaderScreen.musicTrack);
        key(DOWN);
        key(RIGHT);
        assertEquals(1, InvaderScreen.colorChoice);
        key(DOWN);
        key(LEFT);
        assertEquals(1, InvaderScreen.vibrateOption);

        // Saving unloads the music and closes its player, so the next game has to create a fresh
        // one.
        key(RIGHT_SOFT);
        assertEquals(12, MainCanvas.state);
        assertEquals(0, InvaderScreen.musicLoaded);
        assertEquals(Player.CLOSED, music.getState());
        assertEquals(1, InvaderScreen.colorMode);
        assertNotSame(titleImage, read(InvaderScreen.class, "titleImage"));
        assertNotSame(cannonImage, read(InvaderScreen.class, "cannonImage"));

        // restart relaunches the app and returns the named fields as strings; matching values
        // prove the options persisted rather than lingering in memory.
        Map<String, String> shown = restart("InvaderScreen.shipStock", "InvaderScreen.extendScore", "InvaderScreen.musicTrack",
                "InvaderScreen.colorMode", "InvaderScreen.vibrateOption");
        assertEquals("5", shown.get("InvaderScreen.shipStock"));
        assertEquals("2000", shown.get("InvaderScreen.extendScore"));
        assertEquals("1", shown.get("InvaderScreen.musicTrack"));
        assertEquals("1", shown.get("InvaderScreen.colorMode"));
        assertEquals("1", shown.get("InvaderScreen.vibrateOption"));

        // UP then two FIREs start a game, which must use the stored options: 5 lives, the next
        // extend at 2000 and a new player that is not closed.
        key(UP);
        key(FIRE);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 5);
        assertEquals(5, number(InvaderScreen.class, "lives"));
        assertEquals(2000, number(InvaderScreen.class, "nextExtend"));
        assertEquals(1, InvaderScreen.musicLoaded);
        assertNotSame(music, players().get(0));
        assertNotEquals(Player.CLOSED, players().get(0).getState());
    }
}
