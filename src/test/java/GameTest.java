/*
 * Plays the classic game from the main menu in the emulator. Tests set cells and game fields
 * directly and drive everything else with keys. They cover a merge that clears and scores, saving
 * on level complete and resuming with Continue, the end when no move is left, the hint, the pause
 * menu, the first tutorial box and the debug keys. The game thread runs while the test writes
 * fields, so each check waits for the state it needs instead of reading it once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The classic game, played from the main menu. */
public class GameTest extends FromMainMenu {
    @Test
    public void mergeThatCompletesACellClearsItAndScores() throws Exception {
        Emu.play(1);
        // The cursor starts on cell 36, so fire selects it and right points at 37. Colours 3 and 4
        // make 7, all three bits, which completes the cell.
        Emu.cell(36, 0, 3);
        Emu.cell(37, 0, 4);
        Emu.press(Emu.FIRE);
        assertEquals("selected", 36, GameScreen.animZ);
        Emu.press(Emu.RIGHT);
        assertTrue("marked to clear", (GameScreen.cells[37].flags & 0x10) != 0);
        Emu.press(Emu.FIRE);
        Emu.waitFor("cleared", 5000, () -> GameScreen.matchedCount > 0);
        Emu.waitIdle();
        // Each cleared cell gives at least 250 and refills can add more, so the score is checked
        // as a floor.
        assertTrue(GameScreen.gameScore >= 250 * GameScreen.matchedCount);
        Emu.waitFor("progress bar", 3000, () -> GameScreen.animV > 0);
        assertEquals(-1, GameScreen.animZ);
    }

    @Test
    public void levelCompleteSavesAndContinueResumesIt() throws Exception {
        Emu.play(1);
        // A score set before the win shows that the save keeps the running score.
        GameScreen.gameScore = 1234;
        Emu.debug();
        Emu.win();
        Emu.waitFor("level complete", 5000, () -> GameScreen.controlScheme == 2);
        // The save begins with the next level (2), then the score, then a flag read as false.
        // settings[11] at 1 is what makes the main menu offer Continue as item 0.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(Emu.record("savegame")));
        assertEquals(2, save.readInt());
        assertEquals(1234, save.readInt());
        assertFalse(save.readBoolean());
        assertEquals(1, GameScreen.settings[11]);
        Emu.waitFor("next level", 30000, () -> GameScreen.currentLevel == 2 && GameScreen.gameState == 4);
        Emu.toMainMenu();
        assertEquals("Continue is offered", 0, Emu.item());
        // Zeroing the score proves that the 1234 seen after Continue comes from the record.
        GameScreen.gameScore = 0;
        Emu.press(Emu.FIRE);
        Emu.waitFor("the saved level", 10000, () -> GameScreen.inPlay && GameScreen.gameState == 4);
        assertEquals(2, GameScreen.currentLevel);
        assertEquals(1234, GameScreen.gameScore);
    }

    @Test
    public void outOfMovesEndsTheGame() throws Exception {
        Emu.play(1);
        // With one and the same colour in all 64 cells, every pair shares a colour, so no move is
        // left. The game goes to state 2 with box 3, then box 0, then back to the main menu with
        // the save flag at 0.
        for (int i = 0; i < 64; i++) {
            GameScreen.cells[i].flags = 1;
        }
        Emu.waitFor("no more moves", 10000, () -> GameScreen.gameState == 2 && GameScreen.controlScheme == 3);
        Emu.waitFor("game over", 10000, () -> GameScreen.controlScheme == 0);
        Emu.waitFor("main menu", 10000, () -> !GameScreen.inGame && GameScreen.lastKey == 0);
        assertEquals(0, Emu.node());
        assertEquals(0, GameScreen.settings[11]);
    }

