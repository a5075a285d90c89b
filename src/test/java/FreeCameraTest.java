/*
 * Checks the free camera that the star key toggles. While it is on, digit and arrow keys pan the
 * camera by 15 pixels and the player and coins stay still. Turning it off puts the camera back on
 * the player and lets play go on.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FreeCameraTest {
    @Test
    void starFreesTheCameraAndStopsTheGame() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        int x = Game.player()[1];
        int cameraX = game.cameraX;
        Game.tap(Game.STAR);
        assertTrue(game.debugView);
        int[] keys = {54, Game.RIGHT, 52, 50, 56, 57, 49, 51, 55};
        int[][] moves = {{15, 0}, {15, 0}, {-15, 0}, {0, 15}, {0, -15}, {15, 15}, {-15, -15}, {15, -15}, {-15, 15}};
        // Starting at 5 makes key 51 take y to 5 - 15, clamped to 0, so the lower bound of the 0
        // to 20 range is tested.
        game.cameraY = 5;
        for (int i = 0; i < keys.length; i++) {
            int beforeX = game.cameraX, beforeY = game.cameraY;
            Game.tap(keys[i]);
            assertEquals(beforeX + moves[i][0], game.cameraX, "key " + keys[i]);
            assertEquals(Math.max(0, Math.min(20, beforeY + moves[i][1])), game.cameraY, "key " + keys[i]);
        }
        assertEquals(x, Game.player()[1], "the player does not move");
        assertEquals(7, game.coins);

        Game.tap(Game.STAR);
        assertFalse(game.debugView);
        assertEquals(cameraX, game.cameraX, "the camera follows the player again");
        // Walking to x 70 takes a coin, which shows that play is running again.
        Game.walkTo(70);
        assertEquals(6, game.coins, "the game goes on");
    }
}
