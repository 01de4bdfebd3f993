import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Boots the real MIDlet in a headless MicroEmulator and drives it as a player would. */
final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emu() {
    }

    /** Starts Screen and waits for the main menu, answering the sound question with No. */
    static void bootToMenu() throws Exception {
        boot();
        waitFor("sound question", 20000, () -> GameScreen.inDialog);
        sleep(300);
        press(SOFT_RIGHT);
        waitFor("main menu", 20000, () -> !GameScreen.inTitle && GameScreen.lastKey == 0 && GameScreen.bonusCounts[0] == 0);
    }

    static void boot() throws Exception {
        GameScreen.instance = null;
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
            "--logCallLocation", "false", "Screen"});
        waitFor("game thread", 20000, () -> GameScreen.instance != null && GameScreen.canContinue);
    }

    static void stop() throws Exception {
        Thread thread = GameScreen.gameThread;
        GameScreen.stopTimer();
        if (thread != null) {
            thread.join(5000);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then waits until the game thread has taken it. */
    static void press(int code) throws Exception {
        int before = GameScreen.cursorPulse;
        display().keyPressed(code);
        waitFor("key delivered", 10000, () -> GameScreen.cursorPulse != before);
        display().keyReleased(code);
        sleep(30);
        waitFor("key taken", 10000, () -> GameScreen.keyQueueLength == 0);
        sleep(100);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    /** The node on top of the menu stack. */
    static int node() {
        return GameScreen.bonusCounts[GameScreen.lastKey];
    }

    /** The item under the menu cursor. */
    static int item() {
        return GameScreen.childIndexes[GameScreen.cursor];
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 10 && item() != item; i++) {
            press(DOWN);
        }
        if (item() != item) {
            throw new AssertionError("item " + item + " not in node " + node());
        }
        press(FIRE);
    }

    /** The last frame the game painted. */
    static BufferedImage screen() {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Image frame = ((J2SEMutableImage) device.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(frame, 0, 0, null);
        return copy;
    }

    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