    @Test
    public void hintShowsAMove() throws Exception {
        Emu.play(1);
        // The left soft key asks for a hint. hintStartTime leaves -1, and the path fields name the
        // two cells.
        Emu.press(Emu.SOFT_LEFT);
        assertNotEquals(-1, GameScreen.hintStartTime);
        GameScreen.Cell from = GameScreen.cells[GameScreen.pathStartRow * 8 + GameScreen.pathStartCol];
        GameScreen.Cell to = GameScreen.cells[GameScreen.pathEndRow * 8 + GameScreen.pathEndCol];
        // The hinted pair follow the merge rules: neighbours including diagonals, no shared colour
        // bit, and the same kind or one of kind 6.
        assertTrue(Math.abs(GameScreen.pathStartRow - GameScreen.pathEndRow) <= 1 && Math.abs(GameScreen.pathStartCol - GameScreen.pathEndCol) <= 1);
        assertEquals(0, from.flags & to.flags & 7);
        assertTrue(from.kind == to.kind || from.kind == 6 || to.kind == 6);
        Emu.cursorTo(GameScreen.pathStartRow * 8 + GameScreen.pathStartCol);
        Emu.press(Emu.FIRE);
        Emu.cursorTo(GameScreen.pathEndRow * 8 + GameScreen.pathEndCol);
        Emu.press(Emu.FIRE);
        // Playing the hint by hand starts the move, seen as a swap or a pending resolve, and
        // removes the hint.
        assertTrue("the hinted move is made", GameScreen.swapping || GameScreen.resolveTime != -1);
        assertEquals("and the hint is gone", -1, GameScreen.hintStartTime);
    }

    @Test
    public void pauseMenuResumesRestartsTheLevelAndLeaves() throws Exception {
        Emu.play(1);
        // The right soft key leaves play for the pause menu, node 2, and fire on its first item
        // resumes.
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(GameScreen.inPlay);
        assertEquals(2, Emu.node());
        Emu.press(Emu.FIRE);
        assertTrue("resumed", GameScreen.inPlay && GameScreen.gameState == 1);
        // Cell 0 set to colour 7 marks the old board; after the restart, cell 0 must not hold 7
        // there.
        Emu.cell(0, 0, 7);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.choose(18);
        assertEquals("Restart level?", GameScreen.dialogText);
        Emu.press(Emu.FIRE);
        Emu.waitFor("level restarts", 5000, () -> GameScreen.inPlay && GameScreen.gameState == 4);
        assertEquals(1, GameScreen.currentLevel);
        assertNotEquals("board filled anew", 7, GameScreen.cells[0].flags & 7);
        Emu.toMainMenu();
        assertEquals(0, Emu.node());
    }

    @Test
    public void tutorialBoxPlaysItsAnimation() throws Exception {
        // level 1 starts with box 6: the top cell slides onto the centre cell and the two mix
        Emu.choose(1);
        // choose(1) alone leaves the level's boxes open, so box 6 and its animation on cells 64 to
        // 66, beyond the board's 64, can be watched. Bit 8 shows the slide, colour 3 with 0x80 the
        // mix, and 0x47 the third cell complete and clearing.
        Emu.waitFor("tutorial box", 20000, () -> GameScreen.controlScheme == 6 && GameScreen.dialogStep == 1);
        assertEquals(2, GameScreen.cells[64].flags & 7);
        assertEquals(1, GameScreen.cells[65].flags & 7);
        Emu.waitFor("it slides", 5000, () -> (GameScreen.cells[64].flags & 8) != 0);
        Emu.waitFor("they mix", 5000, () -> (GameScreen.cells[65].flags & 7) == 3 && (GameScreen.cells[64].flags & 0x80) != 0);
        Emu.waitFor("the third completes and clears", 5000, () -> (GameScreen.cells[66].flags & 0x47) == 0x47);
    }

    @Test
    public void debugKeys() throws Exception {
        Emu.play(1);
        // The star key has no effect until 9, #, # is entered.
        Emu.press('*');
        assertEquals("no effect before the sequence", 0, GameScreen.matchedCount);
        Emu.debug();
        assertEquals(-1, GameScreen.dialogTimer);
        // Each key is repeated until its effect shows. 0 moves the unlocked level from 1 to 2 and
        // 1 resets it to 0. 3 sets most cells to colour 1, with 54 of the 64 as the threshold, and
        // # loses the game.
        Emu.pressUntil("the unlocked level to change", '0', () -> GameScreen.settings[5] != 1);
        assertEquals(2, GameScreen.settings[5]);
        Emu.pressUntil("the progress to reset", '1', () -> GameScreen.settings[5] != 2);
        assertEquals(0, GameScreen.settings[5]);
        Emu.pressUntil("the board to turn red", '3', () -> {
            int ones = 0;
            for (int i = 0; i < 64; i++) {
                ones += (GameScreen.cells[i].flags & 7) == 1 ? 1 : 0;
            }
            return ones >= 54;
        });
        Emu.pressUntil("the game to be lost", '#', () -> GameScreen.gameState == 2);
    }
}
