/*
 * Checks top menu navigation: up and down wrap over the seven items, digit keys move like the
 * arrows, and a disabled Continue does nothing. Each of three select keys opens Options, and each
 * of three back keys returns to the top menu with the cursor still on Options.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MenuTest {
    @Test
    void movingWrappingOpeningAndGoingBack() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        assertEquals(0, Ui.cursorIndex);
        Game.menu(Game.UP);
        assertEquals(6, Ui.cursorIndex, "up from the first item wraps to the last");
        Game.menu(Game.DOWN);
        assertEquals(0, Ui.cursorIndex, "down from the last item wraps to the first");
        // Down twice and then up once leaves the cursor at 1.
        Game.menu(56, 56, 50);
        assertEquals(1, Ui.cursorIndex, "8 and 2 move too");

        Game.menu(Game.FIRE);
        assertEquals(0, Ui.currentMenu, "Continue is disabled without progress");
        assertTrue(game.inTitleMenu);
        assertFalse(game.gameRunning);

        // Keys pair by index: fire then right soft, 5 then hash, left soft then 0.
        int[] backKeys = {Game.RIGHT_SOFT, Game.HASH, 48};
        int[] selectKeys = {Game.FIRE, 53, Game.LEFT_SOFT};
        for (int i = 0; i < 3; i++) {
            Game.moveTo(3);
            Game.menu(selectKeys[i]);
            assertEquals(5, Ui.currentMenu, "Options opens");
            Game.menu(backKeys[i]);
            assertEquals(0, Ui.currentMenu, "back to the top menu");
            assertEquals(3, Ui.cursorIndex);
        }
    }
}
