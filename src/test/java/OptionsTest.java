import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Options, answered Yes to the sound question: the sound is on at volume 48. */
public class OptionsTest {
    @After
    public void stop() throws Exception {
        Emu.stop();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @Test
    public void optionsAreKeptAfterARestart() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Emu.bootToMenu(Emu.FIRE, "--rms", "file");
        Emu.choose(2);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        assertEquals(56, GameScreen.settings[3]);
        Emu.choose(10);
        assertEquals(0, GameScreen.settings[1]);
        Emu.choose(11);
        assertEquals(0, GameScreen.settings[2]);
        assertEquals(0, Emu.record("ropt")[2]);
        Emu.stop();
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
}
