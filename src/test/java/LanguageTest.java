/*
 * Chooses the second entry in the first-start language list and checks that the texts and
 * MainCanvas's labels switch to French. It then starts a second JVM on the same record stores to
 * check that the choice survives a restart and that the game opens straight on the title, state 3.
 */
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class LanguageTest extends GameTest {
    @Test
    public void frenchChosenInTheListChangesTheTextsAndIsKept() throws Exception {
        start();
        waitFor(() -> MainCanvas.state == 2);
        key(DOWN);
        key(FIRE);
        waitFor(() -> MainCanvas.state == 3);
        assertEquals("FRANÇAIS", Strings.selected());
        assertEquals("QUITTER", Strings.get("exit"));
        assertEquals("QUITTER", MainCanvas.exitLabel);
        assertEquals("RETOUR", MainCanvas.backLabel);

        Map<String, String> shown = restart("language", "MainCanvas.state", "MainCanvas.exitLabel");
        assertEquals("FRANÇAIS", shown.get("language"));
        assertEquals("3", shown.get("MainCanvas.state"));
        assertEquals("QUITTER", shown.get("MainCanvas.exitLabel"));
    }
}
