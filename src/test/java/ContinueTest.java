/*
 * Checks that Continue and Select level stay disabled until there is saved progress, and then that
 * each starts the right level. Continue resumes the level saved on leaving for the main menu.
 * Select level lists only the unlocked levels until the Help code unlocks them all.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContinueTest {
    @Test
    void continueAndSelectLevelStartTheSavedAndTheChosenLevel() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        assertEquals(0, Ui.menuTree[6][2], "Continue disabled without progress");
        assertEquals(0, Ui.menuTree[7][3], "Select level disabled without progress");
        // With Continue disabled, selecting it leaves the top menu (0) open.
        Game.select(2);
        assertEquals(0, Ui.currentMenu);

        Game.newGame(1);
        Game.pauseMenu(4);
        Game.waitForTitleMenu();
        assertEquals(1, Ui.cursorIndex, "the cursor is on Continue");
        Game.select(2);
        assertEquals(3, Ui.currentMenu);
        assertEquals(1, Ui.itemCount((byte) 3), "one unlocked level listed");
        Game.select(0);
        Game.waitForPlay();
        assertEquals(1, game.levelNumber);

        // Progress on a later level: unlock them all with the code in Help, play level 3, leave for the menu.
        Game.pauseMenu(4);
        Game.waitForTitleMenu();
        HelpTest.openText(4);
        HelpTest.keys(Game.HASH, 50, 53);
        HelpTest.waitForClosed();
        Game.select(2);
        Game.select(2);
        Game.waitForPlay();
        assertEquals(3, game.levelNumber);
        Game.pauseMenu(4);
        Game.waitForTitleMenu();
        // saved()[1] is the level in the record, and it is what Continue loads next.
        assertEquals(3, Game.saved()[1]);
        Game.moveTo(1);
        // Fire on Continue must show the progress bar moving before play resumes on level 3.
        assertTrue(Game.loadsBehindProgressBar(() -> Game.press(Game.FIRE)));
        assertEquals(3, game.levelNumber);
    }
}
