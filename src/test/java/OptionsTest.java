/*
 * Tests the options and the sound they drive. Each test boots its own MIDlet instead of using
 * FromMainMenu, so it can answer the sound question either way and choose file-backed record
 * stores. Emu.field reads private fields of the game by reflection to follow the music player, its
 * volume control and the loaded clips. The @After step ends each MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Options and the sound they drive; answered Yes to the sound question, the sound is on at volume 48. */
public class OptionsTest {
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    /**
     * Deletes a tree depth first. listFiles gives null for a plain file or a missing path, which
     * ends the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @Test
    public void optionsAreKeptAfterARestart() throws Exception {
        // Removing the .microemulator folder under the home directory before a file-backed boot
        // clears what earlier runs left there. The values read after the restart then come from
        // this run.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Emu.bootToMenu(Emu.FIRE, "--rms", "file");
        Emu.choose(2);
        Emu.press(Emu.DOWN);
        // With the sound answered Yes the volume is 48, and right raises it by 8 to 56. Items 10
        // and 11 turn settings[1] and settings[2] to 0, and byte 2 of the options record follows.
        Emu.press(Emu.RIGHT);
        assertEquals(56, GameScreen.settings[3]);
        Emu.choose(10);
        assertEquals(0, GameScreen.settings[1]);
        Emu.choose(11);
        assertEquals(0, GameScreen.settings[2]);
        assertEquals(0, Emu.record("ropt")[2]);
        Emu.stop();
        // The second boot reads the same file stores, and all three values come back.
        Emu.bootToMenu(Emu.FIRE, "--rms", "file");
        assertEquals(0, GameScreen.settings[1]);
        assertEquals(0, GameScreen.settings[2]);
        assertEquals(56, GameScreen.settings[3]);
    }

    @Test
    public void volumeSliderWrapsAndMutes() throws Exception {
        Emu.bootToMenu(Emu.FIRE);
        Emu.choose(2);
        Emu.press(Emu.DOWN);
        assertEquals(17, Emu.item());
        // From 48, two steps give 64, and one more wraps to 0. That turns the sound off and sets
        // the grey flag at indexTable[143 + 17 * 4 + 2]. Left from 0 wraps to 64 and turns the
        // sound on. Fire toggles between 0 and 64.
        Emu.keys(Emu.RIGHT, Emu.RIGHT);
        assertEquals(64, GameScreen.settings[3]);
        Emu.press(Emu.RIGHT);
        assertEquals("past 64 it wraps to 0", 0, GameScreen.settings[3]);
        assertEquals("which turns the sound off", 0, GameScreen.settings[0]);
        assertEquals("and greys the slider", 1, GameScreen.indexTable[143 + 17 * 4 + 2]);
        Emu.press(Emu.LEFT);
        assertEquals("below 0 it wraps to 64", 64, GameScreen.settings[3]);
        assertEquals(1, GameScreen.settings[0]);
        Emu.press(Emu.FIRE);
        assertEquals("select mutes", 0, GameScreen.settings[3]);
        Emu.press(Emu.FIRE);
        assertEquals("and sets it back to full", 64, GameScreen.settings[3]);
    }

    @Test
    public void soundOptionsDriveTheMusicPlayer() throws Exception {
        Emu.bootToMenu(Emu.SOFT_RIGHT);
        // After No there is no player. Sound on creates one and starts it, and each slider step
        // puts a new volume control in place of the old.
        assertNull("answered No: no player", Emu.field("player"));
        Emu.choose(2);
        Emu.choose(8);
        Player menuMusic = (Player) Emu.field("player");
        assertEquals("Sound on starts the menu music", Player.STARTED, menuMusic.getState());
        Emu.press(Emu.DOWN);
        Object control = Emu.field("volumeControl");
        Emu.press(Emu.RIGHT);
        assertNotSame("the slider sets the player's volume: a new control each time", control, Emu.field("volumeControl"));
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        // Sound off closes the player. Fire turns the sound on again, which makes a new player,
        // and the level start later closes that one.
        assertEquals("Sound off stops it", Player.CLOSED, menuMusic.getState());
        Emu.press(Emu.FIRE);
        menuMusic = (Player) Emu.field("player");
        Emu.press(Emu.SOFT_RIGHT);
        // Clearing soundLoaded[1] lets the test see that starting a level loads the game's clips.
        // header[3] at 2 adds the clip picked by indexTable[44].
        GameScreen.header[3] = 2; // a Nokia sound among the game's clips
        boolean[] loaded = (boolean[]) Emu.field("soundLoaded");
        loaded[1] = false;
        Emu.play(1);
        assertEquals("a level stops the menu music", Player.CLOSED, menuMusic.getState());
        assertEquals("and plays its start clip", 7, Emu.field("currentMusicId"));
        assertTrue("the game's sounds are loaded", loaded[1]);
        assertNotNull("the Nokia sound too", ((Object[]) Emu.field("sounds"))[GameScreen.indexTable[41 + 3]]);
    }
}
