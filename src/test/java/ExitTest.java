/*
 * Checks that leaving from the top menu, by its last item or by the right soft key, ends the
 * MIDlet and saves the vibration setting.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExitTest {
    @Test
    void exitAndTheRightSoftKeySaveAndEnd() {
        Game.start(Game.FIRE);
        Game.select(3);
        Game.select(1);
        Game.menu(Game.RIGHT_SOFT);
        Game.select(6);
        Game.waitFor("the MIDlet to end", () -> Launcher.instance == null);
        assertEquals(0, Game.saved()[4], "vibration off saved");

        Game.start(Game.FIRE);
        Game.select(3);
        Game.select(1);
        // The second right soft, on the top menu, ends the MIDlet; this start toggled vibration
        // back on.
        Game.menu(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        Game.waitFor("the MIDlet to end", () -> Launcher.instance == null);
        assertEquals(1, Game.saved()[4], "vibration on saved");
    }
}
