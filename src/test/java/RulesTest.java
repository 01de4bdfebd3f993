/*
 * Tests the classic game's merge rules, clearing, scoring and levels past the end. Each test
 * writes cells directly and then moves with the keys. A merge counts as started when the game
 * swaps or has a resolve pending. A refused move leaves a selection, which the helper cancels with
 * fire so each try starts with nothing selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the classic game rests on, tried with the keys on cells set up for them. */
public class RulesTest extends FromMainMenu {
    /** Selects a cell, then tries to move it onto another; true when the move starts. */
    private static boolean moves(int from, int to) throws Exception {
        Emu.cursorTo(from);
        Emu.press(Emu.FIRE);
        Emu.cursorTo(to);
        Emu.press(Emu.FIRE);
        // A third fire after a refused move drops the selection. The animZ check proves both paths
        // end with no cell selected.
        boolean moved = GameScreen.swapping || GameScreen.resolveTime != -1;
        if (moved) {
            Emu.waitIdle();
        } else {
            Emu.press(Emu.FIRE);
        }
        assertEquals(-1, GameScreen.animZ);
        return moved;
    }

    /**
     * The board is 8 cells wide, so from 36 the target 37 is to the right, 45 is the lower-right
     * diagonal, and 38 is two cells to the right.
     */
    private static boolean moves(int fromKind, int fromFlags, int toKind, int toBits, int to) throws Exception {
        Emu.cell(36, fromKind, fromFlags);
        Emu.cell(to, toKind, toBits);
        return moves(36, to);
    }

    @Test
    public void whichCellsCanMerge() throws Exception {
        Emu.play(1);
        // Colours 1 and 2 share no bit and merge, while 3 and 2 share bit 2 and do not. Bit 0x400
        // on the moving cell lets it reach two cells away.
        assertTrue("a neighbour of the same kind with other colours", moves(0, 1, 0, 2, 37));
        assertTrue("diagonal neighbours too", moves(0, 1, 0, 6, 45));
        assertFalse("not when they share a colour", moves(0, 3, 0, 2, 37));
        assertFalse("not two cells away", moves(0, 1, 0, 2, 38));
        assertTrue("a special cell reaches further", moves(0, 1 | 0x400, 0, 2, 38));
        assertFalse("not another kind", moves(0, 1, 1, 2, 37));
        // Kind 6 merges onto kind 3 but not onto kind 4, and kind 5 does not merge onto kind 6.
        assertTrue("a star matches every kind", moves(6, 1, 3, 2, 37));
        assertFalse("but not a line piece", moves(6, 1, 4, 2, 37));
        assertFalse("nor a rainbow piece", moves(5, 1, 6, 2, 37));
    }

    @Test
    public void completingClearsTheMatchingCellsAroundAndScores() throws Exception {
        Emu.play(1);
        for (int i = 0; i < 64; i++) {
            Emu.cell(i, 2, 1 + i % 2); // moves enough elsewhere, none of them near
        }
        Emu.cell(35, 0, 3);
        Emu.cell(36, 0, 4);
        // The cursor starts on 36, so left, fire, right, fire moves 35 (colour 3) onto 36 (colour
        // 4) and completes colour 7. One cell gives 250, plus 150 for its column: 400.
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitFor("cleared", 5000, () -> GameScreen.matchedCount == 1);
        Emu.waitIdle();
        assertEquals("one cell: 250, and 150 for refilling its column", 400, GameScreen.gameScore);

        for (int i = 0; i < 64; i++) {
            Emu.cell(i, 2, 1 + i % 2); // moves enough elsewhere, none of them near
        }
        Emu.cell(35, 0, 3);
        Emu.cell(36, 0, 4);
        // Cells 27, 19 and the kind-6 cell 44 hold colour 4 and link to the target, so they are
        // marked. 37 is another kind, 45 has other colours, and 28 holds 6, so none of them is
        // marked.
        Emu.cell(27, 0, 4); // diagonal to the target
        Emu.cell(19, 0, 4); // beside that one
        Emu.cell(44, 6, 4); // a star below the target
        Emu.cell(37, 1, 4); // another kind
        Emu.cell(45, 0, 2); // other colours
        Emu.cell(28, 0, 6);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT);
        int[] marked = {19, 27, 36, 44};
        for (int i = 0; i < 64; i++) {
            assertEquals("cell " + i, java.util.Arrays.binarySearch(marked, i) >= 0, (GameScreen.cells[i].flags & 0x10) != 0);
        }
        Emu.press(Emu.FIRE);
        // The count goes from 1 to 5, adding the four marked cells. They lie in columns 3 and 4,
        // so the score is 400 + 4 * 500 + 2 * 150 = 2700.
        Emu.waitFor("cleared", 5000, () -> GameScreen.matchedCount == 5);
        Emu.waitIdle();
        assertEquals("a chain scores 500 a cell, 150 a column refilled", 400 + 4 * 500 + 2 * 150, GameScreen.gameScore);
    }

    /** Starts a game through the level selector, which offers the highest level reached. */
    private static void startHighestLevel(int item) throws Exception {
        Emu.choose(item);
        Emu.press(Emu.FIRE);
        Emu.waitFor("the level", 10000, () -> GameScreen.inPlay && GameScreen.gameState == 4);
    }

    @Test
    public void levelsPastTheLastRaiseTheTargetOrWrapInTheExtendedGame() throws Exception {
        // Level 10 lies past the 8 levels, so it keeps the last target of 30 and adds 1 for each
        // level past 8: 32.
        GameScreen.unlockedNormal = 10;
        startHighestLevel(1);
        assertEquals(10, GameScreen.currentLevel);
        assertEquals("the last of 8 levels, 30, and 2 more", 32, GameScreen.maxProgress);
        Emu.toMainMenu();
        GameScreen.unlockedExtended = 6;
        // In the extended game, level 6 wraps to level 2, whose target is 15. The drop interval on
        // this second pass is 2000 ms.
        startHighestLevel(23);
        assertEquals(6, GameScreen.currentLevel);
        assertEquals("level 6 of 4 is level 2 again", 15, GameScreen.maxProgress);
        assertEquals("marks of drop record (6 - 1) % 3 + 1", 4, GameScreen.animP);
        assertEquals("on the second pass at half its interval", 2000, GameScreen.dropInterval);
    }

    @Test
    public void gameOverDropsTheSave() throws Exception {
        // Winning sets settings[11] to 1. Losing the next level with the debug keys sets it back
        // to 0. The savegame record stays, so the flag alone hides Continue.
        Emu.play(1);
        Emu.debug();
        Emu.win();
        Emu.waitFor("saved", 5000, () -> GameScreen.settings[11] == 1);
        Emu.nextLevel();
        Emu.loseGame();
        Emu.waitFor("main menu", 10000, () -> !GameScreen.inGame && GameScreen.lastKey == 0);
        assertEquals(0, GameScreen.settings[11]);
        assertTrue("the record stays", Emu.stored("savegame"));
        assertEquals("but Continue is hidden", 1, Emu.item());
    }
}
