/*
 * Opens the About and Help text screens from the top menu and checks that they scroll and close by
 * keys. Other tests reuse its helpers: openText waits for the text to load, keys presses each key
 * for 120 ms with 50 ms gaps, and waitForClosed waits until the menu takes keys again.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HelpTest {
    static void openText(int item) {
        Game.select(item);
        // The text screen counts as open only when loadingScreen is set and the characters are
        // loaded, so the first key is not lost.
        Game.waitFor("the text screen", () -> Game.game.loadingScreen && Ui.textChars != null);
    }

    // Keys on a text screen, each held for a moment and within a second of the last.
    static void keys(int... keys) {
        for (int key : keys) {
            Game.game.keyPressed(key);
            Game.pause(120);
            Game.game.keyReleased(key);
            Game.pause(50);
        }
    }

    static void waitForClosed() {
        Game.waitFor("the text screen to close", () -> !Game.game.loadingScreen);
        Game.waitForMenu();
    }

    @Test
    void aboutAndHelpScrollAndClose() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        openText(5);
        // The first characters of textChars tell which text was loaded.
        assertEquals("ABOUT", new String(Ui.textChars, 0, 5));
        keys(Game.DOWN);
        Game.waitFor("a scroll down", () -> Ui.displayRows == 2);
        keys(56);
        Game.waitFor("a scroll down", () -> Ui.displayRows == 3);
        keys(Game.UP);
        Game.waitFor("a scroll up", () -> Ui.displayRows == 2);
        keys(Game.LEFT_SOFT);
        waitForClosed();

        openText(4);
        assertEquals("HELP", new String(Ui.textChars, 0, 4));
        keys(Game.RIGHT_SOFT);
        waitForClosed();
        // Closing Help with ordinary keys must not switch on any hidden mode.
        assertFalse(game.invincible || game.cheatMode || game.debugMode);
    }
}
