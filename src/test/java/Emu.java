import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Boots the real MIDlet in a headless MicroEmulator and drives it as a player would. */
final class Emu {
    /**
     * Negative codes are the device's game and soft keys; digits, '*' and '#' are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emu() {
    }

    /** Starts Screen, answers the sound question (fire: Yes, right soft key: No) and skips the intro. */
    static void bootToMenu(int answer, String... args) throws Exception {
        boot(args);
        answerSoundQuestion(answer);
        // The fire below skips the intro only once it is running; sent earlier it could reach the
        // sound question instead.
        waitFor("intro", 5000, () -> GameScreen.isBusy);
        press(FIRE);
        // The main menu is the root node 0 at stack depth 0, with the title gone.
        waitFor("main menu", 5000, () -> !GameScreen.inTitle && GameScreen.lastKey == 0 && node() == 0);
    }

    /** Answers the question the game asks at start; a key sent before its first frame is dropped. */
    static void answerSoundQuestion(int answer) throws Exception {
        waitFor("sound question", 20000, () -> GameScreen.inDialog);
        // Pressed again every 200 ms, at most ten times, because a key before the first frame is
        // lost.
        for (int i = 0; GameScreen.inDialog && i < 10; i++) {
            sleep(200);
            press(answer);
        }
    }

    static void bootToMenu() throws Exception {
        bootToMenu(SOFT_RIGHT);
    }

    /** Boots the MIDlet; by default its record stores live in memory and start empty. */
    static void boot(String... args) throws Exception {
        // These statics outlive a boot, so they are cleared first; otherwise the wait below would
        // see the last boot's thread.
        GameScreen.instance = null;
        GameScreen.canContinue = false;
        GameScreen.inDialog = false;
        String[] all = {"--appclassloader", "system", "--resizableDevice", "240", "320", "--logCallLocation", "false"};
        String[] line = java.util.Arrays.copyOf(all, all.length + args.length + 1);
        System.arraycopy(args, 0, line, all.length, args.length);
        // The MIDlet class goes last, after any extra options such as "--rms file".
        line[line.length - 1] = "Screen";
        org.microemu.app.Headless.main(line);
        waitFor("game thread", 20000, () -> GameScreen.instance != null && GameScreen.canContinue);
    }

    /** From the main menu: starts a game through the item (1 classic, 23 extended) and closes its boxes. */
    static void play(int item) throws Exception {
        choose(item);
        // State 4 is the level start; the boxes that toPlay closes follow it.
        waitFor("the level", 20000, () -> GameScreen.inPlay && GameScreen.gameState == 4);
        toPlay();
    }

    /** From play, through the pause menu's Main menu and its confirmation, back to the main menu. */
    static void toMainMenu() throws Exception {
        // Repeated because a soft key arriving while the queue empties is dropped.
        pressUntil("the pause menu", SOFT_RIGHT, () -> !GameScreen.inPlay);
        // Item 13 is Main menu, and the fire after it confirms the question.
        choose(13);
        press(FIRE);
        waitFor("main menu", 5000, () -> !GameScreen.inGame && GameScreen.lastKey == 0);
    }

