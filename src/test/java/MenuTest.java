/*
 * Walks the menus from the main menu with the sound off: moving, wrapping, greyed items, going
 * back, confirming, scrolling text, the level selector and Exit. Emu.node and Emu.item read
 * screenStack and childIndexes through the menu fields, so checks name items by number, not by
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, answered No to the sound question. */
public class MenuTest extends FromMainMenu {
    @Test
    public void menuMovesSelectsGoesBackAndConfirms() throws Exception {
        // With no save, the first item is 1. Down gives 23, and two ups wrap past the top to 5,
        // which makes 5 the last item.
        assertEquals("Continue is hidden", 1, Emu.item());
        Emu.press(Emu.DOWN);
        assertEquals(23, Emu.item());
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        assertEquals("the cursor wraps", 5, Emu.item());
        // Item 3 opens node 10, where item 7 asks to reset the scores. No, the right soft key,
        // writes nothing. Yes writes both tables, 4200 and 4201.
        Emu.choose(3);
        assertEquals(10, Emu.node());
        Emu.choose(7);
        assertEquals("Reset scores?", GameScreen.dialogText);
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(GameScreen.inDialog);
        assertFalse("No does nothing", Emu.stored("4200"));
        Emu.press(Emu.FIRE);
        assertTrue(GameScreen.inDialog);
        Emu.press(Emu.FIRE);
        assertFalse(GameScreen.inDialog);
        assertTrue("Yes resets the tables", Emu.stored("4200") && Emu.stored("4201"));
        // Back returns to node 0 with the cursor on item 3, the item it was entered through.
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(0, Emu.node());
        assertEquals("Back restores the cursor", 3, Emu.item());
    }

    @Test
    public void greyedItemIsSkipped() throws Exception {
        // Item 2 opens node 1. While the sound is off, down from 8 skips 17 and lands on 10. Item
        // 8 turns the sound on, settings[0] becomes 1, and down then reaches 17.
        Emu.choose(2);
        assertEquals(1, Emu.node());
        assertEquals(8, Emu.item());
        Emu.press(Emu.DOWN);
        assertEquals("Volume is greyed while the sound is off", 10, Emu.item());
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertEquals(1, GameScreen.settings[0]);
        Emu.press(Emu.DOWN);
        assertEquals(17, Emu.item());
    }

    @Test
    public void helpAndAboutPagesScroll() throws Exception {
        // In node 11, cursorY holds the last scroll position and damage the current one. Each down
        // moves linesPerPage lines and stops at cursorY. For example, with cursorY 20 and 12 lines
        // a page, one down gives 12, later downs stay at 20, and up gives 8.
        Emu.choose(4);
        assertEquals(11, Emu.node());
        int last = GameScreen.cursorY;
        assertTrue("help is longer than a page", last > 0);
        Emu.press(Emu.DOWN);
        assertEquals(Math.min(GameScreen.linesPerPage, last), GameScreen.damage);
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals("it stops at the end", last, GameScreen.damage);
        Emu.press(Emu.UP);
        assertEquals(Math.max(0, last - GameScreen.linesPerPage), GameScreen.damage);
        Emu.press(Emu.SOFT_RIGHT);
        // About, item 6, opens node 3, whose last line is the version. Its page is short, so down
        // leaves damage at 0.
        Emu.choose(6);
        assertEquals(3, Emu.node());
        assertEquals(0, GameScreen.damage);
        assertEquals("Version 1.0", GameScreen.lineText[GameScreen.colCount - 1]);
        Emu.press(Emu.DOWN);
        assertEquals("a short page does not scroll", 0, GameScreen.damage);
    }

    @Test
    public void textBreaksAtSpacesWithinTheWidth() throws Exception {
        // Each help line must be narrower than 218 pixels and carry the centred flags 17. Joining
        // the lines with single spaces must give label 38 with its breaks turned to spaces, so a
        // line ends only at a space or a break.
        Emu.choose(4);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < GameScreen.colCount; i++) {
            String line = GameScreen.lineText[i];
            assertTrue(line, GameScreen.font.stringWidth(line) < 218);
            assertEquals("centred", 17, GameScreen.lineFlags[i]);
            joined.append(i > 0 ? " " : "").append(line);
        }
        assertEquals("lines end at spaces and line breaks", GameScreen.labelTexts[38].replace('\n', ' '), joined.toString());
        assertTrue("a blank line between paragraphs", java.util.Arrays.asList(GameScreen.lineText).indexOf("") > 0);
    }

    @Test
    public void levelSelectorStartsTheChosenLevelWithItsScore() throws Exception {
        // With unlockedNormal at 3, the selector in node 9 starts at level 3. Right stays at 3,
        // the highest reached, and left gives 2. Starting level 2 sets the score to 5000.
        GameScreen.unlockedNormal = 3;
        Emu.choose(1);
        assertEquals(9, Emu.node());
        assertEquals("it offers the highest level reached", 3, GameScreen.keyRepeat);
        Emu.press(Emu.RIGHT);
        assertEquals(3, GameScreen.keyRepeat);
        Emu.press(Emu.LEFT);
        assertEquals(2, GameScreen.keyRepeat);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the level", 10000, () -> GameScreen.inPlay && GameScreen.gameState == 4);
        assertEquals(2, GameScreen.currentLevel);
        assertEquals(5000, GameScreen.gameScore);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // The thread is kept before Exit so the join waits on the thread that ran the menu. After
        // Yes it must end, and Screen is no longer the current MIDlet.
        Thread thread = GameScreen.gameThread;
        Emu.choose(5);
        assertEquals("Exit?", GameScreen.dialogText);
        Emu.press(Emu.FIRE);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Screen);
    }
}
