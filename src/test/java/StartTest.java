/*
 * Checks the sound question: right soft leaves sound off, and fire at the next start turns it on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void soundQuestionThenMainMenu() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        assertFalse(PlayCanvas.soundOn);
        assertEquals(0, Ui.currentMenu);
        // Right soft on the top menu ends the MIDlet.
        Game.menu(Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet to end", () -> Launcher.instance == null);
        PlayCanvas second = Game.start(Game.FIRE);
        assertNotSame(game, second);
        assertTrue(PlayCanvas.soundOn);
    }
}
