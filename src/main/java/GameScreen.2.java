import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] buffer;
    public static int frameCounter;
    public static int directStartOff;
    public static final byte[] PNG_PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] TYPE_TRNS = "tRNS".getBytes();
    public static final byte[] PNG_IEND_TYPE = "IEND".getBytes();
    public static final byte[] PNG_IDAT_TYPE = "IDAT".getBytes();
    public static short[][] levelMap;
    public static byte[] buffer2 = new byte[4096];
    public static byte[] data = new byte[35394];
    public static int bufferOffset, bufferLength;
    public static int loadedCount;
    public static Image[] images = new Image[160];

    private static byte[][] musicData;

    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int fontKey = -1, activeKey = -1, clipX = 0, clipY = 0, screenWidth = 240, screenHeight = 320;

    public static int frame;
    public static int frameTime;

    public static int menuCursorX;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int blinkStart;
    public static boolean hasSolution;

    public static int layoutY;
    public static int moveCount2;
    public static int animTick;
    public static int animFrame2;
    public static int hudY;
    public static int[] scoreSlots = new int[4];

    public static byte[] settings;
    public static byte[] header;
    public static short[] indexTable;
    public static int[] cellOffsets;
    public static boolean canContinue;
    public static boolean isLevelComplete;
    public static byte boardStyle;
    public static boolean hidden;
    public static int dotCounter;
    public static DataInputStream resourceStream;
    public static boolean running = true;
    public static long lastLightsTime = 0L;
    public static String[] labelTexts = new String[78];
    public static int[] counters = new int[20];
    public static boolean[] flags = new boolean[110];
    public static boolean[] itemSelected = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean gameOver;
    public static Graphics graphics;
    public static boolean isDialogShown = false;
    public static boolean paintDone, inGame, inPlay, showingLoading, hidden2, hasUpdated, needsRedraw;
    public static Screen midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cursorPulse;
    public static Object lock = new Object();
    public static boolean idleFlag, exitRequested;
    public static boolean inTitle, inDialog;
    public static boolean isBusy, dialogsInitialized;
    public static int selectedIndex;
    public static String dialogText;
    public static int[] bonusCounts = new int[5];
    public static int[] childIndexes = new int[8];
    public static int lastKey;
    public static int cursor;
    public static int childCount;
    public static int bonus, nodeArg1;
    public static int firstVisibleIdx, ammo, panelI;
    public static int damage, visibleRows, dialogLine, gold;
    public static int sliderStep;
    public static int colCount, dialogLineCount, cursorY;
    public static int pendingCount;
    public static int dialogX;
    public static int comboCount;
    public static int dialogWidth;
    public static String hint;
    public static boolean inSubmenu;
    public static int rowGap;
    public static int animStep;
    public static int animW;
    public static int animX;
    public static int selectedRow;

    private static void applyClip() {
        graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    }

    private static void resetTiming() {
        hudY = (int) System.currentTimeMillis();
        frameTime = 0;
        layoutY = 0;
        moveCount2 = 0;
        resetFrameState();
    }

    private static void resetFrameState() {
        frame = 0;
        animTick = 0;
        frameDelta = 0;
        menuCursorX = 0;
        hasSolution = false;
        // Keeps frameTime continuous with the clock base set in resetTiming, so restarting frame
        // state does not make the smoothed clock jump back to zero.
        frameTime = (int) System.currentTimeMillis() - hudY;
        for (int index = 0; index < 4; index++) {
            scoreSlots[index] = 0;
        }
        lastLightsTime = 0L;
        blinkPhase = true;
        blinkStart = 0;
    }

    private static void updateTiming() {
        frame++;
        moveCount2 = frameTime;
        layoutY = (int) System.currentTimeMillis() - hudY;
        int delta = layoutY - moveCount2;
        // Shifts the four-slot history left so slot 3 always holds the newest timestamp and slot 4
        // - animTick the oldest one in use.
        for (int slot = 0; slot < 3; slot++) {
            scoreSlots[slot] = scoreSlots[slot + 1];
        }
        scoreSlots[3] = layoutY;
        if (animTick < 4) {
            animTick++;
        }
        // Averages the last animTick frame timestamps, for example slots 100,116,133,150 with
        // animTick 4 give (150-100)/4 = 12 ms per frame; until four frames have passed the divisor
        // grows from 1 so early frames still average correctly.
        animFrame2 = (layoutY - scoreSlots[4 - animTick]) / animTick;
        frameDelta = frameTime;
        frameTime += animFrame2;
        // Pulls the smoothed clock a quarter of the way toward the real elapsed time each frame,
        // so drift is corrected gradually instead of jumping; a 40 ms lag shrinks by 10 ms per
        // frame.
        frameTime += (layoutY - frameTime) >> 2;
        frameDelta = frameTime - frameDelta;
        // A wall-clock jump of more than a second (suspend, clock change) would produce a huge
        // step, so the frame step is forced to a nominal 10 ms instead.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        // The smoothed clock can move backwards when the correction overshoots; a negative step
        // would rewind gameplay time, so it is clamped to zero.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inPlay && !hasSolution) {
            menuCursorX += frameDelta;
        }
        // Toggles the blink phase every 300 ms of smoothed time; callers reset blinkStart to
        // frameTime to restart the visible phase after cursor movement.
        if (frameTime - blinkStart > 300) {
            blinkPhase = !blinkPhase;
            blinkStart = frameTime;
        }
    }

    private static void loadOptions() {
        settings = readRecord("ropt");
        // A missing or wrongly sized record is replaced with defaults, so settings always has 12
        // entries after this.
        if (settings == null || settings.length != 12) {
            settings = new byte[12];
            for (int index = 0; index < 12; index++) {
                settings[index] = 0;
            }
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 0;
        }
        // Slot 3 is moved into boardStyle and zeroed in settings, so a saved record only keeps a
        // nonzero value there after runAction(9) sets it.
        boardStyle = settings[3];
        settings[3] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", settings);
    }

    private static void loadResources() {
        try {
            openResource("i", 0);
            header = new byte[16];
            readFully(0, 16, header);
            indexTable = new short[255];
            // The resource "i" holds a 16-byte header, then 255 big-endian shorts, then 36 ints,
            // read in that order; a read failure leaves the later tables partly unfilled.
            for (int index = 0; index < 255; index++) {
                indexTable[index] = resourceStream.readShort();
            }
            cellOffsets = new int[36];
            for (int index = 0; index < 36; index++) {
                cellOffsets[index] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {}
    }

    private static void drawFrame() {
        if (showingLoading) {
            if (hidden) {
                String text = labelTexts[20];
                for (int dots = 0; dots < 1 + dotCounter % 3; dots++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                dotCounter++;
                int textWidth;
                int boxWidth = (textWidth = getStringWidth(0, new StringBuffer().append(labelTexts[20]).append("...").toString())) + (textWidth >> 2);
                int height = font.getHeight();
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(5541794);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(16777215);
                drawText(0, text, 120 - (getStringWidth(0, new StringBuffer().append(labelTexts[20]).append("...").toString()) >> 1), 160, 36);
                hidden = false;
                return;
            }
            drawLoading();
            return;
        }
        if (inSubmenu) {
            drawMenuScreen();
            return;
        }
        if (!inPlay) {
            drawMenu();
            return;
        }
        renderFrame();
    }

    private static void tickFrame(int ticks, int delay) {
        if (!canContinue) {
            return;
        }
        updateTiming();
        drawBoardFrame();
        needsRedraw = true;
    }

    private static void beginLoadingText() {
        hidden = true;
        waitForRepaint();
    }

    public final void hideNotify() {
        if (inTitle && !inDialog) {
            // A raw code of indexTable[4] - 50 becomes indexTable[4] after the +50 shift,
            // injecting that key into the queue while the title is up.
            instance.keyPressed(indexTable[4] - 50);
        }
        needsRedraw = true;
        stopMusic();
        if (inPlay) {
            pauseGame();
        }
        hidden2 = true;
    }

    public final void showNotify() {
        clearKeys();
        needsRedraw = true;
        hasUpdated = true;
        if (inTitle && !inDialog) {
            instance.keyPressed(indexTable[4] - 50);
        }
        hidden2 = false;
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            // Only record 1 is used; a missing store or record returns null, which callers treat
            // as absent data.
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        return record;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // A new store gets its first record added; an existing one has record 1 overwritten,
            // so each store holds a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        return ok;
    }

    private static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            // Loading a resource also advances one timed board frame, so animation keeps running
            // during long loads once initGame has set canContinue.
            tickFrame(4, (int) offset);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so it is repeated until the full offset is
            // consumed.
            while (offset > 0) {
                offset -= stream.skip(offset);
            }
            resourceStream = stream;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int offset, int length, byte[] bytes) throws IOException {
        int count;
        // read may return fewer bytes than requested, so reading continues until length bytes are
        // in place.
        for (; length > 0; length -= count) {
            count = resourceStream.read(bytes, offset, length);
            offset += count;
        }
    }

    private static void skipFully(long count) throws IOException {
        while (count > 0) {
            count -= resourceStream.skip(count);
        }
    }

    private static byte[] readByteBlock(int id, int offset, int length, byte[] bytes) {
        // A caller buffer is reused when large enough; otherwise a new one of exactly length bytes
        // is returned.
        if (bytes == null || bytes.length < length) {
            bytes = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(id).toString(), offset);
            readFully(0, length, bytes);
            closeResourceStream();
        } catch (IOException ex) {}
        return bytes;
    }

    private static int[] readIntBlock(int id, int offset, int length, int[] ints) {
        // length is in bytes, so the int count is length / 4, for example 64 bytes give 16 ints.
        if (ints == null || ints.length < length >> 2) {
            ints = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(id).toString(), offset);
            for (int index = 0; index < length >> 2; index++) {
                ints[index] = resourceStream.readInt();
            }
            closeResourceStream();
            return ints;
        } catch (IOException ex) {
        }
        return ints;
    }


    private static void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception ex) {
            }
        }
    }

    private static void updateLights() {
        boolean on = false;
        if (running && settings[2] != 0) {
            on = true;
        }
        boolean lit = on;
        try {
            DeviceControl.setLights(0, lit ? 100 : 0);
        } catch (Exception ex) {
        }
    }

    private static void loadStrings(int id) {
        // Strings are loaded once as a whole table of 78; a non-null entry at the id's mapped
        // index means they are already present.
        if (labelTexts[indexTable[27 + id]] != null) {
            return;
        }
        try {
            openResource("l", cellOffsets[0]);
            for (int i = 0; i < 78; i++) {
                labelTexts[i] = resourceStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        int pos;
        if ((pos = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }
        String result;
        // Skips two characters after pos, so only single-digit placeholders such as %1 are
        // replaced, and only the first occurrence.
        return result = new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + 2, text.length())).toString();
    }

    private static void clearKeys() {
        keyQueueLength = 0;
        for (int i = 0; i < 110; i++) {
            flags[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        cursorPulse = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }
        // Key codes are stored shifted by +50 as indexes into the 110-entry flags array, so only
        // codes from -50 to 59 are accepted; anything else is ignored.
        boolean tooHigh = keyCode + 50 >= 110;
        boolean tooLow = keyCode < -50;
        if (tooHigh | tooLow) {
            return;
        }
        // Marks input as arrived so the repaint wait loop in run keeps waiting until a frame is
        // painted with no new keys pending.
        gameOver = true;
        // The queue arrays hold 20 entries; when 19 are pending the whole queue and held-key state
        // are dropped rather than overflowing.
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 50;
        counters[keyQueueLength] = keyCode;
        itemSelected[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode) {
        boolean tooHigh = keyCode + 50 >= 110;
        boolean tooLow = keyCode < -50;
        if (tooHigh | tooLow) {
            return;
        }
        gameOver = true;
        if (keyQueueLength >= 19) {
            clearKeys();
        }
        keyCode += 50;
        counters[keyQueueLength] = keyCode;
        itemSelected[keyQueueLength] = false;
        keyQueueLength++;
    }

    private static void dispatchKeys() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = counters[index];
            if (itemSelected[index]) {
                flags[key] = true;
                if (inSubmenu) {
                    handleSubmenuKey(key);
                } else if (!inPlay) {
                    handleKeyPress(key);
                } else {
                    handleInput(key);
                }
            } else if (flags[key]) {
                flags[key] = false;
                if (!inPlay) {
                    handleKeyRelease(key);
                }
            }
        }
        // The queue is only emptied after dispatch; handlers that call clearKeys during the loop
        // also reset the length, ending the loop early.
        keyQueueLength = 0;
    }

    // Values below 65536 are a single key; otherwise the high 16 bits give a count
    // and the low 16 bits a start index of keys listed in indexTable.
    private static boolean containsKey(int key, int packed) {
        // For example 131074 is count 2 starting at indexTable[2], while 43 is matched directly as
        // a single shifted key code.
        if (packed < 65536) {
            boolean found = false;
            if (key == packed) {
                found = true;
            }
            return found;
        }
        for (int index = 0; index < packed >> 16; index++) {
            // Masking with (char) -1 keeps the low 16 bits, i.e. the start index into indexTable.
            if (indexTable[(packed & (char) -1) + index] == key) {
                return true;
            }
        }
        return false;
    }

    private static int digitIndex(int key) {
        int digit;
        // Shifted codes 98..107 correspond to raw codes 48..57, returning digits 0..9.
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestRepaint() {
        paintDone = false;
        isDialogShown = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics canvasGraphics) {
        fontKey = -1;
        // Only paints requested through requestRepaint draw; system-initiated repaints return
        // without touching the screen, leaving the last frame visible.
        if (!isDialogShown) {
            return;
        }
        isDialogShown = false;
        // The graphics returned here is not kept; the plain canvas graphics is used for all
        // drawing.
        DirectUtils.getDirectGraphics(canvasGraphics);
        graphics = canvasGraphics;
        drawFrame();
        paintDone = true;
    }

    private static void waitForRepaint() {
        // If a paint is already in progress the loading indicator is skipped, since waiting here
        // would never see a new paint complete.
        if (!paintDone) {
            return;
        }
        hasUpdated = false;
        showingLoading = true;
        instance.requestRepaint();
        // Busy-waits with yield until paint has run on the event thread, so the loading text is
        // actually on screen before the caller continues loading.
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {}
        } while (!paintDone);
        showingLoading = false;
        needsRedraw = true;
    }

    private static void initGame() {
        if (canContinue) {
            return;
        }
        resetTiming();
        loadOptions();
        loadSoundGroup(0);
        resetMenus();
        loadSettings();
        loadStrings(0);
        canContinue = true;
        loadImageGroup(0);
        isLevelComplete = true;
    }

    public final void run() {
        canContinue = false;
        gold = -1;
        paintDone = true;
        loadResources();
        initGame();
        inGame = false;
        inPlay = false;
        showingLoading = false;
        hasUpdated = false;
        needsRedraw = true;
        inSubmenu = false;
        hidden = false;
        hidden2 = false;
        refreshMenu();
        clearKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            idleFlag = false;
            do {
                if (!hidden2) {
                    updateTiming();
                    // lastLightsTime starts at 0, so the backlight is refreshed on every frame
                    // whose elapsed time is non-negative.
                    if (layoutY - lastLightsTime >= 0L) {
                        updateLights();
                        lastLightsTime = layoutY;
                    }
                    dispatchKeys();
                    // gameThread is cleared by stopTimer from another thread; it is re-checked
                    // after each step that may take long so the loop ends promptly.
                    if (gameThread == null) {
                        return;
                    }
                    if (inSubmenu) {
                        needsRedraw = false;
                        hasUpdated = true;
                    } else if (inPlay) {
                        // A false result means play has ended; menu state is restored and the menu
                        // is rebuilt before keys are cleared, so stale presses do not act on it.
                        if (!updateFrame()) {
                            if (gameThread == null) {
                                return;
                            }
                            resumeGame();
                            resetFrameState();
                            inGame = false;
                            inPlay = false;
                            needsRedraw = true;
                            hasUpdated = false;
                            refreshMenu();
                            clearKeys();
                        }
                    } else if (!updateState()) {
                        if (gameThread == null) {
                            return;
                        }
                        hasUpdated = false;
                        needsRedraw = true;
                        inPlay = true;
                        if (!inGame) {
                            clearDialog();
                            resetFrameState();
                            inGame = true;
                            startNewGame();
                        } else if (hint != null) {
                            wrapText(dialogX, hint, comboCount, dialogWidth, false);
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (hasUpdated) {
                        instance.requestRepaint();
                        do {
                            gameOver = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {}
                        } while (!paintDone || gameOver);
                        hasUpdated = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {}
                    }
                    // Sleep until a key arrives when idle in the menus for a while
                    boolean waitAllowed = !inPlay & idleFlag;
                    boolean timedOut = false;
                    // Idle means no key for over 10 seconds; the wait is also capped at 10 seconds
                    // and keyPressed notifies the lock to wake it early.
                    if (cursorPulse + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    if (waitAllowed & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                cursorPulse = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Restarts the outer loop, which re-checks gameThread; the sleep below is only
                    // reached while the canvas is hidden.
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void stopTimer() {
        gameThread = null;
        stopMusic();
        saveOptions();
    }

    private static void playSound() {
        midlet.dismiss();
    }

    private static void pauseGame() {
        stopMusic();
        inPlay = false;
        needsRedraw = true;
        refreshMenu();
    }

    private static void resetMenus() {
        inTitle = true;
        ammo = -1;
        isBusy = false;
        dialogsInitialized = false;
        nodeArg1 = -1;
        panelI = -1;
        inDialog = false;
    }

    private static void setPending(int value) {
        ammo = value;
    }

    private static void refreshMenu() {
        if (inTitle) {
            loadImageGroup(1);
            loadStrings(1);
            settings[0] = 0;
            selectSound(9);
        } else {
            // The row count fits rows of font height plus rowGap into 235 pixels, for example a
            // 16-pixel font with gap 4 gives 11 rows.
            visibleRows = 235 / (getFontHeight(1024) + rowGap);
            exitRequested = false;
            clearSelection();
            if (inGame) {
                if (panelI != -1) {
                    pushMenu(panelI);
                    panelI = -1;
                } else {
                    pushMenu(2);
                }
                stopMusic();
            } else {
                loadImageGroup(2);
                loadStrings(2);
                if (!dialogsInitialized) {
                    initDialogs();
                    dialogsInitialized = true;
                }
                pushMenu(0);
                if (ammo != -1) {
                    pushMenu(ammo);
                    ammo = -1;
                }
            }
        }
    }

    private static void clearDialog() {
        dialogText = null;
    }

    private static boolean updateState() {
        if (inTitle) {
            if (!inDialog) {
                if (!isBusy) {
                    initTitle();
                    isBusy = true;
                }
                drawTitle();
            }
            hasUpdated = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // Keep the cursor inside the visible window of rows
        while (firstVisibleIdx > cursor) {
            firstVisibleIdx--;
        }
        while (firstVisibleIdx + visibleRows <= cursor) {
            firstVisibleIdx++;
        }
        if (bonus == 0) {
            getFontHeight(1024);
        }
        hasUpdated = true;
        return true;
    }

    private static boolean selectSound(int index) {
        // Each menu item uses four indexTable entries from 143: type, id or target, skip flag and
        // label index.
        short confirm = indexTable[143 + (index * 4 + 1)];
        // Items flagged with 1 ask for confirmation first and return false, so the action runs
        // later through runAction(15) or is dropped by 16.
        if (!inDialog && confirm == 1) {
            inDialog = true;
            selectedIndex = index;
            dialogText = replacePlaceholder(labelTexts[5], labelTexts[indexTable[143 + (index * 4 + 3)]], 1);
            wrapText(1024, dialogText, 218, 235, false);
            dialogLine = 0;
            return false;
        }
        return true;
    }

    private static void handleSoftKey(int index, int action) {
        short itemType = indexTable[143 + index * 4];
        short soundId = indexTable[143 + (index * 4 + 1)];
        if (itemType == 1 && action == 1) {
            pushMenu(soundId);
        }
        if (itemType == 4 && action == 1) {
            // Toggle settings flip between 0 and 1, then are saved at once and applied to music,
            // vibration or backlight.
            settings[soundId] = (byte) (1 - settings[soundId]);
            saveOptions();
            if (soundId == 0) {
                stopMusic();
            }
            if (soundId == 1 && settings[1] != 0) {
                vibrate(160);
            }
            if (soundId == 2) {
                updateLights();
            }
            updateSetting(soundId);
        }
        if (itemType == 5) {
            if (action == 1) {
                changeVolume(soundId, 100);
            }
            if (action == 2) {
                changeVolume(soundId, 1);
            }
            if (action == 3) {
                changeVolume(soundId, -1);
            }
            if (soundId == 0 && settings[soundId] == 0) {
                stopMusic();
            }
            saveOptions();
            updateSetting(soundId);
        }
        if (itemType == 2 && action == 1 && selectSound(index)) {
            runAction(index);
        }
        if (itemType == 3 && action == 1 && selectSound(index)) {
            openScreen(index);
        }
    }

    private static void runAction(int id) {
        if (id == 12) {
            exitRequested = true;
        }
        if (id == 5) {
            playSound();
        }
        if (id == 14) {
            popMenu();
        }
        if (id == 15) {
            handleSoftKey(selectedIndex, 1);
            inDialog = false;
        }
        if (id == 16) {
            inDialog = false;
        }
        if (id == 7) {
            resetAllScores();
        }
        if (id == 9) {
            settings[3] = boardStyle;
            // A zero saved value is replaced with 48 so the setting is never applied as zero.
            if (settings[3] == 0) {
                settings[3] = 48;
            }
            settings[0] = 1;
            setVolume(settings[3]);
        }
    }

    private static void handleKeyPress(int keyCode) {
        if (inDialog) {
            if (containsKey(keyCode, 196612)) {
                handleSoftKey(15, 1);
            }
            if (containsKey(keyCode, 43)) {
                handleSoftKey(16, 1);
            }
            // Moves the dialog scroll line within 0 to dialogLineCount - 1.
            if (containsKey(keyCode, 131072) && --dialogLine < 0) {
                dialogLine = 0;
            }
            if (containsKey(keyCode, 131074) && ++dialogLine >= dialogLineCount - 1) {
                dialogLine = dialogLineCount - 1;
            }
            return;
        }
        if (inTitle) {
            if (isBusy && containsKey(keyCode, 262151)) {
                inTitle = false;
                refreshMenu();
                clearKeys();
            }
            return;
        }
        switch (bonus) {
            case 0:
                {
                    int step = 0;
                    if (containsKey(keyCode, 131072)) {
                        step = -1;
                    }
                    if (containsKey(keyCode, 131074)) {
                        step = 1;
                    }
                    // Move the cursor, skipping entries that are not selectable
                    while (step != 0) {
                        blinkPhase = true;
                        blinkStart = frameTime;
                        cursor += step;
                        // The cursor wraps at both ends and keeps stepping past items with a
                        // nonzero skip flag; at least one selectable item must exist or this loops
                        // forever.
                        if (cursor < 0) {
                            cursor = childCount - 1;
                        }
                        if (cursor >= childCount) {
                            cursor = 0;
                        }
                        short skipFlag;
                        if ((skipFlag = indexTable[143 + (childIndexes[cursor] * 4 + 2)]) == 0) {
                            step = 0;
                        }
                    }
                    int cell = childIndexes[cursor];
                    if (containsKey(keyCode, 196612) || containsKey(keyCode, 131083) || containsKey(keyCode, 131085)) {
                        int mode = 1;
                        if (containsKey(keyCode, 196612)) {
                            mode = 1;
                        } else if (containsKey(keyCode, 131083)) {
                            mode = 2;
                        } else if (containsKey(keyCode, 131085)) {
                            mode = 3;
                        }
                        handleSoftKey(cell, mode);
                    }
                    break;
                }
            case 1:
                if (containsKey(keyCode, 131074)) {
                    damage += sliderStep;
                }
                if (containsKey(keyCode, 131072)) {
                    damage -= sliderStep;
                }
                // The slider value stays in the range 0 to cursorY.
                if (damage > cursorY) {
                    damage = cursorY;
                }
                if (damage < 0) {
                    damage = 0;
                }
                break;
            case 2:
                handleChoice(keyCode, bonusCounts[lastKey]);
                if (containsKey(keyCode, 131072) || containsKey(keyCode, 131074)) {
                    blinkPhase = true;
                    blinkStart = frameTime;
                }
                return;
            default:
                break;
        }
        if (containsKey(keyCode, 43)) {
            // Back at the root menu only leaves to the game when one is in progress; elsewhere it
            // pops one menu level.
            if (lastKey == 0) {
                if (inGame) {
                    handleSoftKey(12, 1);
                }
            } else {
                handleSoftKey(14, 1);
            }
        }
    }

    private static void handleKeyRelease(int keyCode) {
        if (bonus == 2 && !containsKey(keyCode, 43)) {
            applyChoice(keyCode, bonusCounts[lastKey]);
        }
    }

    private static void clearSelection() {
        lastKey = -1;
    }

}
