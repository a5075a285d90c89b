import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EnemiesTest {
    @Test
    void stunsHitsAndGameOver() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        Game.newGame(1);
        int startX = Game.player()[1];
        Game.walkTo(300);
        // Walking to 300 takes the extra life, so 1 life becomes 2.
        assertEquals(2, game.lives);

        // Enemy 2 walks in a pen: jump in from its wall and land on it.
        int[] enemy = Game.enemy(2);
        Game.walkTo(1380);
        Game.tap(Game.UP);
        // A slot 9 of 0 or more is what the play wait also takes as standing.
        Game.waitFor("the landing", () -> game.playerState == 0 && Game.player()[9] >= 0);
        assertTrue(enemy[5] > 0, "landing on the enemy stuns it");
        assertEquals(2, game.lives);

        // Awake again, it hits: a life lost, and the player blinks, safe for a while.
        Game.waitFor("the hit", () -> game.lives == 1);
        assertEquals(0, enemy[5]);
        assertTrue(game.cooldown > 0);
        boolean shown = game.drawPlayer;
        // During the cooldown the player is drawn on and off.
        Game.waitFor("the blink", () -> game.drawPlayer != shown);

        // A thrown item stuns it for 5 s.
        Game.face(enemy[1] < Game.player()[1] ? -1 : 1);
        Game.tap(Game.FIRE);
        Game.waitFor("the item to stun the enemy", () -> enemy[5] > 0);
        // The timer slot matches the enemy's index in the actors and holds the time the stun ends.
        // The lower bound leaves room for the throw and the wait.
        long stunned = game.actorTimers[java.util.Arrays.asList(game.actors).indexOf(enemy)] - System.currentTimeMillis();
        assertTrue(stunned > 3000 && stunned <= 5000, "stunned for " + stunned);
        assertEquals(1, game.lives);

        // Then it hits again: no lives left, the game-over box, and a key restarts the level.
        assertEquals("Game over", Game.answerMessage());
        assertEquals(0, game.lives);
        Game.waitForPlay();
        assertEquals(1, game.lives);
        // The restarted level puts back all 7 coins and 1 life.
        assertEquals(7, game.coins);
        assertEquals(startX, Game.player()[1]);
    }
}
