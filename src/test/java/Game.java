import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the MIDlet in Headless MicroEmulator inside the test's JVM and drives it as a player would.
final class Game {
    /**
     * Game-action codes as the emulator passes them. 42 and 35 are the '*' and '#' key codes of
     * MIDP.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    static PlayCanvas game;

    private Game() {
    }

    // Starts the MIDlet and answers the sound question with the given key. Once the MIDlet has ended, the same
    // phone starts it again, with its record stores.
    static PlayCanvas start(int answer) {
        // Only the first call boots the emulator. Later calls restart the MIDlet on the same
        // phone, and the in-memory record stores persist between starts within the JVM.
        if (MIDletBridge.getMicroEmulator() instanceof Common) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Launcher"});
        }
        // The canvas must differ from the previous run's, so a restart does not see the old one.
        waitFor("the sound question", () -> Launcher.cache != game && Launcher.cache.introRunning && Launcher.cache.introStage >= 2);
        game = Launcher.cache;
        press(answer);
        waitForMenu();
        return game;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up after 30 s with the game's state in the message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + state());
            }
            pause(5);
        }
    }

    // What the game is doing, for a test that times out.
    static String state() {
        if (game == null) {
            return "";
        }
        return " (menu " + Ui.currentMenu + " cursor " + Ui.cursorIndex + ", pause menu " + game.pauseMenuOpen + ", title menu "
                + game.inTitleMenu + ", running " + game.gameRunning + ", busy " + game.busy + ", transition " + game.transitionState
                + ", player " + (game.actors == null ? null : java.util.Arrays.toString(game.actors[0])) + " state " + game.playerState + ")";
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) {
        // Press and release together, which the game must latch to see.
        game.keyPressed(key);
        game.keyReleased(key);
    }

    // The menu is up and takes keys.
    static void waitForMenu() {
        // Keys that come while the menu scrolls, loads or is busy are dropped.
        waitFor("the menu", () -> Ui.menuTree != null && Ui.scrollFrames == 0 && !game.busy && !game.loadingScreen);
    }

    // Presses keys on the menu, each once the menu has taken the one before.
    static void menu(int... keys) {
        for (int key : keys) {
            waitForMenu();
            press(key);
            // The menu sets the key code to 0 once it has taken the key.
            waitFor("the menu to take the key", () -> Ui.keyCode == 0);
            // A selection clears the key before it acts: wait for the end of that pass, or of the menu.
            long frame = Ui.frameNow;
            waitFor("the menu to act on the key", () -> Ui.frameNow != frame || Ui.menuTree == null);
        }
    }

    static void waitForTitleMenu() {
        // This is an identity check on the title menu's tree, not on any menu.
        waitFor("the main menu", () -> Ui.menuTree == game.titleMenuTree);
        waitForMenu();
    }

    // Moves the cursor down to the item at that index (menus keep their cursor).
    static void moveTo(int index) {
        waitForMenu();
        // Only down is used: the menu wraps, so any index that the menu has is reached.
        while (Ui.cursorIndex != index) {
            menu(DOWN);
        }
        waitForMenu();
    }

    static void select(int index) {
        moveTo(index);
        menu(FIRE);
    }

    // From the top menu: New game at difficulty 0, 1 or 2, then play.
    static void newGame(int difficulty) {
        select(0);
        select(difficulty);
        waitForPlay();
    }

    // Runs what starts a level load and waits for play. The progress screen is up for a short while, which a busy
    // machine may not see; its bar stays where it ended: true if it went forward.
    static boolean loadsBehindProgressBar(Runnable start) {
        // The bar keeps its last segment, so it is set to 0 first, or an earlier load would count.
        Ui.barSegment = 0;
        start.run();
        waitForPlay();
        return Ui.barSegment > 0;
    }

    // Waits until the level is up and the player stands on the ground, taking keys: the menu that started play has
    // closed, and the first frame of play has dropped the key of a release that came before it (the sound answer's).
    static void waitForPlay() {
        waitFor("play", () -> game.gameRunning && !game.busy && game.playing && game.transitionState == 0 && game.actors != null
                && game.actors[0][9] >= 0 && !game.inTitleMenu && !game.pauseMenuOpen && !game.releaseFlag);
    }

    static int[] player() {
        return game.actors[0];
    }

    // Holds a key down until the condition holds.
    static void hold(int key, String what, BooleanSupplier condition) {
        // The key is released even on a timeout, so it is not left held.
        game.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            game.keyReleased(key);
        }
    }

    static void walkTo(int x) {
        if (player()[1] < x) {
            hold(RIGHT, "walking right to " + x, () -> player()[1] >= x);
        } else {
            hold(LEFT, "walking left to " + x, () -> player()[1] <= x);
        }
        // A pending key of 0 means the last step has been handled.
        waitFor("the player to stop", () -> game.pendingKey == 0);
    }

    // Walks into that column (a step may go past it while the game runs on).
    static void walkToColumn(int column) {
        // This is the centre of the column: column 16 gives x 330.
        walkTo(column * 20 + 10);
        // Slot 10 of the player is its column.
        while (player()[10] != column) {
            tap(player()[10] < column ? RIGHT : LEFT);
        }
    }

    // Presses a key in play and waits until the game loop has handled it, or a message box has come up.
    static void tap(int key) {
        waitFor("the key before", () -> game.pendingKey == 0);
        press(key);
        // Once a message box runs, it takes the keys and the pending key may stay.
        waitFor("the key to be handled", () -> game.pendingKey == 0 && !game.releaseFlag || game.introRunning);
    }

    // Answers a message box (game over, level complete, game won) and returns its text.
    static String answerMessage() {
        waitFor("the message box", () -> game.introRunning && game.transitionState == 10 && game.introStage == 10);
        String text = game.messageText;
        long end = System.currentTimeMillis() + 30000;
        // A key that comes as the box finishes opening is cleared: press again until it closes.
        while (game.messageText == text) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the message box to close");
            press(FIRE);
            long next = System.currentTimeMillis() + 1000;
            // Presses are at most a second apart, so the box has time to close.
            while (game.messageText == text && System.currentTimeMillis() < next) {
                pause(5);
            }
        }
        return text;
    }

    // From play: the pause menu, then its item at that index selected.
    static void pauseMenu(int item) {
        // # in play opens the pause menu.
        tap(HASH);
        waitFor("the pause menu", () -> game.pauseMenuOpen && Ui.menuTree == game.pauseMenuTree);
        select(item);
    }

    // The enemy of that type in the current level or area.
    static int[] enemy(int type) {
        for (int[] actor : game.actors) {
            if (actor[0] == type) {
                return actor;
            }
        }
        return null;
    }

    // Turns the player to face that way (1 right, -1 left): the first press in a new direction only turns.
    static void face(int direction) {
        if (player()[7] != direction) {
            tap(direction > 0 ? RIGHT : LEFT);
        }
    }

    static BufferNode find(int type) {
        // The list head carries no actor and is skipped. This returns the first node of that type,
        // or null.
        for (BufferNode node = game.actorList.next; node != null; node = node.next) {
            if (node.data[0] == type) {
                return node;
            }
        }
        return null;
    }

    // The record that the game saves: unlocked levels, level, difficulty, sound, vibration, option.
    static byte[] saved() {
        try {
            // Without create, this throws if nothing has been saved, and the throw fails the test.
            // The record is number 1.
            RecordStore store = RecordStore.openRecordStore("OPT", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
