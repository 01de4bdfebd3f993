import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] buffer;
    public static int frameCounter;
    public static int frame;
    public static final byte[] PNG_IEND_TYPE = "IEND".getBytes();
    public static final byte[] PNG_IDAT_TYPE = "IDAT".getBytes();
    public static short[][] levelMap;
    public static byte[] data = new byte[35394];
    public static boolean soundEnabled;
    public static int bufferLength;
    public static int loadedCount;
    private static boolean[] soundLoaded;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    public static Font fontBoldMedium = Font.getFont(64, 1, 0);
    public static Font font2 = Font.getFont(0, 0, 8);
    public static int drawColor;
    public static int fontKey = -1;
    public static int activeKey = -1;
    public static int clipX = 0;
    public static int screenWidth = 240;
    public static int frameDelta;
    public static int frameTime;
    public static int menuCursorX;
    public static int cursor2;
    public static boolean inputChanged;
    public static int blinkStart;
    public static int currentTime;
    public static int layoutY;
    public static int[] scoreSlots = new int[4];
    public static byte[] settings;
    public static short[] indexTable;
    public static boolean resourcesLoaded;
    public static long lastLightsTime = 0L;
    public static String[] labelTexts = new String[78];
    public static boolean[] itemSelected = new boolean[20];
    public static boolean choiceMade;
    public static Graphics graphics;
    public static boolean hasSave;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream saveDataStream;
    public static ByteArrayInputStream loadBytesStream;
    public static DataInputStream dataReader;
    public static boolean inGame;
    public static boolean inPlay;
    public static boolean hidden2;
    public static boolean hasUpdated;
    public static boolean needsRedraw;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int cursorPulseTimer;
    public static boolean stateChanged;
    public static boolean choiceResult;
    public static int[] screenStack = new int[5];
    public static int stackDepth;
    public static int titleIndex;
    public static int health;
    public static int damage;
    public static int armor;
    public static int experience;
    public static int ammo;
    public static int gold;
    public static int cursorX;
    public static int[] levelData;
    public static String[] labels;
    public static int linesPerPage;
    public static int colCount;
    public static int linesCount;
    public static int listCount;
    public static int panelIndex;
    public static String message;
    public static int messageTimer;
    public static boolean inSubmenu;
    public static int jumpVelocity;
    public static int gravity;
    public static int animFrame;
    public static int ceilingY;
    public static byte[] levelBytes;
    public static byte[] paletteBytes;
    public static boolean exitRequested;
    public static boolean rightHeld;
    public static int lastIdleTime;
    public static int loadingTicks;
    public static int loadingFrame;
    public static int dotCount;
    public static boolean backgroundReady;
    public static int introStart;
    public static int reloadTimer;
    public static boolean isPaused;
    public static int lineGap;
    public static String playerName;
    public static boolean newHighScore;
    public static int score;
    public static int[] twinkleX;
    public static int[] twinkleY;
    public static int[] twinkleTime;
    public static int[] twinkleFrame;
    public static int[] twinkleStep;
    public static int nextSpawnTime;
    public static int twinkleClock;
    public static int sweepX;
    public static int sweepY;
    public static int sweepStartY;
    public static int sweepEndY;
    public static boolean sweepVisible;
    public static int particleIndex;
    public static int nextParticleTime;
    public static int[] particleStartX;
    public static int[] particleStartY;
    public static int[] particleEndX;
    public static int[] particleEndY;
    public static int[] particleEndTime;
    public static int[] particleSprite;
    public static Random random;
    public static int levelSelection;
    public static int levelScroll;
    public static int levelCount;
    public static int menuState;
    public static int menuOption;
    public static int selectedRow;
    public static int selectedColumn;
    public static int levelNumber;
    public static int levelMode;
    public static int unlockedNormal;
    public static int unlockedBonus;
    public static boolean bonusMode;

    // Runs a modal text-entry loop until the entry is confirmed or the game thread stops.
    private static String editText(String title, String initialValue, int maxLength, int itemCount) {
        messageTimer = maxLength;
        paletteBytes = readByteBlock(0, 0, 51, (byte[]) null);
        levelBytes = readByteBlock(0, 51, 11, (byte[]) null);
        jumpVelocity = itemCount;
        if (initialValue == null) {
            message = "";
        } else {
            message = initialValue;
        }
        ceilingY = 0;
        inSubmenu = true;
        exitRequested = false;
        gravity = -1;
        animFrame = frameTime;
        // Play mode is turned off while the editor runs and the previous value is restored on
        // exit.
        boolean previousState = inPlay;
        inPlay = false;
        clearKeys();
        hasUpdated = true;
        needsRedraw = true;
        rightHeld = false;
        while ((!exitRequested) && (gameThread != null)) {
            // While the screen is hidden the loop sleeps instead of processing input, and it still
            // leaves if the game thread is stopped.
            while (hidden2) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            // The difference is non-negative whenever currentTime has reached the last time, so
            // the lights are refreshed on nearly every pass.
            if ((currentTime - lastLightsTime) >= 0L) {
                updateLights();
                lastLightsTime = currentTime;
            }
            updateTiming();
            dispatchKeys();
            if (gameThread == null) {
                break;
            }
            instance.requestRepaint();
            do {
                // Waits until hasSave is set and choiceMade stays clear after being reset,
                // yielding so the paint and input threads can run.
                choiceMade = false;
                try {
                    Thread.yield();
                } catch (Exception e2) {
                }
            } while ((!hasSave) || choiceMade);
            hasUpdated = false;
        }
        // The character tables are released once the editor ends; handleTextKey relies on them and
        // must not run afterwards.
        paletteBytes = null;
        levelBytes = null;
        inSubmenu = false;
        inPlay = previousState;
        return message;
    }

    private static void handleTextKey(int key) {
        // This key ends the cycling, so the next press of the same digit adds a new character.
        if (containsKey(key, 46)) {
            gravity = -1;
            return;
        }
        int digit = digitIndex(key);
        if (digit != -1) {
            initStatusText();
            // Pressing the same key again quickly cycles through its characters
            if ((gravity == digit) && ((frameTime - animFrame) < 1000)) {
                // levelBytes holds the start offset of each key's characters in paletteBytes, so
                // the difference between neighbouring entries is how many characters that key has.
                // ceilingY wraps back to the first one.
                if (++ceilingY == (levelBytes[digit + 1] - levelBytes[digit]))
                    ceilingY = 0;
                // The character added by the previous press is replaced instead of appending a new
                // one.
                if (message.length() > 0)
                    message = message.substring(0, message.length() - 1);
                message = message + (char) paletteBytes[levelBytes[digit] + ceilingY];
            } else if ((gravity != digit) || ((frameTime - animFrame) >= 1000)) {
                ceilingY = 0;
                // When the text is already at its length limit, the last character is overwritten
                // so the limit is never exceeded.
                if (message.length() == jumpVelocity) {
                    message = message.substring(0, message.length() - 1);
                }
                message = message + (char) paletteBytes[levelBytes[digit] + ceilingY];
            }
            animFrame = frameTime;
            gravity = digit;
            return;
        }
        if (containsKey(key, 196612)) {
            exitRequested = true;
            return;
        }
        // Deleting on empty text does nothing, but the cycling state is still reset.
        if (containsKey(key, 131087)) {
            initStatusText();
            if (message.length() > 0) {
                message = message.substring(0, message.length() - 1);
                ceilingY = 0;
                inputChanged = true;
            }
            animFrame = frameTime;
            gravity = -1;
        }
    }

    // Mixes two RGB colours; alpha runs from 0 (first colour) to 256 (second colour).
    private static int blendColor(int first, int second, int alpha) {
        // Blends red and blue together in the 0xFF00FF lanes and green alone in the 0xFF00 lane,
        // so each channel has 8 spare bits for the multiply. The masks keep the top 8 bits of each
        // weighted sum, and the final shift brings them back down. Example: blending 0xFF0000 and
        // 0x0000FF with alpha 128 gives 0x7F007F.
        return ((((((first & 16711935) * (256 - alpha)) + ((second & 16711935) * alpha)) & -16711936) | ((((first & 65280) * (256 - alpha)) + ((second & 65280) * alpha)) & 16711680))) >> 8;
    }

    private static void fillGradientRect(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        if ((x < 240) && (x + width >= 0) && (y < 320) && (y + height >= 0) && (width >= 0) && (height >= 0)) {
            // Positions are kept in 24.8 fixed point so bands of fractional height still add up.
            // With height 100 and steps 8, the step is 3200, which is 12.5 rows.
            int step = (height << 8) / steps;
            // Each band is one row taller than its whole step so rounding leaves no gaps between
            // bands. Steps must not be zero, or the divisions here throw.
            int bandHeight = (step >> 8) + 1;
            int red = (topColor >> 16) & 255;
            int green = (topColor >> 8) & 255;
            int blue = topColor & 255;
            int redStep = ((((bottomColor >> 16) & 255) - red) << 8) / steps;
            int greenStep = ((((bottomColor >> 8) & 255) - green) << 8) / steps;
            int blueStep = (((bottomColor & 255) - blue) << 8) / steps;
            int redAcc = red << 8;
            int greenAcc = green << 8;
            int blueAcc = blue << 8;
            // The loop stops at the rectangle's bottom edge, so the last band may extend a little
            // below it.
            for (int pos = y << 8; pos < (y + height) << 8; pos += step) {
                // Stops once the bands pass the bottom of the 320-pixel screen, since nothing
                // further down is visible.
                if ((pos >> 8) >= 320) {
                    return;
                }
                // The colour accumulators also carry 8 fractional bits, so each channel is shifted
                // back into its own byte of the RGB value.
                graphics.setColor(((redAcc << 8) & 16711680) | (greenAcc & 65280) | ((blueAcc >> 8) & 255));
                graphics.fillRect(x, pos >> 8, width, bandHeight);
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        }
    }

    private static void checkIdle() {
        if (lastIdleTime > frameTime) {
            // Handles a clock that has gone backwards by moving the mark one second into the past,
            // which forces a repaint right away.
            lastIdleTime = frameTime - 1000;
        }
        // Repaints at most once every 200 ms.
        if (frameTime - lastIdleTime > 200) {
            waitForRepaint();
            lastIdleTime = frameTime;
        }
    }

    private static void drawLoadingScreen() {
        if (!resourcesLoaded || !backgroundReady) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            String text = labelTexts[20];
            dotCount++;
            // The dot count cycles 1, 2, 3, 1 on each call.
            if (dotCount > 3 || dotCount < 1) {
                dotCount = 1;
            }
            // The width is measured before the dots are added, so the centred text keeps still
            // while the dots grow.
            int textWidth = getStringWidth(0, text);
            for (int dot = 0; dot < dotCount; dot++) {
                text = new StringBuffer().append(text).append('.').toString();
            }
            drawText(0, text, 120 - (textWidth >> 1), 160, 36);
            if (!resourcesLoaded) {
                return;
            }
        }
        if (backgroundReady && loadingTicks >= 0) {
            drawBackdrop(false, false, false);
            drawSprite(4, 120, 31, 3, 0);
            drawSprite(3, 120, 317, 33, 0);
            graphics.setColor(16777215);
            drawColor = 8105727;
            drawText(512, labelTexts[34], 120, 162, 33);
            // The bar grows one piece per tick, up to 10, and is hidden on every eleventh tick. On
            // that tick it also moves to the next of 6 sprite frames.
            int barLength = loadingTicks % 11;
            int spriteFrame = loadingFrame;
            if (barLength == 0) {
                loadingFrame = (loadingFrame + 1) % 6;
            } else {
                int barX = 0;
                if (barLength != 1) {
                    // The bar is made of pieces 24 pixels wide, and the first and last pieces are
                    // drawn outside the loop.
                    drawSprite(6 + spriteFrame, 0, 162, 20, 0);
                    barX += 24;
                    for (int piece = 1; piece < barLength - 1; piece++) {
                        drawSprite(6 + spriteFrame, barX, 162, 20, 0);
                        barX += 24;
                    }
                    drawSprite(6 + spriteFrame, barX, 162, 20, 0);
                } else {
                    drawSprite(6 + spriteFrame, 0, 162, 20, 0);
                }
            }
            loadingTicks++;
        }
    }

    private static void resetIntro() {
        introStart = 0;
        reloadTimer = 0;
        isPaused = false;
        lineGap = 0;
        sweepVisible = false;
        sweepX = 0;
        sweepY = 0;
        sweepStartY = 0;
        sweepEndY = 0;
        score = 0;
        twinkleX = new int[3];
        twinkleY = new int[3];
        twinkleFrame = new int[3];
        twinkleStep = new int[3];
        twinkleTime = new int[3];
        twinkleClock = frameTime;
        // -1 marks a free slot; drawTwinkles only fills slots marked this way.
        for (int slot = 0; slot < 3; slot++) {
            twinkleTime[slot] = -1;
        }
        nextSpawnTime = twinkleClock + 1500;
        particleIndex = 0;
        nextParticleTime = frameTime;
        particleStartX = new int[30];
        particleStartY = new int[30];
        particleEndX = new int[30];
        particleEndY = new int[30];
        particleEndTime = new int[30];
        particleSprite = new int[30];
        for (int slot = 0; slot < 30; slot++) {
            particleEndTime[slot] = -1;
        }
    }

    private static void addParticle(int startX, int startY, int endX, int endY, int sprite) {
        // The index moves forward before writing, so the buffer of 30 overwrites the oldest slot
        // when it is full, and slot 0 is filled last.
        particleIndex++;
        if (particleIndex >= 30) {
            particleIndex = 0;
        }
        particleStartX[particleIndex] = startX;
        particleStartY[particleIndex] = startY;
        particleEndX[particleIndex] = endX;
        particleEndY[particleIndex] = endY;
        // Each particle lives for 750 ms.
        particleEndTime[particleIndex] = frameTime + 750;
        particleSprite[particleIndex] = sprite;
    }

    private static void drawParticles() {
        for (int slot = 0; slot < 30; slot++) {
            if (particleEndTime[slot] != -1 && frameTime < particleEndTime[slot]) {
                // Linear interpolation from start to end. Example: 375 ms after the start, a
                // particle is halfway along.
                int elapsed = 750 - (particleEndTime[slot] - frameTime);
                int x = particleStartX[slot] + (particleEndX[slot] - particleStartX[slot]) * elapsed / 750;
                int y = particleStartY[slot] + (particleEndY[slot] - particleStartY[slot]) * elapsed / 750;
                drawSprite(particleSprite[slot], x, y, 3, 0);
            }
        }
    }

    private static void finishLoading() {
        syncSettingIndex();
        backgroundReady = true;
        // Spreads what is left of 235 pixels after 7 text lines over 6 gaps, limited to 0 to 2
        // pixels.
        lineGap = 235 - getFontHeight(1024) * 7;
        lineGap /= 6;
        if (lineGap > 2) {
            lineGap = 2;
        }
        if (lineGap < 0) {
            lineGap = 0;
        }
        newHighScore = false;
    }

    private static void syncSettingIndex() {
        if (settings[11] == 1) {
            indexTable[145] = 0;
            return;
        }
        indexTable[145] = 2;
    }

    private static void startLevel(int mode, int level) {
        resetLevelState();
        levelMode = mode;
        levelNumber = level;
        selectedRow = 0;
        stateChanged = true;
    }

    private static void handleMenuSelection(int index) {
        if (index == 1 || index == 22 || index == 23) {
            boolean bonus = false;
            if (index == 23) {
                bonus = true;
            }
            bonusMode = bonus;
            // Opens the level picker only when more than one level is unlocked for the chosen
            // mode; otherwise level 0 starts directly.
            if (bonusMode && unlockedBonus > 1 || !bonusMode && unlockedNormal > 1) {
                openMenu(9);
            } else {
                startLevel(1, 0);
            }
        }
        if (index == 0) {
            drawGame();
            stateChanged = true;
        }
        if (index == 13) {
            stateChanged = true;
            closeDataWindow();
        }
        if (index == 18) {
            initEnemyQueuesForCurrentLevel();
            stateChanged = true;
        }
        if (index == 12) {
            stopSound(0);
            stopSound(1);
            jumpMap();
            stateChanged = true;
        }
    }

    private static void startIntro() {
        introStart = frameTime;
        sweepStartY = 256;
        sweepEndY = 32;
    }

    private static void drawIntro() {
        setViewport(0, 0, 240, 320);
        drawBackdrop(false, false, false);
        // The clip follows the sweeping sprite, offset by 23 pixels, so each new picture shows up
        // behind it.
        int clipWidth = sweepX < 240 ? sweepX - 23 : sweepX;
        int clipTop = sweepY > 0 ? sweepY + 23 : sweepY;
        setViewport(0, clipTop, clipWidth, 320 - clipTop);
        if (frameTime > introStart + 200) {
            drawBackdrop(false, false, false);
            drawSprite(13, 120, 160, 3, 0);
        }
        if (frameTime > introStart + 2000) {
            drawBackdrop(false, false, false);
            drawSprite(3, 120, 299, 33, 0);
            drawSprite(15, 120, 124, 3, 0);
        }
        if (frameTime > introStart + 4000) {
            drawBackdrop(false, false, false);
            drawSprite(14, 120, 160, 3, 0);
        }
        setViewport(0, 0, 240, 320);
        if (sweepVisible && frameTime < introStart + 6000) {
            drawSprite(16, sweepX, sweepY, 3, 0);
        }
        drawParticles();
    }

    private static void updateIntro() {
        // After the first 2 seconds the sweep repeats every 2000 ms. During the first cycle it
        // starts 200 ms late.
        int phase = (frameTime - introStart) % 2000;
        if (frameTime - introStart < 2000) {
            phase -= 200;
        }
        if (phase >= 0 && phase < 1000) {
            int range = sweepEndY - sweepStartY;
            sweepX = phase * 240 / 1000;
            int remaining = 1000 - phase;
            // Ease-out curve: y moves quickly at first and slows near sweepEndY. Example: at phase
            // 500 it has covered 75% of the range.
            sweepY = sweepStartY + range - remaining * remaining * range / 1000 / 1000;
            sweepVisible = true;
            if (frameTime > nextParticleTime) {
                // Particles fly either to the left or downward from the sprite, chosen at random.
                int targetX = sweepX - 160 - nextRandom() % 80;
                int targetY = sweepY + nextRandom() % 80 - 40;
                if (nextRandom() % 100 > 50) {
                    targetX = sweepX + nextRandom() % 80 - 40;
                    targetY = sweepY + 160 + nextRandom() % 80;
                }
                // Picks one of sprites 17, 18 or 19.
                int sprite = nextRandom() % 3 + 17;
                addParticle(sweepX - 23, sweepY + 23, targetX, targetY, sprite);
                nextParticleTime = frameTime + 20;
            }
        } else {
            sweepX = 240;
            sweepY = 0;
            sweepVisible = false;
        }
        if (frameTime > introStart + 6000) {
            // After 6 seconds the intro ends itself by faking a key press.
            instance.keyPressed(indexTable[4] - 50);
        }
    }

    // Tiles the background sprite from the bottom row upwards, then adds the optional layers.
    private static void drawBackdrop(boolean withTwinkles, boolean withFrame, boolean withLogo) {
        int startY;
        // Finds the first row of 53-pixel steps from 179 that is at or below the screen bottom, so
        // the rows drawn upward cover the whole height.
        for (startY = 179; startY < 320; startY += 53) {}
        for (int rowY = startY; rowY >= 0; rowY -= 53) {
            // Each row is offset by a value derived from its y, so the tiles do not line up in
            // columns.
            for (int tileX = -(rowY * 155 % 43); tileX < 240; tileX += 69) {
                drawSprite(2, tileX, rowY, 36, 0);
            }
        }
        if (withTwinkles) {
            drawTwinkles();
        }
        if (withFrame && withTwinkles) {
            graphics.setColor(5541794);
            graphics.fillRect(0, 0, -18, 320);
            graphics.fillRect(259, 0, 240, 320);
            graphics.fillRect(0, 320, 240, 320);
            drawSprite(20, -18, 320, 36, 0);
            drawSprite(21, 259, 320, 40, 0);
        }
        if (withFrame && !withTwinkles) {
            graphics.setColor(5541794);
            graphics.fillRect(0, 0, -18, 320);
            graphics.fillRect(259, 0, 240, 320);
            graphics.fillRect(0, 320, 240, 320);
            drawSprite(0, -18, 320, 36, 0);
            drawSprite(1, 259, 320, 40, 0);
        }
        if (withLogo) {
            drawSprite(4, 120, 31, 3, 0);
        }
    }

    private static void drawTwinkles() {
        twinkleClock = frameTime;
        // A new twinkle can appear at most every 1500 ms; if all 3 slots are busy, the spawn is
        // skipped and nothing is drawn this call.
        if (twinkleClock > nextSpawnTime) {
            nextSpawnTime = twinkleClock + 1500;
            int freeSlot = -1;
            for (int slot = 0; slot < 3; slot++) {
                if (twinkleTime[slot] == -1) {
                    freeSlot = slot;
                    break;
                }
            }
            if (freeSlot == -1) {
                return;
            }
            twinkleX[freeSlot] = nextRandom() % 240;
            twinkleY[freeSlot] = nextRandom() % 106;
            twinkleFrame[freeSlot] = 22;
            twinkleTime[freeSlot] = twinkleClock + 400;
            twinkleStep[freeSlot] = 1;
        }
        for (int slot = 0; slot < 3; slot++) {
            // Twinkles step through frames 22 to 24 every 400 ms, then back to 22, then the slot
            // is freed.
            if (twinkleTime[slot] != -1 && twinkleClock > twinkleTime[slot]) {
                twinkleTime[slot] = twinkleClock + 400;
                if (twinkleFrame[slot] == 22 && twinkleStep[slot] == -1) {
                    twinkleTime[slot] = -1;
                } else if (twinkleFrame[slot] == 24 && twinkleStep[slot] == 1) {
                    twinkleStep[slot] = -1;
                } else {
                    twinkleFrame[slot] += twinkleStep[slot];
                }
            }
            if (twinkleTime[slot] != -1) {
                drawSprite(twinkleFrame[slot], twinkleX[slot], twinkleY[slot], 20, 0);
            }
        }
    }

    private static void drawActiveWindows() {
        int idx = screenStack[stackDepth];
        boolean text = false;
        boolean selection = false;
        boolean color = false;
        boolean backdrop = true;
        if (!inPlay && inGame) {
            backdrop = false;
        }
        if (!backgroundReady) {
            graphics.setColor(3186627);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (!choiceResult) {
            if (idx != 0 && idx != 3 && idx != 6 && idx != 8 && idx != 7) {
                color = true;
            } else {
                text = true;
            }
            if (backgroundReady && (idx == 7 || idx == 8 || idx == 6 || idx == 5 || idx == 3)) {
                selection = true;
            }
        }
        drawBackdrop(backdrop, !selection, text);
        if (color) {
            String message = labelTexts[titleIndex];
            if (idx == 0) {
                message = labelTexts[55];
            }
            graphics.setColor(2763298);
            drawColor = 8105727;
            drawText(513, message, 120, 20, 17);
        }
    }

    private static void handleSoundToggle(int key) {
        if (key == 0) {
            if (settings[0] == 0) {
                isPaused = false;
            } else if (!isPaused) {
                stopSound(1);
                playSound(0, 0);
                isPaused = true;
            }
            // Shows 1 when setting 0 is off and 0 when it is on.
            indexTable[213] = (short) (settings[0] == 0 ? 1 : 0);
        }
    }

    private static void drawScrollBar(int mode) {
        if (mode == 5) {
            graphics.setColor(3355435);
            drawTextPage(1024, 11, 52, reloadTimer);
            boolean arrowUp = false;
            if (reloadTimer > 0) {
                arrowUp = true;
            }
            boolean arrowDown = false;
            if (reloadTimer + linesPerPage < colCount) {
                arrowDown = true;
            }
            drawBottomArrows(arrowUp, arrowDown);
            drawSoftKeys(-1, newHighScore ? 54 : 7);
        }
        if (mode == 9) {
            drawLevelArrows();
        }
    }

    private static void handleMenuKey(int key, int mode) {
        if (mode == 5) {
            if (containsKey(key, 43)) {
                newHighScore = false;
                handleSoftKey(14, 1);
            } else if (containsKey(key, 131074)) {
                reloadTimer++;
                // The scroll stays within 0 to listCount.
                if (reloadTimer > listCount) {
                    reloadTimer = listCount;
                }
            } else if (containsKey(key, 131072)) {
                reloadTimer--;
                if (reloadTimer < 0) {
                    reloadTimer = 0;
                }
            }
        }
        if (mode == 9) {
            handleKeyPress2(key);
        }
    }

    private static void handleMenuExit(int key, int mode) {
        if (mode == 9) {
            clearScrollState();
        }
    }

    private static void handleStartKey(int key) {
        if (key == 12 || key == 13) {
            handleCommand(key);
        }
        if (key == 1) {
            indexTable[213] = (short) (settings[0] == 0 ? 1 : 0);
        }
        if (key == 0 && !isPaused && settings[0] == 1) {
            stopSound(1);
            playSound(0, 0);
            isPaused = true;
        }
    }

    private static void handleCommand(int key) {
        if (key == 12 || key == 13) {
            boolean normal = false;
            if (key == 12) {
                normal = true;
            }
            loadScores(1 - (normal ? 1 : 0));
            reloadTimer = 0;
            drawBox(1024, buildScoreText(), 218, 245, true);
        }
        if (key == 9) {
            initLevelSelect();
        }
    }

    private static String getHeaderText() {
        return "GH";
    }

    private static int getIndexZero() {
        return 0;
    }

    private static int getDefaultValue() {
        return 0;
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append((char) 20);
            // Each entry is the rank, a dot, the name, then the score. Chars 20 and 21 are markers
            // in the text that is drawn.
            buffer.append(levelData[i + 10]);
            buffer.append(". ");
            buffer.append(labels[i]);
            buffer.append((char) 21);
            buffer.append(levelData[i]);
        }
        return buffer.toString();
    }

    private static String readPlayerName() {
        String string = "";
        byte[] readRecord = readRecord("hsname");
        if (readRecord != null) {
            try {
                loadBytesStream = new ByteArrayInputStream(readRecord);
                dataReader = new DataInputStream(loadBytesStream);
                string = dataReader.readUTF();
                // The streams are cleared right after use. If reading fails, the empty string is
                // returned.
                loadBytesStream = null;
                dataReader = null;
            } catch (Exception e) {
            }
        }
        return string;
    }

    private static void writePlayerName(String name) {
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveDataStream = new DataOutputStream(saveBuffer);
            saveDataStream.writeUTF(name);
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveDataStream = null;
            writeRecord("hsname", bytes);
        } catch (Exception e) {
        }
    }

    private static void recordScore(int mode, int scoreValue) {
        loadScores(mode);
        score = scoreValue;
        newHighScore = false;
        // Only scores above the tenth entry get in; equal scores do not.
        if (scoreValue > levelData[9]) {
            playerName = readPlayerName();
            String enteredName = editText(labelTexts[32], playerName, 37, 8);
            addScoreEntry(mode, enteredName, scoreValue, 0, 0, null);
            writePlayerName(enteredName);
            // Mode 0 shows menu 12, and any other mode shows menu 13.
            int page = mode == 0 ? 1 : 0;
            pushMenu(13 - page);
            newHighScore = true;
            saveScores();
        }
    }

    private static void drawNameEntry() {
        int fontHeight = getFontHeight(0);
        int baseTop = 0;
        String inputCopy = message;
        String scoreText = score + "";
        drawBackdrop(false, false, false);
        graphics.setColor(2763298);
        drawColor = 8105727;
        drawText(513, labelTexts[33], 120, 20, 17);
        baseTop = 20 + getFontHeight(513) + (fontHeight >> 1);
        drawText(513, scoreText, 120, baseTop, 17);
        baseTop += getFontHeight(513) + fontHeight;
        graphics.setColor(16777215);
        drawText(0, labelTexts[32], 120, baseTop, 17);
        baseTop += fontHeight + (fontHeight >> 3);
        // The input box never starts above y=147.
        if (baseTop < 147) {
            baseTop = 147;
        }
        int rectTop = baseTop;
        baseTop += 13 - (fontHeight >> 1);
        graphics.setColor(11393000);
        graphics.fillRect(59, rectTop, 122, 26);
        graphics.setColor(4737088);
        graphics.drawRect(59, rectTop, 122, 26);
        graphics.setColor(3355435);
        drawText(0, inputCopy, 59 + 7, baseTop, 20);
        String textToDraw = message;
        int len = textToDraw.length();
        int caretWidth;
        // The caret underlines either the next free position or the character still being cycled
        if ((len < 8) && ((len <= 0) || ((frameTime - animFrame) > 1000))) {
            caretWidth = getStringWidth(0, "_");
        } else {
            caretWidth = getStringWidth(0, textToDraw.substring(len - 1, len));
            textToDraw = textToDraw.substring(0, len - 1);
        }
        int caretOffsetX = 59 + 7 + getStringWidth(0, textToDraw);
        int caretBaseY = baseTop + fontHeight - 1;
        graphics.drawLine(caretOffsetX, caretBaseY, caretOffsetX + caretWidth, caretBaseY);
        drawSoftKeys(messageTimer, 36);
    }

    private static int absolute(int value) {
        if (value < 0) {
            // Integer.MIN_VALUE stays negative here, so nextRandom can rarely return a negative
            // value, and the modulo results based on it can be negative too.
            return -value;
        }
        return value;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return absolute(random.nextInt());
    }
}
