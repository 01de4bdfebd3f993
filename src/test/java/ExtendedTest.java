/*
 * Tests the extended game, which the main menu starts through item 23, and where level 1 marks
 * four cells. The tests cover the drop timer on the marked cells, the timed revert that shifts
 * their colours, and the best-time record. Rather than wait out the level's drop interval, a test
 * pulls the deadline forward to the current tick. For a best time, a test wins with the debug keys
 * and then rewrites the play start, so the level time comes out as a chosen number of
 * milliseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The extended game: level 1 marks the four centre cells (3,3), (3,4), (4,3) and (4,4). */
public class ExtendedTest extends FromMainMenu {
    @Before
    public void startExtendedGame() throws Exception {
        Emu.play(23);
        assertTrue(GameScreen.extendedMode);
        // animP holds the mark count, which is 4 for level 1.
        assertEquals(4, GameScreen.animP);
    }

    /** Lets the next drop tick come at once instead of after the level's interval. */
    private static void dropTick() throws Exception {
        int before = GameScreen.enemyTimers[0];
        // A deadline equal to the current tick lets the drop run on the next frame. Waiting for
        // the first timer to change makes sure that tick has run before the caller goes on.
        GameScreen.deadline = GameScreen.choiceCount;
        Emu.waitFor("drop tick", 5000, () -> GameScreen.enemyTimers[0] != before);
    }

    /** Wins the level with the debug keys; the best-time check then sees the given level time. */
    private static void winAfter(int ms) throws Exception {
        Emu.win();
        Emu.waitFor("level complete", 10000, () -> GameScreen.controlScheme == 2);
        // The box is open before the check reads the time, so this runs first. The check then sees
        // nextTick minus playTime, which equals ms.
        GameScreen.playTime = GameScreen.nextTick - ms;
    }

    @Test
    public void markedCellLosesAColourWhenItsTimerRunsOut() throws Exception {
        assertEquals(5000, GameScreen.dropInterval);
        // Cell 27 is (3,3), one of the marked cells, and here it holds colour 4 alone. Three ticks
        // bring the timer to 3 and set the warning bit. Two more ticks wrap it to 0, step the
        // colour from 4 to 2 and clear the warning.
        GameScreen.cells[27].flags = 4;
        dropTick();
        dropTick();
        dropTick();
        assertEquals(3, GameScreen.enemyTimers[0]);
        assertTrue("a warning at 3", (GameScreen.cells[27].flags & 0x4000) != 0);
        dropTick();
        dropTick();
        assertEquals("the timer starts again", 0, GameScreen.enemyTimers[0]);
        assertEquals("red turned to green", 2, GameScreen.cells[27].flags & 7);
        assertEquals(0, GameScreen.cells[27].flags & 0x4000);
    }

    @Test
    public void timedMarkRevertShiftsTheColoursAndSparesBusyCells() throws Exception {
        // Cell 28, at row 3 and column 4, is made the hint's start. Cell 36 carries the clear mark
        // 0x10. With every timer at 4, the next tick does the revert: 2 becomes 1 and 7 becomes 3,
        // a shift of the colour bits one place down.
        GameScreen.cells[27].flags = 2;
        GameScreen.cells[28].flags = 4;
        GameScreen.cells[35].flags = 7;
        GameScreen.cells[36].flags = 4 | 0x10;
        GameScreen.pathStartRow = 3;
        GameScreen.pathStartCol = 4;
        GameScreen.hintStartTime = GameScreen.choiceCount;
        for (int i = 0; i < 4; i++) {
            GameScreen.enemyTimers[i] = 4;
        }
        dropTick();
        assertEquals(1, GameScreen.cells[27].flags & 7);
        assertEquals("an end of the hint is spared", 4, GameScreen.cells[28].flags & 7);
        assertEquals(3, GameScreen.cells[35].flags & 7);
        assertEquals("a cell marked to clear is spared", 4, GameScreen.cells[36].flags & 7);
    }

    @Test
    public void levelTimeBecomesTheBestTime() throws Exception {
        Emu.debug();
        // 12400 ms is kept in 5 s units, so it becomes 2. That shows as 0:10 and is written to
        // byte 8 of the options record.
        winAfter(12400);
        Emu.waitFor("the new best time box", 10000, () -> "New best time: 0:10".equals(GameScreen.lineText[0]));
        assertEquals("12.4 s is kept as 10 s, in 5 s units", 2, GameScreen.bestScoreHard);
        assertEquals(2, Emu.record("ropt")[8]);
    }

    @Test
    public void bestTimeHasALimitAFloorAndMustBeBeaten() throws Exception {
        Emu.debug();
        // 700000 ms is over 600 s, so box 4 comes and the best stays 0. Then 2000 ms is under 5 s
        // and counts as one unit, giving box 5. Finally 4000 ms is also one unit, only equal to
        // the best, so box 4 comes again.
        winAfter(700000);
        Emu.waitFor("no best time over 600 s", 10000, () -> GameScreen.controlScheme == 4);
        assertEquals(0, GameScreen.bestScoreHard);
        Emu.nextLevel();
        winAfter(2000);
        Emu.waitFor("best time", 10000, () -> GameScreen.controlScheme == 5);
        assertEquals("under 5 s counts as 5 s", 1, GameScreen.bestScoreHard);
        Emu.nextLevel();
        winAfter(4000);
        Emu.waitFor("an equal time is no best time", 10000, () -> GameScreen.controlScheme == 4);
        assertEquals(1, GameScreen.bestScoreHard);
    }
}
