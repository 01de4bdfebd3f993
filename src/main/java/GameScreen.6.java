import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static int[] buffer;
    public static int frameCounter;
    public static int cursor2;
    public static final byte[] PNG_IEND_TYPE = "IEND".getBytes();
    public static Font font2 = Font.getFont(0, 0, 8);
    public static Graphics fontGraphics = null;
    public static int y_offset = 0;
    public static int currentScreenWidth = 240;
    public static int currentScreenHeight = 320;
    public static int endLevelTime;
    public static boolean blinkPhase;
    public static boolean clearBoard;
    public static int moveCount2;
    public static int paintSeq;
    public static int shakeVec;
    public static byte[] settings;
    public static byte[] header;
    public static short[] indexTable;
    public static boolean canContinue;
    public static boolean isOverlayPositionValid;
    public static byte boardStyle;
    public static int[] counters = new int[20];
    public static boolean isDialogShown = false;
    public static DataInputStream dataReader;
    public static int[] bonusCounts = new int[5];
    public static int lastKey;
    public static int jumpCnt;
    public static int jumpVelocity;
    public static int gravity;
    public static int animFrame;
    public static int ceilingY;
    public static int bulletCount;
    public static int combo;
    public static int menuPage;
    public static int coinCount;
    public static int shotCooldown;
    public static int[] cellFlags;
    public static Cell[] cells;
    public static int cellCount;
    public static Cell[] cellBackup;
    public static int animK;
    public static int animL;
    public static int savedDialogIndex;
    public static byte[] cellHints;
    public static int animN;
    public static int animO;
    public static boolean bonusEarned;
    public static boolean bonusReady;
    public static boolean bonusActive;
    public static boolean finished;
    public static int animP;
    public static int[] enemyRow;
    public static int[] enemyCol;
    public static int[] enemyTimers;
    public static int animQ;
    public static int animR;
    public static int[] markX;
    public static int[] markY;
    public static int animS;
    public static int animStep;
    public static int animNextTime;
    public static int animV;
    public static int animY;
    public static int animZ;
    public static int selectedRow;
    public static int selectedCol;
    public static int anchorIndex;
    public static int hoverIndex;
    public static int focusIndex;
    public static int lastSelectedA;
    public static int lastSelectedB;
    public static int flashUntil;
    public static int cursorRow;
    public static int cursorCol;
    public static int pathStartRow;
    public static int pathStartCol;
    public static int pathEndRow;
    public static int pathEndCol;
    public static int hintStartTime;
    public static int hintDeadline;
    public static int blinkTime;
    public static int blinkDir;
    public static int maxProgress;
    public static int matchedCount;
    public static int bestScore2;
    public static boolean hasKey;
    public static boolean hasMap;
    public static boolean hasFlag;
    public static boolean hasBadge;
    public static int activeCount;
    public static boolean highlightDirty;
    public static int hintTime;
    public static boolean blinkOn;
    public static int cursorIcon;
    public static int menuDeadline;
    public static int cursorRow2;
    public static int cursorCol2;
    public static int boardX;
    public static int boardY;
    public static int[] iconIndices;
    public static int fadeTimer;
    public static int fadeLevel;
    public static int dropChance;
    public static boolean flagSpecial;
    public static boolean flagBonusA;
    public static boolean flagBonusB;
    public static int extraA;
    public static int extraB;
    public static int bonusTime;
    public static int levelIndex;
    public static int dropInterval;
    public static int deadline;
    public static byte[] levelData2;
    public static int bestScore;
    public static int bestScoreHard;
    public static int playTime;
    public static boolean bombTriggered;
    public static boolean flashB;
    public static boolean colBombTriggered;
    public static int creditsY;
    public static int creditsSpeed;
    public static boolean hintShown;
    public static int brightness;
    public static int difficulty;
    public static int effectSound;
    public static int dialogIndex;
    public static int dialogLines;
    public static int gameState;
    public static int dialogChar;
    public static int choiceIndex;
    public static int choiceCount;
    public static boolean choiceMade;

    // Shifts the cells of a line back by the given step, skipping blocked cells (0x200),
    // then refills the freed cells at the end of the line.
    private static void arrangeWindShift(int row, int col, int dy, int dx) {
        int j;
        int n = 0;
        int startRow = row;
        int startCol = col;
        int n2 = 0;
        while (startRow >= 0 && startRow < 8 && startCol >= 0 && startCol < 8) {
            j = startRow * 8 + startCol;
            if ((GameScreen.cells[j].flags & 0x200) != 0) {
                ++n;
            } else {
                // The destination is n steps further along the line, where n counts the blocked
                // (0x200) cells passed so far, so each movable cell skips over the blocked ones.
                // For example, with dy = 0 and dx = 1, one blocked cell already passed, and the
                // cell at column 5, it lands in column 6.
                n2 = (startRow + dy * n) * 8 + (startCol + dx * n);
                GameScreen.copyCell(n2, j);
                GameScreen.cells[n2].flags |= 8;
                // Shifted cells animate for 600 time units. until marks the end of the animation
                // and duration its length.
                GameScreen.cells[n2].until = choiceCount + 600;
                GameScreen.cells[n2].duration = 600;
                hasKey = true;
                if (focusIndex == n2 && GameScreen.flagSpecial) {
                    GameScreen.cells[n2].flags |= 0x400;
                }
            }
            startRow -= dy;
            startCol -= dx;
        }
        // The walk leaves the board one step past the edge. Stepping back dy*n and dx*n re-enters
        // the last n cells, which had nothing shifted into them and so are refilled below.
        startRow += dy * n;
        startCol += dx * n;
        while (startRow >= 0 && startRow < 8 && startCol >= 0 && startCol < 8) {
            // Each refilled cell gets a new random kind and is flagged 0x20 with a 400-unit
            // animation, a shorter time than the 600 used for shifted cells.
            GameScreen.randomizeCell(startRow, startCol);
            j = startRow * 8 + startCol;
            GameScreen.cells[j].flags |= 0x20;
            GameScreen.cells[j].until = choiceCount + 400;
            GameScreen.cells[j].duration = 400;
            hasMap = true;
            if (focusIndex == j && GameScreen.flagSpecial) {
                GameScreen.cells[j].flags |= 0x400;
            }
            startRow -= dy;
            startCol -= dx;
        }
    }

    private static void copyCell(int targetIndex, int resourceIndex) {
        GameScreen.cells[targetIndex].kind = GameScreen.cells[resourceIndex].kind;
        GameScreen.cells[targetIndex].flags = GameScreen.cells[resourceIndex].flags;
        GameScreen.cells[targetIndex].x = GameScreen.cells[resourceIndex].x;
        GameScreen.cells[targetIndex].y = GameScreen.cells[resourceIndex].y;
        GameScreen.cells[targetIndex].until = GameScreen.cells[resourceIndex].until;
        GameScreen.cells[targetIndex].duration = GameScreen.cells[resourceIndex].duration;
    }

    // Eases the displayed progress bar and score toward their current values.
    private static void updateProgressBar() {
        // The bar target is scaled to 0..203. For example, 10 matched of 20 gives 203*10/20 = 101.
        // When maxProgress is 0, the division is skipped and the target is 0.
        int limit = maxProgress != 0 ? 203 * matchedCount / maxProgress : 0;
        // The bar stops at 200 until the goal is fully met, so it never looks full while a match
        // is still missing.
        if (matchedCount < maxProgress && limit > 200) {
            limit = 200;
        }
        if (limit > 203) {
            limit = 203;
        }
        if (GameScreen.animV != limit) {
            if (GameScreen.gameState == 5) {
                // In state 5 the bar snaps to 0 instead of easing.
                GameScreen.animV = 0;
            } else {
                // Each call moves the bar 1/8 of the way toward the target. The extra ±1 step
                // below makes sure it arrives, because the integer shift alone can stall one
                // short. For example, with animV 0 and target 203: (0 + 203) >> 3 = 25, then the
                // step gives 26.
                GameScreen.animV = GameScreen.animV * 7 + limit >> 3;
                if (GameScreen.animV < limit) {
                    GameScreen.animV++;
                }
                if (GameScreen.animV > limit) {
                    GameScreen.animV--;
                }
            }
        }
        if (dialogIndex != GameScreen.animY && GameScreen.gameState != 5) {
            // The score moves 1/4 of the way per call, with the same ±1 nudge so it reaches
            // dialogIndex exactly. It is frozen while gameState is 5.
            GameScreen.animY = GameScreen.animY * 3 + dialogIndex >> 2;
            if (GameScreen.animY < dialogIndex) {
                GameScreen.animY++;
            }
            if (GameScreen.animY > dialogIndex) {
                GameScreen.animY--;
            }
        }
    }

    private static void loadLevel(int id) {
        boolean capped = false;
        boolean cycled = false;
        int actualLevel = id;
        // iconIndices[0] holds the number of defined levels. Higher ids reuse the last level, or
        // in the choiceMade mode wrap around. For example, with 10 levels, id 12 wraps to (12 - 1)
        // % 10 + 1 = 2.
        if (id > iconIndices[0]) {
            actualLevel = iconIndices[0];
            capped = true;
            if (choiceMade) {
                cycled = true;
                actualLevel = (id - 1) % iconIndices[0] + 1;
            }
        }
        int offset = 1;
        // Records are variable-length, so every record up to the wanted one has to be read in
        // order. The fields of the last record read are the ones left in effect. Record layout:
        // fadeTimer, fadeLevel, animR, then animR pairs of y and x, then flagSpecial, dropChance,
        // flagBonusA, flagBonusB, extraA, extraB.
        for (int level = 0; level < actualLevel; ++level) {
            fadeTimer = iconIndices[offset++];
            fadeLevel = iconIndices[offset++];
            animR = iconIndices[offset++];
            int mark = 0;
            while (mark < animR) {
                markY[mark] = iconIndices[offset++];
                markX[mark] = iconIndices[offset++];
                ++mark;
            }
            boolean flag = false;
            if (iconIndices[offset++] == 1) {
                flag = true;
            }
            GameScreen.flagSpecial = flag;
            dropChance = iconIndices[offset++];
            flag = false;
            if (iconIndices[offset++] == 1) {
                flag = true;
            }
            GameScreen.flagBonusA = flag;
            flag = false;
            if (iconIndices[offset++] == 1) {
                flag = true;
            }
            GameScreen.flagBonusB = flag;
            extraA = iconIndices[offset++];
            extraB = iconIndices[offset++];
        }
        // Past the last defined level in normal mode: raise the target and pick random bonuses.
        if (capped && !cycled) {
            // The target rises by one for each level past the last defined one. For example, id 13
            // with 10 levels adds 3.
            fadeLevel += id - actualLevel;
            if (GameScreen.nextRandom() % 100 > 70) {
                GameScreen.flagBonusA = true;
                GameScreen.flagBonusB = false;
            } else {
                GameScreen.flagBonusA = false;
                GameScreen.flagBonusB = true;
            }
            // This gives a drop chance of 0..24 percent.
            dropChance = GameScreen.nextRandom() % 25;
        }
    }

    private static void randomizeCell(int row, int col) {
        int i = row * 8 + col;
        int range = fadeTimer;
        if (GameScreen.flagBonusA) {
            ++range;
        }
        if (GameScreen.flagBonusB) {
            ++range;
        }
        // range must be positive, or the modulo throws ArithmeticException. Values at or above
        // fadeTimer stand for the bonus kinds. The first extra slot becomes kind 4 when flagBonusA
        // is set, and any other extra slot becomes kind 5.
        int kind = GameScreen.nextRandom() % range;
        if (kind >= fadeTimer) {
            if (GameScreen.flagBonusA && kind == fadeTimer) {
                kind = 4;
            } else if (GameScreen.flagBonusB) {
                kind = 5;
            }
        }
        // dropChance is a percentage. A hit overrides the kind chosen above with kind 6.
        boolean falling = GameScreen.nextRandom() % 100 < dropChance;
        if (falling) {
            kind = 6;
        }
        int flags = GameScreen.nextRandom() % 3;
        // Each new cell gets exactly one of the three low flag bits, 1, 2 or 4, with roughly equal
        // odds.
        flags = flags == 0 ? 1 : (flags == 1 ? 2 : 4);
        GameScreen.cells[i].kind = kind;
        GameScreen.cells[i].duration = 0;
        // A duration of 0 with until set to now means the cell starts with no animation running.
        GameScreen.cells[i].until = choiceCount;
        GameScreen.cells[i].flags = flags;
    }

    private static void resetLevel() {
        int i;
        hasKey = false;
        hasMap = false;
        hasFlag = false;
        hasBadge = false;
        highlightDirty = false;
        activeCount = 0;
        blinkTime = choiceCount + 1000;
        blinkDir = 1;
        animR = 0;
        lastSelectedB = -1;
        flashUntil = -1;
        cursorRow = 0;
        cursorCol = 0;
        lastSelectedA = -1;
        hintStartTime = -1;
        bestScore2 = 0;
        GameScreen.animNextTime = choiceCount + 350;
        GameScreen.animS = 40;
        GameScreen.animStep = 1;
        focusIndex = -1;
        hintDeadline = 0;
        GameScreen.animN = 0;
        GameScreen.animO = -1;
        GameScreen.bonusEarned = false;
        GameScreen.bonusReady = false;
        GameScreen.bonusActive = false;
        GameScreen.finished = false;
        GameScreen.playTime = choiceCount;
        GameScreen.animP = 0;
        GameScreen.animQ = choiceCount + 50;
        bombTriggered = false;
        flashB = false;
        colBombTriggered = false;
        creditsY = 0;
        creditsSpeed = 0;
        hintTime = choiceCount + 3000;
        bonusTime = -1;
        hintShown = false;
        // The level number is clamped to at least 1, since loadLevel and the levelData2 lookup
        // count from 1.
        if (dialogLines < 1) {
            dialogLines = 1;
        }
        if (dialogLines == 1) {
            GameScreen.animY = 0;
        }
        brightness = -1;
        difficulty = 0;
        effectSound = -1;
        if (!choiceMade && dialogLines > dialogChar) {
            // The saved level is capped at 255 because it is stored in a single settings byte.
            dialogChar = dialogLines < 255 ? dialogLines : 255;
            GameScreen.settings[5] = (byte)dialogChar;
            GameScreen.saveOptions();
        }
        if (choiceMade && dialogLines > choiceIndex) {
            choiceIndex = dialogLines < 255 ? dialogLines : 255;
            GameScreen.settings[6] = (byte)choiceIndex;
            GameScreen.saveOptions();
        }
        GameScreen.loadLevel(dialogLines);
        maxProgress = fadeLevel;
        matchedCount = 0;
        GameScreen.animZ = -1;
        anchorIndex = -1;
        hoverIndex = -1;
        hasBadge = false;
        activeCount = 0;
        highlightDirty = false;
        blinkOn = false;
        cursorIcon = 34;
        menuDeadline = choiceCount + 250;
        GameScreen.nextRandom();
        int spawn = GameScreen.nextRandom() % 5;
        // Fill the board until it has a possible move; spawn picks the drop-in pattern.
        while (true) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    int y;
                    GameScreen.randomizeCell(row, col);
                    int x = boardX + 5 + col * 24;
                    if (spawn == 0) {
                        // Cells start above the board and fall into place. spawn 0 staggers by row
                        // (97 px per row), spawn 1 by row and column, and the other values zigzag
                        // alternate rows by column. Spawn 3 flips which rows go which way.
                        y = boardY + 5 - (96 * (8 - row) + (8 - row));
                    } else if (spawn == 1) {
                        y = boardY + 5 - ((8 - row) * 48 + col * 24);
                    } else if (row % 2 != 0 && spawn == 3 || row % 2 == 0 && spawn != 3) {
                        y = boardY + 5 - 96 * (8 - row) + (8 - col - 1) * 12;
                    } else {
                        y = boardY + 5 - 96 * (8 - row) + (col * 24 >> 1);
                    }
                    i = row * 8 + col;
                    GameScreen.cells[i].x = x;
                    GameScreen.cells[i].y = y;
                    GameScreen.cells[i].flags |= 8;
                    GameScreen.cells[i].duration = 600;
                    GameScreen.cells[i].until = choiceCount + 600;
                    hasKey = true;
                }
            }
            if (GameScreen.findPath(false)) break;
        }
        if (choiceMade) {
            // i cycles through the levelIndex records, and stage counts full passes through them.
            // For example, with 5 records, level 7 gives i = 2 and stage = 1.
            i = (dialogLines - 1) % levelIndex + 1;
            int stage = (dialogLines - 1) / levelIndex;
            GameScreen.animP = 0;
            // Each record: drop interval in seconds, then one bit mask per board row.
            int offset = (i - 1) * 9 + 1;
            GameScreen.dropInterval = levelData2[offset++] * 1000;
            if (stage > 0) {
                // Later passes speed up drops. For example, a 4-second interval gives 4000, which
                // becomes 2000 at stage 1 and 1000 at stage 2.
                GameScreen.dropInterval /= 2 * stage;
            }
            for (int row = 0; row < 8; ++row) {
                byte n = levelData2[offset];
                int col = 0;
                // Bit col of the row mask places an enemy at that cell. The list holds at most 58
                // entries, and extra bits are ignored.
                while (col < 8 && GameScreen.animP < 58) {
                    if ((n & 1 << col) != 0) {
                        GameScreen.enemyRow[GameScreen.animP] = row;
                        GameScreen.enemyCol[GameScreen.animP] = col;
                        GameScreen.enemyTimers[GameScreen.animP] = 0;
                        GameScreen.animP++;
                    }
                    ++col;
                }
                ++offset;
            }
        }
        // The first drop tick fires one interval after the level starts.
        GameScreen.deadline = choiceCount + GameScreen.dropInterval;
        GameScreen.animN = 0;
        GameScreen.animK = 36;
        GameScreen.animL = GameScreen.animK + 1;
        GameScreen.saveBoardState();
        GameScreen.setState(4);
    }

    private static boolean tryMergeSelected() {
        boolean mergeDone = false;
        int index = 0;
        if (GameScreen.animZ == -1) {
            return false;
        }
        int target = GameScreen.cursorRow2 * 8 + GameScreen.cursorCol2;
        if (GameScreen.canMerge(GameScreen.animZ, target)) {
            // A merge only happens when the two cells together cover all three low bits (1|2|4 =
            // 7).
            int f = (GameScreen.cells[GameScreen.animZ].flags & 7) | (GameScreen.cells[target].flags & 7);
            if (f == 7) {
                GameScreen.floodFillMark(GameScreen.cells[GameScreen.animZ].kind, GameScreen.cells[target].flags & 7, GameScreen.cursorRow2, GameScreen.cursorCol2);
                mergeDone = true;
            }
        }
        if (!mergeDone) {
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    // When no merge happens, the 0x10 marks are cleared from all 64 cells so stale
                    // marks do not linger.
                    GameScreen.cells[index].flags &= 0xFFFFFFEF;
                    ++index;
                }
            }
            return mergeDone;
        }
        return mergeDone;
    }

    private static void updateDrops() {
        if (GameScreen.isWaiting() || GameScreen.gameState == 5) {
            // While waiting or in state 5 the drop clock keeps being pushed back, so no tick piles
            // up during a pause.
            GameScreen.deadline = choiceCount + GameScreen.dropInterval;
            return;
        }
        int id = 0;
        if (GameScreen.deadline != -1 && choiceCount > GameScreen.deadline) {
            for (id = 0; id < GameScreen.animP; ++id) {
                // Timers stop at 5. Values 3 and 4 show a warning, and 5 triggers the revert
                // below.
                if (GameScreen.enemyTimers[id] > 4) continue;
                ++GameScreen.enemyTimers[id];
            }
            GameScreen.deadline = choiceCount + GameScreen.dropInterval;
        }
        if (GameScreen.animQ != -1 && choiceCount > GameScreen.animQ) {
            GameScreen.nextRandom();
            GameScreen.nextRandom();
            GameScreen.animQ = choiceCount + 50;
        }
        boolean anyKindReverted = false;
        for (id = 0; id < GameScreen.animP; ++id) {
            int index = GameScreen.enemyRow[id] * 8 + GameScreen.enemyCol[id];
            Cell walls = GameScreen.cells[index];
            if (GameScreen.enemyTimers[id] >= 3 && GameScreen.enemyTimers[id] <= 4) {
                // Warning bit 0x4000 is set while the timer is 3 or 4 and cleared once the timer
                // is handled.
                walls.flags |= 0x4000;
                continue;
            }
            if (GameScreen.enemyTimers[id] <= 4) continue;
            int oldKind = walls.flags & 7;
            // A cell that is animating or part of the current hint is left alone.
            boolean canRevert = (walls.flags & 8) != 0 || (walls.flags & 0x10) != 0 || (walls.flags & 0x40) != 0 || (walls.flags & 0x100) != 0 || (walls.flags & 0x200) != 0 || (walls.flags & 0x20) != 0 || (walls.flags & 0x80) != 0;
            if (GameScreen.hintStartTime != -1) {
                int row = index / 8;
                int col = index % 8;
                // The two end cells of the current hint path are treated as busy too, so the hint
                // stays valid.
                if (GameScreen.pathEndRow == row && GameScreen.pathEndCol == col || GameScreen.pathStartRow == row && GameScreen.pathStartCol == col) {
                    canRevert = true;
                }
            }
            if (!canRevert) {
                if ((walls.flags & 4) != 0) {
                    anyKindReverted = true;
                    walls.flags &= 0xFFFFFFF8;
                    // The low bit moves down one place: 4 becomes 2 and 2 becomes 1. A cell
                    // already at 1 is left unchanged.
                    walls.flags |= oldKind >> 1;
                } else if ((walls.flags & 2) != 0) {
                    anyKindReverted = true;
                    walls.flags &= 0xFFFFFFF8;
                    walls.flags |= oldKind >> 1;
                }
            }
            walls.flags &= 0xFFFFBFFF;
            enemyTimers[id] = 0;
        }
        if (anyKindReverted) {
            // After any change the current selection is checked again, because a merge may now be
            // possible.
            GameScreen.scheduleNow(15);
            if (GameScreen.canAct()) {
                GameScreen.tryMergeSelected();
            }
        }
    }

    private static void updateHighlights(boolean useTouch) {
        if (GameScreen.animZ == -1) {
            useTouch = true;
        }
        // When animZ is -1, useTouch is already true, so cells[-1] is never read.
        boolean canLeave = !useTouch && (GameScreen.cells[GameScreen.animZ].flags & 0x400) != 0;
        highlightDirty = false;
        int index = 0;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                // Cells that animZ can merge with are highlighted only when animZ carries 0x400.
                boolean hover = !useTouch && canLeave && GameScreen.canMerge(GameScreen.animZ, index);
                if (hover) {
                    GameScreen.cells[index].flags |= 0x1000;
                    highlightDirty = true;
                } else {
                    GameScreen.cells[index].flags &= 0xFFFFEFFF;
                }
                ++index;
            }
        }
    }

    private static int addReachable(int index, int sourceKind, int targetKind, int count) {
        // The list is capped at 64, the board size, so cellFlags cannot overflow. Cells already
        // marked 0x10 are skipped, so each cell is added only once.
        if (count == 64 || (GameScreen.cells[index].flags & 0x10) != 0) {
            return count;
        }
        if ((GameScreen.cells[index].flags & 7) != targetKind) {
            return count;
        }
        if (GameScreen.isMatch(GameScreen.cells[index].kind, sourceKind)) {
            GameScreen.cells[index].flags |= 0x10;
            GameScreen.cellFlags[count++] = index;
            int row = index / 8;
            int col = index % 8;
            int dy = GameScreen.cursorRow2 - row > 0 ? GameScreen.cursorRow2 - row : -(GameScreen.cursorRow2 - row);
            int dx = GameScreen.cursorCol2 - col > 0 ? GameScreen.cursorCol2 - col : -(GameScreen.cursorCol2 - col);
            // Cells are released 50 units later for each row or column step away from the cursor.
            // For example, a cell 2 rows and 3 columns away waits 250.
            GameScreen.cells[index].until = choiceCount + (dy + dx) * 50;
        }
        return count;
    }

    // Chebyshev distance from (row, col) to the nearest marked cell or the cursor.
    private static byte computeDistance(int row, int col) {
        // 100 is larger than any distance on an 8x8 board, whose maximum is 7. It only stays when
        // nothing is nearer, which cannot happen because the cursor is always checked.
        int n = 100;
        for (int k = 0; k < bestScore2; ++k) {
            int r = GameScreen.cellFlags[k] / 8;
            int c = GameScreen.cellFlags[k] % 8;
            int h = r - row > 0 ? r - row : -(r - row);
            int w = c - col > 0 ? c - col : -(c - col);
            int s = h > w ? h : w;
            if (s >= n) continue;
            n = s;
        }
        int k = GameScreen.cursorRow2;
        int c = GameScreen.cursorCol2;
        int h = k - row > 0 ? k - row : -(k - row);
        int d = c - col > 0 ? c - col : -(c - col);
        int s = h > d ? h : d;
        if (s < n) {
            n = s;
        }
        // The result is at most 7, so it fits in a byte.
        return (byte)n;
    }

    // Breadth-first search over the eight neighbours, collecting matching cells into cellFlags.
    private static void floodFillMark(int sourceKind, int targetKind, int rootRow, int rootCol) {
        int rootIndex = rootRow * 8 + rootCol;
        GameScreen.cellFlags[0] = rootIndex;
        GameScreen.cells[GameScreen.cellFlags[0]].flags |= 0x10;
        GameScreen.cells[rootIndex].until = choiceCount;
        int row = 0;
        int col = 0;
        int count = 1;
        int read = 0;
        // cellFlags works as the queue. read advances while addReachable appends at count, and the
        // search ends when the two meet.
        while (read != count) {
            int baseIndex = GameScreen.cellFlags[read];
            row = baseIndex / 8;
            col = baseIndex % 8;
            // The edge checks stop neighbour indexes from wrapping into the next or previous row.
            if (row > 0) {
                if (col > 0) {
                    count = GameScreen.addReachable(baseIndex - 1 - 8, sourceKind, targetKind, count);
                }
                count = GameScreen.addReachable(baseIndex - 8, sourceKind, targetKind, count);
                if (col < 7) {
                    count = GameScreen.addReachable(baseIndex + 1 - 8, sourceKind, targetKind, count);
                }
            }
            if (col > 0) {
                count = GameScreen.addReachable(baseIndex - 1, sourceKind, targetKind, count);
            }
            if (col < 7) {
                count = GameScreen.addReachable(baseIndex + 1, sourceKind, targetKind, count);
            }
            if (row < 7) {
                if (col > 0) {
                    count = GameScreen.addReachable(baseIndex - 1 + 8, sourceKind, targetKind, count);
                }
                count = GameScreen.addReachable(baseIndex + 8, sourceKind, targetKind, count);
                if (col < 7) {
                    count = GameScreen.addReachable(baseIndex + 1 + 8, sourceKind, targetKind, count);
                }
            }
            ++read;
        }
        // bestScore2 is the number of cells found, including the root. computeDistance reads that
        // many entries.
        GameScreen.bestScore2 = count;
    }

    private static void moveCursorBy(int dx, int dy) {
        GameScreen.setCursor(GameScreen.cursorRow2 + dy, GameScreen.cursorCol2 + dx);
    }

    private static void setCursor(int row, int col) {
        if (hasBadge) {
            return;
        }
        // The cursor is clamped to the board, 0..7 on both axes. Nothing moves while hasBadge is
        // set.
        if (col < 0) {
            col = 0;
        }
        if (col > 7) {
            col = 7;
        }
        if (row < 0) {
            row = 0;
        }
        if (row > 7) {
            row = 7;
        }
        GameScreen.cursorRow2 = row;
        GameScreen.cursorCol2 = col;
        GameScreen.tryMergeSelected();
        blinkOn = false;
    }

    private static boolean isAdjacent(int indexA, int indexB) {
        int ra = indexA / 8;
        int rb = indexB / 8;
        int ca = indexA % 8;
        int cb = indexB % 8;
        int dr = ra - rb;
        int dc = ca - cb;
        // Diagonals count as adjacent, and so does the cell itself.
        boolean adj = dr >= -1 && dr <= 1 && dc >= -1 && dc <= 1;
        return adj;
    }

    private static boolean canMerge(int indexA, int indexB) {
        if (indexA == -1 || indexB == -1) {
            return false;
        }
        // A cell with 0x400 can merge at any distance. Other cells need a neighbour.
        if ((GameScreen.cells[indexA].flags & 0x400) == 0 && !GameScreen.isAdjacent(indexA, indexB)) {
            return false;
        }
        // The two cells must not share any of the low three bits.
        if ((GameScreen.cells[indexA].flags & 7 & (GameScreen.cells[indexB].flags & 7)) != 0) {
            return false;
        }
        return GameScreen.isMatch(GameScreen.cells[indexA].kind, GameScreen.cells[indexB].kind);
    }

    private static void saveBoardState() {
        for (int id = 0; id < GameScreen.cellCount; ++id) {
            GameScreen.cellBackup[id].kind = GameScreen.cells[id].kind;
            GameScreen.cellBackup[id].flags = GameScreen.cells[id].flags;
            GameScreen.cellBackup[id].x = GameScreen.cells[id].x;
            GameScreen.cellBackup[id].y = GameScreen.cells[id].y;
            GameScreen.cellBackup[id].until = GameScreen.cells[id].until;
            GameScreen.cellBackup[id].duration = GameScreen.cells[id].duration;
        }
    }

    private static void restoreBoardState() {
        for (int id = 0; id < GameScreen.cellCount; ++id) {
            GameScreen.cells[id].kind = GameScreen.cellBackup[id].kind;
            GameScreen.cells[id].flags = GameScreen.cellBackup[id].flags;
            GameScreen.cells[id].x = GameScreen.cellBackup[id].x;
            GameScreen.cells[id].y = GameScreen.cellBackup[id].y;
            GameScreen.cells[id].until = GameScreen.cellBackup[id].until;
            GameScreen.cells[id].duration = GameScreen.cellBackup[id].duration;
            // Transient marks 0x10, 0x08 and 0x80 are cleared on restore, and the hints and enemy
            // timers are reset, so replay starts clean.
            if ((GameScreen.cells[id].flags & 0x10) != 0) {
                GameScreen.cells[id].flags &= 0xFFFFFFEF;
            }
            GameScreen.cells[id].flags &= 0xFFFFFFF7;
            GameScreen.cells[id].flags &= 0xFFFFFF7F;
            GameScreen.cellHints[id] = 0;
        }
        for (int id = 0; id < GameScreen.animP; ++id) {
            enemyTimers[id] = 0;
        }
    }

    private static void clearHighlightFlags() {
        for (int id = 0; id < GameScreen.cellCount; ++id) {
            // Clearing ~0x3ff8 drops bits 0x8..0x2000 and keeps the low kind bits and 0x4000 and
            // above.
            GameScreen.cells[id].flags &= ~0x3ff8;
        }
    }

    private static void beginMove() {
        GameScreen.restoreBoardState();
        GameScreen.animZ = GameScreen.animL;
        anchorIndex = GameScreen.animK;
        GameScreen.selectedRow = GameScreen.animZ / 8;
        GameScreen.selectedCol = GameScreen.animZ % 8;
        GameScreen.cursorRow2 = GameScreen.selectedRow;
        GameScreen.cursorCol2 = GameScreen.selectedCol;
        matchedCount = 0;
        hasKey = false;
        hasMap = false;
        hasFlag = false;
        hasBadge = false;
        highlightDirty = false;
        activeCount = 0;
        hintStartTime = -1;
        GameScreen.savedDialogIndex = dialogIndex;
        // The next step of the move waits 750 time units, checked through animO.
        GameScreen.animO = choiceCount + 750;
        GameScreen.bonusEarned = false;
        GameScreen.bonusReady = false;
        GameScreen.bonusActive = false;
        GameScreen.finished = false;
        // State 5 also freezes drops and the progress bar.
        GameScreen.setState(5);
    }

    private static void computeDistances() {
        GameScreen.animO = choiceCount + 750;
        GameScreen.bonusReady = true;
        GameScreen.cursorRow2 = anchorIndex / 8;
        GameScreen.cursorCol2 = anchorIndex % 8;
        GameScreen.tryMergeSelected();
        int index = 0;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 8; ++col) {
                GameScreen.cellHints[index] = GameScreen.computeDistance(row, col);
                ++index;
            }
        }
    }

    private static void cancelMove() {
        if (GameScreen.finished) {
            return;
        }
        GameScreen.animO = -1;
        GameScreen.bonusActive = true;
        GameScreen.chooseCell(anchorIndex);
    }

    private static void finishMove() {
        GameScreen.finished = true;
        GameScreen.bonusEarned = true;
        GameScreen.bonusReady = false;
        GameScreen.bonusActive = false;
        // Setting animO to one unit in the past makes the time checks pass at once.
        GameScreen.animO = choiceCount - 1;
        matchedCount = 0;
        hasKey = false;
        hasMap = false;
        hasFlag = false;
        hasBadge = false;
        highlightDirty = false;
        activeCount = 0;
        hintStartTime = -1;
        GameScreen.clearHighlightFlags();
    }

    private static boolean isSelectionReady() {
        return !GameScreen.bonusReady && choiceCount > GameScreen.animO;
    }

    private static boolean isCancelReady() {
        return !GameScreen.bonusActive && choiceCount > GameScreen.animO;
    }

    private static boolean restoreAndCheckEnd() {
        dialogIndex = GameScreen.savedDialogIndex;
        return GameScreen.bonusEarned && choiceCount > GameScreen.animO;
    }

    // Stores the level time in 5-second steps if it beats the saved best.
    private static boolean recordBestScore() {
        // The time is turned into seconds, roughly to the nearest 5. For example, 12,400 ms gives
        // (12,400 + 2,500) / 1000 = 14, which becomes 10 s. Anything under 5 s counts as 5.
        int m_score_tmp = (choiceCount - GameScreen.playTime + 2500) / 1000 / 5 * 5;
        int current_best = choiceMade ? bestScoreHard : bestScore;
        if (m_score_tmp < 5) {
            m_score_tmp = 5;
        }
        // Times over 600 s are never recorded.
        if (m_score_tmp > 600) {
            return false;
        }
        int div = m_score_tmp / 5;
        // The best is stored in 5-second units, and 0 means no record yet. Only a strictly faster
        // time replaces it.
        if (current_best != 0 && div >= current_best) {
            return false;
        }
        if (choiceMade) {
            bestScoreHard = div < 255 ? div : 255;
        } else {
            bestScore = div < 255 ? div : 255;
        }
        // Both bests are written each time, so the settings bytes always mirror the two fields.
        GameScreen.settings[7] = (byte)bestScore;
        GameScreen.settings[8] = (byte)bestScoreHard;
        GameScreen.saveOptions();
        return true;
    }

}
