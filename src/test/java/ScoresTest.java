/*
 * Tests of the high-score name entry after a game over, the saved score tables, and their reset,
 * driven through the emulator by key presses and checked against GameScreen state and stored
 * records. Each test either reaches a game over with a chosen score through gameOverWith, or seeds
 * a table with Emu.storeScores first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** High-score tables and the name entry after a game over. */
public class ScoresTest extends FromMainMenu {
    /**
     * The score is set before loseGame so the game-over check sees it; any score used here must
     * qualify for the table, or the name prompt never opens.
     */
    private static void gameOverWith(int score) throws Exception {
        Emu.play(1);
        GameScreen.gameScore = score;
        Emu.loseGame();
        assertTrue("a new high score asks for a name", GameScreen.inSubmenu);
    }

    @Test
    public void highScoreNameTypedWithMultiTapLandsInTheTable() throws Exception {
        gameOverWith(1300);
        // The first '2' gives A, RIGHT moves on to a new letter, and the next two presses of '2'
        // turn that letter into B.
        Emu.keys('2', Emu.RIGHT, '2', '2');
        assertEquals("AB", GameScreen.message);
        Emu.press(Emu.FIRE);
        // Entry ends only once the game is left and node 12 is shown.
        Emu.waitFor("the classic table", 5000, () -> !GameScreen.inGame && Emu.node() == 12);
        // The last name entered is also stored as a UTF string in the "hsname" record.
        assertEquals("AB", new DataInputStream(new ByteArrayInputStream(Emu.record("hsname"))).readUTF());
        String[] names = new String[10];
        // Emu.scores fills names and returns the scores first, then their places from index 10.
        assertEquals(1300, Emu.scores(0, names)[0]);
        assertEquals("AB", names[0]);
        assertEquals("1. AB", GameScreen.lineText[0]);
        assertEquals("1300", GameScreen.messages[0]);
    }

    @Test
    public void multiTapCyclesAndKeepsTheLengthLimit() throws Exception {
        gameOverWith(10);
        // Four presses of the same key step through A, B, C and then the digit itself.
        Emu.keys('2', '2', '2', '2');
        assertEquals("A, B, C, then the digit", "2", GameScreen.message);
        Emu.press('2');
        assertEquals("and round again", "A", GameScreen.message);
        Emu.keys('3', '4', '5', '6', '7', '8', '9');
        assertEquals("ADGJMPTW", GameScreen.message);
        Emu.press('2');
        // At the limit of 8 letters, a new letter overwrites the last one instead of extending the
        // name.
        assertEquals("at 8 letters the last one is replaced", "ADGJMPTA", GameScreen.message);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals("ADGJMPT", GameScreen.message);
    }

    @Test
    public void resetScoresClearsTheTables() throws Exception {
        Emu.storeScores(0, new int[] {900, 0, 0, 0, 0, 0, 0, 0, 0, 0}, new String[] {"X", "", "", "", "", "", "", "", "", ""});
        Emu.choose(3);
        // Choice 3 followed by choice 19 opens the table, which still shows the seeded entry.
        Emu.choose(19);
        assertEquals("1. X", GameScreen.lineText[0]);
        Emu.press(Emu.SOFT_RIGHT);
        // Choice 7 followed by FIRE resets the tables; afterwards the top entry is score 0 with
        // the name GH.
        Emu.choose(7);
        Emu.press(Emu.FIRE);
        String[] names = new String[10];
        assertEquals(0, Emu.scores(0, names)[0]);
        assertEquals("GH", names[0]);
        Emu.choose(19);
        assertEquals("1. GH", GameScreen.lineText[0]);
    }

    @Test
    public void newScoreGoesBelowAnEqualOneAndPlacesFollow() throws Exception {
        Emu.storeScores(0, new int[] {2000, 1300, 800, 700, 600, 500, 400, 300, 200, 100},
            new String[] {"X", "Y", "Z", "a", "b", "c", "d", "e", "f", "g"});
        // A score of 1300 ties with Y, so it must be placed below Y. Everything after it moves
        // down one place and g drops off the end.
        gameOverWith(1300);
        Emu.keys('2', Emu.FIRE);
        Emu.waitFor("the classic table", 5000, () -> !GameScreen.inGame && Emu.node() == 12);
        String[] names = new String[10];
        int[] table = Emu.scores(0, names);
        assertArrayEquals(new int[] {2000, 1300, 1300, 800, 700, 600, 500, 400, 300, 200}, java.util.Arrays.copyOf(table, 10));
        // Places are renumbered 1 to 10 in order, so the tie does not give two entries the same
        // place.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, java.util.Arrays.copyOfRange(table, 10, 20));
        assertArrayEquals(new String[] {"X", "Y", "A", "Z", "a", "b", "c", "d", "e", "f"}, names);
    }
}
