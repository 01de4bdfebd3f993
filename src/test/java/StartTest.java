/*
 * Boots the game and follows it from loading through the sound question and the intro to the main
 * menu. After the run, it checks the menu music, the hidden Continue entry and the selected label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

public class StartTest {
    /**
     * Shuts down the emulator once all the tests in this class have run.
     */
    @AfterClass
    public static void stop() throws Exception {
        Emu.stop();
    }

    @Test
    public void startShowsLoadingSoundQuestionIntroThenMainMenu() throws Exception {
        Emu.boot();
        Emu.waitFor("sound question", 20000, () -> GameScreen.inDialog);
        assertEquals("Enable sound?", GameScreen.dialogText);
        assertTrue(GameScreen.inTitle);
        // FIRE answers yes to the sound question, which sets settings[0] to 1.
        Emu.answerSoundQuestion(Emu.FIRE);
        assertEquals("Yes turns the sound on", 1, GameScreen.settings[0]);
        assertTrue("the intro runs", GameScreen.inTitle && !GameScreen.inDialog);
        Emu.waitFor("intro ends by itself", 12000, () -> !GameScreen.inTitle);
        // The wait uses lastKey back at 0 as its sign that the main menu has been reached.
        Emu.waitFor("main menu", 5000, () -> GameScreen.lastKey == 0);
        assertEquals(0, Emu.node());
        Emu.waitFor("the menu music", 5000, () -> Emu.field("currentMusicId").equals(0));
        assertFalse("no save yet: Continue is hidden", Emu.item() == 0);
        // The label of the selected item is looked up through indexTable.
        assertEquals("New game", GameScreen.labelTexts[GameScreen.indexTable[143 + Emu.item() * 4 + 3]]);
    }
}
