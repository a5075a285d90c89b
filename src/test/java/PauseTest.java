/*
 * Checks the pause menu: Continue and the right soft key resume where play stopped, and Restart
 * puts the player back at the start with all 7 coins. Main menu saves progress, and Exit ends the
 * MIDlet after saving.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PauseTest {
    @Test
    void pauseMenuContinueRestartMainMenuAndExit() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        int startX = Game.player()[1];
        Game.walkTo(70);
        assertEquals(6, game.coins, "a coin taken");
        int x = Game.player()[1];

        Game.pauseMenu(0);
        Game.waitForPlay();
        assertEquals(x, Game.player()[1], "Continue goes on where the game stopped");
        // The right soft key in play opens the same pause menu as the hash key, and right soft in
        // that menu resumes play.
        Game.tap(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> game.pauseMenuOpen && Ui.menuTree == game.pauseMenuTree);
        Game.menu(Game.RIGHT_SOFT);
        Game.waitForPlay();
        assertEquals(x, Game.player()[1]);

        Game.pauseMenu(3);
        Game.waitForPlay();
        assertEquals(startX, Game.player()[1], "the level starts again");
        assertEquals(7, game.coins);

        Game.walkTo(70);
        Game.pauseMenu(4);
        Game.waitForTitleMenu();
        // Unlocked 1, level 1, difficulty 1, sound 0 after the right soft answer, vibration 1,
        // option 1.
        assertArrayEquals(new byte[] {1, 1, 1, 0, 1, 1}, Game.saved());

        // Continue now starts the saved level.
        Game.select(1);
        Game.waitForPlay();
        Game.pauseMenu(5);
        Game.waitFor("the MIDlet to end", () -> Launcher.instance == null);
        assertEquals(1, Game.saved()[1], "saved at Exit");
    }
}
