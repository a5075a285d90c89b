/*
 * Checks player movement in level 1. The player turns before walking, walks 7 px a step and jumps
 * forward. It climbs the ladder at column 16 to the platform and back, looks down while down is
 * held, hangs on the bars and moves 5 px along them, and grabs the ladder from a sideways jump.
 * player[1] and player[2] are x and y and player[7] is the facing; playerState is 0 standing, 3
 * climbing and 4 hanging.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MovingTest {
    /**
     * These are the player's y on the ground and on the platform; y grows upward, as the jump
     * check shows.
     */
    static final int GROUND = 26, PLATFORM = 106;

    @Test
    void walkJumpClimbAndHang() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        int[] player = Game.player();
        int x = player[1];
        assertEquals(1, player[7]);
        Game.tap(Game.LEFT);
        assertEquals(-1, player[7], "the first press turns");
        assertEquals(x, player[1]);
        Game.tap(52);
        assertEquals(x - 7, player[1], "then walks");
        // Key 6 only turns the player back right, and the right arrow then walks the 7 px back to
        // x.
        Game.tap(54);
        Game.tap(Game.RIGHT);
        assertEquals(x, player[1]);

        // Up jumps, carrying forward.
        Game.tap(Game.UP);
        Game.waitFor("the jump", () -> player[2] > GROUND + 30);
        Game.waitFor("the landing", () -> player[2] == GROUND && game.playerState == 0);
        assertTrue(player[1] > x + 50);

        // Up climbs the ladder to the platform; down climbs back down.
        Game.walkToColumn(16);
        Game.tap(Game.UP);
        assertEquals(3, game.playerState);
        Game.hold(Game.UP, "the top of the ladder", () -> player[2] == PLATFORM && game.playerState == 0);
        Game.tap(Game.DOWN);
        assertEquals(3, game.playerState);
        Game.hold(56, "the foot of the ladder", () -> player[2] == GROUND && game.playerState == 0);

        // Down elsewhere looks down.
        game.keyPressed(Game.DOWN);
        Game.waitFor("the camera to look down", () -> game.cameraLow);
        game.keyReleased(Game.DOWN);
        // The camera flag drops as soon as down is released.
        assertFalse(game.cameraLow);

        // Jumping into the bars grabs them; right moves along, down lets go. The camera follows.
        int cameraX = game.cameraX;
        Game.walkTo(555);
        // Walking right to 555 scrolls the camera after the player.
        assertTrue(game.cameraX > cameraX);
        Game.tap(Game.UP);
        Game.waitFor("hanging", () -> game.playerState == 4);
        int hangX = player[1];
        int hangY = player[2];
        Game.tap(Game.RIGHT);
        assertEquals(hangX + 5, player[1]);
        assertEquals(hangY, player[2]);
        Game.tap(Game.DOWN);
        Game.waitFor("the landing", () -> player[2] == GROUND && game.playerState == 0);

        // Jumping sideways into the ladder grabs it.
        Game.walkTo(350);
        Game.tap(Game.UP);
        // Waiting for either state lets the next assert report a missed grab instead of a timeout.
        Game.waitFor("the ladder or the landing", () -> game.playerState == 3 || game.playerState == 0);
        assertEquals(3, game.playerState);
        // The grab puts the player at 330, the middle of column 16 (16 * 20 + 10), where the
        // ladder is.
        assertEquals(330, player[1]);
    }
}
