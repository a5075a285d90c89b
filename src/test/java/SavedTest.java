/*
 * Checks that settings and progress outlive the MIDlet. Sound on, vibration off and a Hard new
 * game are saved, and the next start reads them back, enabling Continue and Select level and
 * showing vibration as off.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SavedTest {
    @Test
    void settingsAndProgressAreSavedAndReadAtTheNextStart() {
        PlayCanvas game = Game.start(Game.FIRE);
        Game.select(3);
        Game.select(1);
        Game.menu(Game.RIGHT_SOFT);
        Game.newGame(2);
        Game.pauseMenu(4);
        Game.waitForTitleMenu();
        assertArrayEquals(new byte[] {1, 1, 2, 1, 0, 1}, Game.saved(), "unlocked levels, level, difficulty, sound, vibration");

        Game.menu(Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet to end", () -> Launcher.instance == null);
        // Game.start restarts the MIDlet on the same emulator, whose in-memory record stores carry
        // over.
        PlayCanvas next = Game.start(Game.FIRE);
        assertNotSame(game, next);
        assertFalse(PlayCanvas.vibrationOn);
        assertEquals(1, Ui.menuTree[15][2], "the vibration toggle shows off");
        assertEquals(2, next.difficulty);
        assertEquals(1, Ui.cursorIndex, "the cursor is on Continue");
        assertEquals(1, Ui.menuTree[6][2], "Continue is enabled");
        assertEquals(1, Ui.menuTree[7][3], "Select level is enabled");
    }
}
