/*
 * Enters hidden codes on the Help screen, each the hash key followed by two more, and checks what
 * they do. Invincibility keeps lives through a hit, and the level code unlocks all 8 levels in
 * Select level. The debug code starts new games in the free camera. A slow entry with a 1.1 s gap
 * sets nothing and clears the invincibility set before it.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HiddenCodesTest {
    // Each code closes the screen with its last key; each visit clears the codes of the one before.
    @Test
    void hiddenCodes() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        HelpTest.openText(4);
        HelpTest.keys(Game.HASH, 56, 53);
        HelpTest.waitForClosed();
        assertTrue(game.invincible);
        Game.newGame(1);
        Game.walkTo(1380);
        Game.tap(Game.UP);
        // Jumping at x 1380 drops into the enemy's pen as in EnemiesTest; cooldown > 0 shows that
        // the hit happened.
        Game.waitFor("a hit by the enemy in the pen", () -> game.cooldown > 0);
        assertEquals(2, game.lives, "no life lost");
        Game.pauseMenu(4);
        Game.waitForTitleMenu();

        HelpTest.openText(4);
        HelpTest.keys(Game.HASH, 50);
        Game.pause(1100);
        HelpTest.keys(53);
        HelpTest.waitForClosed();
        assertFalse(game.cheatMode, "too slow");
        assertFalse(game.invincible);

        HelpTest.openText(4);
        HelpTest.keys(Game.HASH, 50, 53);
        HelpTest.waitForClosed();
        assertTrue(game.cheatMode);
        assertEquals(1, Ui.menuTree[7][3], "Select level enabled");
        Game.select(2);
        assertEquals(8, Ui.itemCount((byte) 3), "all levels listed");
        // Index 7 is the eighth level listed, so level 8 loads.
        Game.select(7);
        Game.waitForPlay();
        assertEquals(8, game.levelNumber);
        // The level code alone does not turn on the free camera.
        assertFalse(game.debugView);
        Game.pauseMenu(4);

        Game.waitForTitleMenu();
        HelpTest.openText(4);
        HelpTest.keys(Game.HASH, 55, Game.FIRE);
        HelpTest.waitForClosed();
        assertTrue(game.debugMode);
        Game.newGame(0);
        assertTrue(game.debugView, "the level starts in the free camera");
    }
}
