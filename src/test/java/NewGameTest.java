import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NewGameTest {
    // Chests of type 5 take 10 taps' worth, less 30 % on Easy and more 30 % on Hard; the amounts are worked out
    // at each level load after the first one.
    @Test
    void newGameAtEachDifficulty() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        int[] chestAmount = {7, 10, 13};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            Game.select(0);
            // Only the cursor is moved, so FIRE is pressed after the bar is reset.
            Game.moveTo(difficulty);
            assertTrue(Game.loadsBehindProgressBar(() -> Game.press(Game.FIRE)));
            assertEquals(1, game.levelNumber);
            assertEquals(difficulty, game.difficulty);
            assertEquals(1 * 20 + 6, Game.player()[2], "on the ground");
            assertEquals(7, game.coins, "coins and chests to take");
            assertEquals("7", game.coinsText);

            // A restart is a level load after the first, where the chest amounts are worked out.
            Game.pauseMenu(3);
            Game.waitForPlay();
            // Slot 3 is the amount: 10 less or more 30 % gives 7 and 13.
            assertEquals(chestAmount[difficulty], Game.find(5).data[3]);

            Game.pauseMenu(4);
            Game.waitForTitleMenu();
            // Index 2 of the saved record is difficulty.
            assertEquals(difficulty, Game.saved()[2]);
        }
    }
}
