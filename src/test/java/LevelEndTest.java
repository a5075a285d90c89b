/*
 * Plays through the whole game. On level 1 it takes every goal by walking, climbing, using the
 * door and opening the chests. It then answers each Level complete box and walks right to the
 * single coin of levels 2 to 8. After each load it checks the level number, the unlocked count and
 * the saved record, and at the end the Game won box, the help text that scrolls by itself and the
 * return to the title menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LevelEndTest {
    @Test
    void everyGoalOfEveryLevelThenTheGameIsWon() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        int[] player = Game.player();

        // Level 1: the two coins, the coin on the platform, the coin in the sub-area, then the three chests.
        Game.walkTo(300);
        Game.walkToColumn(16);
        Game.tap(Game.UP);
        // Holding up climbs the ladder until the player stands on the platform at y 106.
        Game.hold(Game.UP, "the platform", () -> player[2] == 106 && game.playerState == 0);
        Game.hold(Game.RIGHT, "off the platform", () -> player[1] > 500 && player[2] == 26 && game.playerState == 0);
        // The 7 coins at the start, less the two on the ground and the one on the platform, leave
        // 4.
        assertEquals(4, game.coins);
        DoorsTest.walkToDoorOrPipe(26);
        DoorsTest.goThrough(() -> game.currentArea == 1 ? 50 : -1);
        Game.walkTo(150);
        Game.walkTo(50);
        DoorsTest.goThrough(() -> game.currentArea == 0 ? 770 : -1);
        assertEquals(3, game.coins);
        for (int type = 5; type <= 7; type++) {
            BufferNode chest = Game.find(type);
            // Tapping fire fills the chest's bar until data[5] turns 1, meaning open.
            Game.walkTo(chest.data[1] + 12);
            ItemsTest.tapFireUntil("the chest to open", () -> chest.data[5] == 1);
        }

        // The next level loads, unlocked and saved; levels 2 to 8 have a coin each.
        for (int level = 2; level <= 8; level++) {
            // The last goal ends the level, so the message box is answered inside the load, and
            // the progress bar must move.
            assertTrue(Game.loadsBehindProgressBar(() -> assertEquals("Level complete", Game.answerMessage())));
            assertEquals(level, game.levelNumber);
            assertEquals(level, game.unlockedLevels);
            assertEquals(level, Game.saved()[0]);
            assertEquals(level, Game.saved()[1]);
            // Holding right stops once the Level complete box comes up.
            Game.hold(Game.RIGHT, "the coin", () -> game.introRunning);
        }
        assertEquals("Level complete", Game.answerMessage());
        assertEquals("Game won", Game.answerMessage());
        // inputLocked together with more than 3 rows shows that the text scrolls without keys.
        Game.waitFor("the help text to scroll by itself", () -> game.loadingScreen && Ui.inputLocked && Ui.displayRows > 3);
        Game.waitForTitleMenu();
        assertEquals(8, game.unlockedLevels);
    }
}
