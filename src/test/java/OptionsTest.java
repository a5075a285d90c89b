/*
 * Checks the sound and vibration toggles in Options and in the pause menu. Sound starts and
 * releases the music at once, while a vibration change made in Options takes effect only once the
 * menu is left.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionsTest {
    @Test
    void soundAndVibrationToggles() {
        PlayCanvas game = Game.start(Game.RIGHT_SOFT);
        assertNull(game.music);
        Game.select(3);
        Game.select(0);
        assertTrue(PlayCanvas.soundOn);
        assertNotNull(game.music, "the menu music plays");
        Game.select(0);
        assertFalse(PlayCanvas.soundOn);
        assertNull(game.music, "the music is released");

        assertTrue(PlayCanvas.vibrationOn);
        Game.select(1);
        Game.menu(Game.RIGHT_SOFT);
        Game.newGame(1);
        assertFalse(PlayCanvas.vibrationOn, "read when the menu is left");
        // Pause item 1 toggles sound; sound was off, so it turns on again along with the music.
        Game.pauseMenu(1);
        assertTrue(PlayCanvas.soundOn);
        assertNotNull(game.music);
        Game.select(2);
        Game.select(0);
        Game.waitForPlay();
        assertTrue(PlayCanvas.vibrationOn);
        Game.pauseMenu(1);
        assertFalse(PlayCanvas.soundOn);
        assertNull(game.music);
    }
}
