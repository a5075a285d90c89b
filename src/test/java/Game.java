import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Runs the MIDlet in Headless MicroEmulator inside the test's JVM and drives it as a player would.
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, HASH = 35;

    static PlayCanvas game;

    private Game() {
    }

    // Starts the MIDlet and answers the sound question with the given key.
    static PlayCanvas start(int answer) {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Launcher"});
        waitFor("the sound question", () -> Launcher.cache != null && Launcher.cache.introRunning && Launcher.cache.introStage >= 2);
        game = Launcher.cache;
        press(answer);
        waitForMenu();
        return game;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    // The menu is up and takes keys.
    static void waitForMenu() {
        waitFor("the menu", () -> Ui.menuTree != null && Ui.scrollFrames == 0 && !game.busy && !game.loadingScreen);
    }

    // Presses a key on the menu and waits until the menu has taken it.
    static void menuKey(int key) {
        waitForMenu();
        press(key);
        waitFor("the menu to take the key", () -> Ui.keyCode == 0);
    }
}