    /** Closes the message boxes of the level start and waits until the board is at rest. */
    static void toPlay() throws Exception {
        // Box 1 is the first level-start box; the loop below runs until state 1, play.
        waitFor("level box", 20000, () -> GameScreen.controlScheme == 1);
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.gameState != 1) {
            failAfter("play", end);
            closeBox();
        }
        waitIdle();
        // The fire that closed the last box may have left a cell selected; another fire drops it.
        if (GameScreen.animZ != -1) {
            press(FIRE);
        }
    }

    /** Waits until nothing on the board moves, fades or clears, for a few frames on end. */
    static void waitIdle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Resetting to -1 makes the count start at 0 again, so five checks 40 ms apart, about 200
        // ms, must all find the board still.
        for (int still = 0; still < 5; still++) {
            failAfter("the board at rest", end);
            if (GameScreen.gemsFalling || GameScreen.gemsFlashing || GameScreen.swapping || GameScreen.clearingCount != 0
                || GameScreen.resolveTime != -1) {
                still = -1;
            }
            sleep(40);
        }
    }

    /** Sets a board cell at rest: its kind and its colour bits. */
    static void cell(int index, int kind, int bits) {
        // Cells run row by row, 8 to a row, so index = row * 8 + column, 0 to 63 on the board.
        GameScreen.cells[index].kind = kind;
        GameScreen.cells[index].flags = bits;
    }

    /** Moves the game cursor to a cell with the arrow keys. */
    static void cursorTo(int index) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.cursorRow2 * 8 + GameScreen.cursorCol2 != index) {
            failAfter("the cursor on cell " + index, end);
            // Rows are matched first, then columns, one arrow press per step.
            press(GameScreen.cursorRow2 < index / 8 ? DOWN : GameScreen.cursorRow2 > index / 8 ? UP
                : GameScreen.cursorCol2 < index % 8 ? RIGHT : LEFT);
        }
    }

    /** The debug sequence 9, #, #: a 9 starts it, each # takes it a step on, until it is on (-1). */
    static void debug() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.dialogTimer != -1) {
            failAfter("the debug sequence", end);
            // A dialogTimer of 0 means the sequence has not begun, so it needs a 9; any other
            // value needs a #.
            press(GameScreen.dialogTimer == 0 ? '9' : '#');
        }
    }

    /** In debug mode: * fills the bar, which wins the level. */
    static void win() throws Exception {
        pressUntil("the bar filled", '*', () -> GameScreen.matchedCount >= GameScreen.maxProgress);
    }

    /** Presses the key until its effect shows: the game drops a key that comes while it empties its queue. */
    static void pressUntil(String what, int code, BooleanSupplier effect) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!effect.getAsBoolean()) {
            failAfter(what, end);
            press(code);
        }
    }

    /** Closes an open message box, or waits a moment for the next. */
    private static void closeBox() throws Exception {
        // Fire is pressed only while a box is shown (controlScheme not negative) and choiceCount
        // is below nextTick; otherwise it waits.
        if (GameScreen.controlScheme >= 0 && GameScreen.choiceCount < GameScreen.nextTick) {
            press(FIRE);
        } else {
            sleep(50);
        }
    }

    /** Ends the MIDlet as the menu's Exit does, and waits until the game thread has ended. */
    static void stop() throws Exception {
        // Taken before dismiss so the joins below wait on this boot's thread.
        Thread thread = GameScreen.gameThread;
        if (MIDletBridge.getCurrentMIDlet() instanceof Screen) {
            ((Screen) MIDletBridge.getCurrentMIDlet()).dismiss();
        }
        // At most 100 joins of 50 ms, about 5 s; paintDone is set again each time in case the loop
        // reset it.
        for (int i = 0; thread != null && thread.isAlive() && i < 100; i++) {
            GameScreen.paintDone = true; // a loop waiting for a frame that no longer comes
            thread.join(50);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, then waits until the game thread has taken both. MicroEmulator's
     * event thread hands keys on in order, so once a call queued after them has run, both are in
     * the game's queue. A key that ends the MIDlet leaves no display for its release.
     */
    static void press(int code) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = display();
        display.keyPressed(code);
        // The press ended the MIDlet, so there is no display left to take the release.
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return;
        }
        display.keyReleased(code);
        CountDownLatch queued = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so its countdown shows both keys
        // were handed on.
        Display.getDisplay(midlet).callSerially(queued::countDown);
        waitFor("key queued", 10000, () -> queued.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
        waitFor("key taken", 10000, () -> GameScreen.keyQueueLength == 0);
        // Gives the game time to act on the keys before the caller reads its state.
        sleep(100);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    /** The node on top of the menu stack. */
    static int node() {
        return GameScreen.screenStack[GameScreen.lastKey];
    }

    /** The item under the menu cursor. */
    static int item() {
        return GameScreen.childIndexes[GameScreen.cursor];
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int item) throws Exception {
        // At most ten presses, which relies on the cursor wrapping and skipping greyed items
        // within a node.
        for (int i = 0; i < 10 && item() != item; i++) {
            press(DOWN);
        }
        if (item() != item) {
            // Fails instead of selecting whatever item the cursor ended on.
            throw new AssertionError("item " + item + " not in node " + node());
        }
        press(FIRE);
    }

    /** After a won level: skips its boxes and the replay, and closes the next level's boxes. */
    static void nextLevel() throws Exception {
        int level = GameScreen.currentLevel;
        pressUntil("the next level", FIRE, () -> GameScreen.currentLevel != level);
        toPlay();
    }

    /** Loses the game with the debug keys, closing its boxes, until the name entry or the menu. */
    static void loseGame() throws Exception {
        debug();
        long end = System.currentTimeMillis() + 30000;
        while (!GameScreen.inSubmenu && GameScreen.inGame) {
            failAfter("the game over", end);
            if (GameScreen.gameState == 1) {
                press('#');
            } else {
                closeBox();
            }
        }
    }

    /** Stores a score table as the game keeps it: scores, places, levels, times, ids, names, extras. */
    static void storeScores(int game, int[] scores, String[] names) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (int column = 0; column < 5; column++) {
            for (int i = 0; i < 10; i++) {
                // 5 columns of 10 ints: scores, places 1 to 10, then zeros for levels, times and
                // ids.
                out.writeInt(column == 0 ? scores[i] : column == 1 ? i + 1 : 0);
            }
        }
        // 20 strings: the 10 names, then 10 empty extras.
        for (int i = 0; i < 20; i++) {
            out.writeUTF(i < 10 ? names[i] : "");
        }
        byte[] data = bytes.toByteArray();
        // One store per game, "4200" for game 0 and "4201" for game 1.
        RecordStore store = RecordStore.openRecordStore("420" + game, true);
        // In a freshly created store the first record gets id 1, the one record() reads.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /** A stored score table: scores and places, then names. */
    static int[] scores(int game, String[] names) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("420" + game)));
        // Only the 50 ints and the first 10 names are read; the extras after them are left unread.
        int[] ints = new int[50];
        for (int i = 0; i < 50; i++) {
            ints[i] = in.readInt();
        }
        for (int i = 0; i < 10; i++) {
            names[i] = in.readUTF();
        }
        return ints;
    }

    static boolean stored(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null, not an empty array, when the MIDlet has no stores.
        return names != null && java.util.Arrays.asList(names).contains(name);
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // The game keeps each store as a single record, id 1.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            failAfter(what, end);
            Thread.sleep(10);
        }
    }

    /** Fails, naming the game's state, once the time is past the end. */
    static void failAfter(String what, long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + "; state " + GameScreen.gameState
                + " box " + GameScreen.controlScheme + " play " + GameScreen.inPlay + " node " + GameScreen.lastKey
                + " moving " + GameScreen.gemsFalling + GameScreen.gemsFlashing + GameScreen.gemsVanishing + GameScreen.swapping
                + " clearing " + GameScreen.clearingCount + " resolve " + GameScreen.resolveTime
                + " selected " + GameScreen.animZ + " debug " + GameScreen.dialogTimer
                + " cleared " + GameScreen.matchedCount + "/" + GameScreen.maxProgress);
        }
    }

    /** A private static field of the game, such as its music player. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
            // The fields are private, so access must be forced.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
