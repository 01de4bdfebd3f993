import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] pixels;
	public static int frameCount;
	public static int frameTime;
	public static byte[] readBuffer = new byte[4096];
	public static int bufferLength;
	private static boolean initialized = false;
	public static Font smallFont = Font.getFont(64, 1, 8);
	public static Font largeFont = Font.getFont(64, 1, 16);
	public static int keyCode;
	public static int keyRepeat;
	public static byte[] resourceData;
	public static int[] imageOffsets;
	public static byte language;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled = true;
	public static String[] texts = new String[78];
	public static DataInputStream input;
	public static int gameState;
	public static int menuSelection;
	public static int menuScroll;
	public static int menuCount;
	public static int nextState;
	public static int previousState;
	public static int stateTime;
	public static int pauseTime;
	public static int level;
	public static int levelCount;
	public static int highScore;
	public static int lives;
	public static int bestLevel;
	public static int loadProgress;
	public static byte[] saveData;
	public static byte[] settingsData;
	// 12 sparks of 4 ints each: fixed-point x, fixed-point y, size, expiry time
	public static int[] sparks;
	public static int nextSpark;
	public static int sparkTargetRow;
	public static int sparkTargetColumn;
	public static int[] tierTable;
	public static int[] gemFrames;
	public static int[] boardBuffer;
	public static Gem[] gems;
	public static int gemCapacity;
	public static Gem[] spareGems;
	public static int fallingCount;
	public static int spawnCount;
	public static int removedCount;
	public static byte[] gemQueue;
	public static int queueHead;
	public static int tutorialTime;
	public static boolean tutorialDone;
	public static boolean tutorialMoved;
	public static boolean tutorialMatched;
	public static int[] hintRows;
	public static int[] hintColumns;
	public static int hintCount;
	public static int[] effectX;
	public static int[] effectY;
	public static int[] effectFrame;
	public static int effectCount;
	public static int bombCount;
	public static int[] bombRows;
	public static int[] bombColumns;
	public static int cursorFrame;
	public static int cursorFrameStep;
	public static int cursorFrameTime;
	public static int messageId;
	public static int panelX;
	public static int boardBottom;
	public static int moveCount;
	public static int selectedIndex;
	public static int targetIndex;
	public static int sourceIndex;
	public static int specialIndex;
	public static int resolveTime;
	public static int highlightEndTime;
	public static int highlightStartTime;
	public static int highlightRow;
	public static int highlightColumn;
	public static int endTime;
	public static int panelTextX;
	public static int panelTextY;
	public static int panelLeft;
	public static int panelTop;
	public static int blinkTime;
	public static int blinkSign;
	public static int targetCount;
	public static int clearedCount;
	public static int comboCount;
	public static boolean gemsFalling;
	public static boolean gemsFlashing;
	public static boolean gemsVanishing;
	public static boolean swapping;
	public static int clearingCount;
	public static int hintCheckTime;
	public static int sparkleFrame;
	public static int sparkleFrameTime;
	public static int cursorRow;
	public static int cursorColumn;
	public static int boardX;
	public static int boardY;
	public static int layoutWidth;
	public static boolean firstInit;
	public static int barWidth;
	public static boolean logoFits;
	public static int logoX;
	public static int logoY;
	public static int[] frameTable;
	public static int comboTextTime;
	public static String comboText;
	public static int comboTextX;
	public static int comboTextY;
	public static int levelTableCount;
	public static byte[] levelTable;
	public static boolean bombTriggered;
	public static boolean lineTriggered;
	public static boolean colorTriggered;
	public static int triggerRow;
	public static int triggerColumn;
	public static int sideMargin;
	public static int topGap;
	public static int barLeft;
	public static int topSpace;
	public static int barRight;
	public static int effectEndTime;
	public static int effectDuration;
	public static int effectId;
	public static int score;
	public static int gameMode;
	public static int currentTime;
	public static int frameDelta;
	public static boolean extendedMode;

	static final class Gem {
		public int type;
		public int flags;
		public int x;
		public int y;
		public int time;
		public int duration;
	}

	private static void initSparks() {
		nextSpark = 0;
		if (sparks == null) {
			sparks = new int[48];
		}
		for (int i = 0; i < 12; i++) {
			sparks[i * 4 + 3] = 0;
		}
	}

	private static void freeSparks() {
		sparks = null;
		sparks = null;
	}

	private static int addSpark(int x, int y, int size, int targetRow, int targetColumn) {
		// Each spark takes four ints, so the slot number times 4 gives its base offset.
		int offset = nextSpark << 2;
		sparkTargetRow = targetRow;
		sparkTargetColumn = targetColumn;
		sparks[offset] = toFixedX(x);
		sparks[offset + 1] = toFixedY(y);
		sparks[offset + 2] = size;
		sparks[offset + 3] = currentTime + 700;
		// The ring holds 12 sparks; when it wraps, the oldest slot is overwritten whether or not
		// it has expired.
		if (++nextSpark == 12) {
			nextSpark = 0;
		}
		return offset >> 2;
	}

	private static void updateSparks() {
		for (int i = 0; i < 48; i += 4) {
			if (sparks[i + 3] > currentTime) {
				// Converts the spark position back to a board cell (12 pixels per cell) so its
				// speed can depend on how far it is from the target cell.
				int row = (fromFixedY(sparks[i + 1]) - (boardY + 5)) / 12;
				int column = (fromFixedX(sparks[i]) - (boardX + 5)) / 12;
				// Sparks above the target row rise more slowly and sparks below it rise faster;
				// the target row is doubled before the difference is taken.
				int speedY = 80 - (row - (sparkTargetRow << 1)) * 10;
				int speedX = 80 + (column - (sparkTargetColumn << 1)) * 10;
				int dy = frameDelta * speedY;
				sparks[i + 1] -= dy;
				int dx = frameDelta * speedX;
				sparks[i] += dx;
			} else {
				// Expired sparks are set to 0 so that drawSparks skips them until the slot is
				// reused.
				sparks[i + 3] = 0;
			}
		}
	}

	private static void drawSparks() {
		// Clips drawing to the 192x192 playfield inside the board's 5-pixel border, then restores
		// the full 240x320 screen afterwards.
		setViewport(boardX + 5, boardY + 5, 192, 192);
		for (int i = 0; i < 48; i += 4) {
			if (sparks[i + 3] > currentTime) {
				drawFrame(91, fromFixedX(sparks[i]), fromFixedY(sparks[i + 1]), 3, 0);
			}
		}
		setViewport(0, 0, 240, 320);
	}

	private static void drawNumber(int value, int x, int y, int spacing, int anchor, int baseFrame) {
		int width = numberWidth(value, spacing, baseFrame);
		// Horizontal centring anchors move x right by half the width and right-edge anchors by the
		// full width, because digits are drawn leftwards from x.
		if (anchor != 1 && anchor != 33 && anchor != 17 && anchor != 3) {
			if (anchor == 4 || anchor == 36 || anchor == 20 || anchor == 6) {
				x += width;
			}
		} else {
			x += width >> 1;
		}
		int digitAnchor;
		// Digits keep the caller's vertical alignment but are always right-anchored, since each
		// one is placed to the left of the one before it.
		if (anchor != 2 && anchor != 3 && anchor != 6 && anchor != 10) {
			if (anchor != 16 && anchor != 17 && anchor != 20 && anchor != 24) {
				digitAnchor = 40;
			} else {
				digitAnchor = 24;
			}
		} else {
			digitAnchor = 10;
		}
		// digits are drawn from the last one leftwards
		do {
			int digit = value % 10;
			value /= 10;
			drawFrame(baseFrame + digit, x, y, digitAnchor, 0);
			x -= frameWidth(baseFrame + digit) + spacing;
		} while (value > 0);
	}

	private static int numberWidth(int value, int spacing, int baseFrame) {
		int width = 0;
		// Uses the same per-digit width plus spacing as drawNumber, so the trailing spacing is
		// counted too.
		do {
			width += frameWidth(baseFrame + value % 10) + spacing;
		} while ((value /= 10) > 0);
		return width;
	}

	private static void allocateBoard() {
		firstInit = true;
		// 64 cells make an 8x8 board, where index = row * 8 + column. This index is used
		// throughout for gems[0..63].
		boardBuffer = new int[64];
		gemFrames = new int[7];
		tierTable = new int[5];
		bombRows = new int[4];
		bombColumns = new int[4];
		effectX = new int[58];
		effectY = new int[58];
		effectFrame = new int[58];
		hintRows = new int[16];
		hintColumns = new int[16];
		// Gems and sparks are cleared here so that initLevel rebuilds them on its next call.
		gems = null;
		sparks = null;
	}

	private static void initLevel() {
		// Frames, tiers and layout are set up only once after allocateBoard. Later levels reuse
		// them.
		if (firstInit) {
			gemFrames[0] = 6;
			gemFrames[1] = 118;
			gemFrames[3] = 125;
			gemFrames[2] = 132;
			gemFrames[4] = 139;
			gemFrames[5] = 146;
			gemFrames[6] = 153;
			tierTable[0] = 0;
			tierTable[1] = 0;
			tierTable[2] = 1;
			tierTable[3] = 1;
			tierTable[4] = 2;
			computeLayout();
			firstInit = false;
			frameTable = null;
			levelTable = null;
		}
		resetLevel();
		moveCount = 0;
		clearedCount = 0;
		targetCount = 0;
		gemsFalling = false;
		gemsFlashing = false;
		gemsVanishing = false;
		bombCount = 0;
		comboCount = 0;
		// The cursor animation starts at frame 40 and bounces between 40 and 42, stepping every
		// 350 ms (see update).
		cursorFrameTime = currentTime + 350;
		cursorFrame = 40;
		cursorFrameStep = 1;
		specialIndex = -1;
		hintCount = 0;
		effectCount = 0;
		hintCheckTime = -1;
		comboTextTime = -1;
		messageId = 0;
		cursorRow = 4;
		cursorColumn = 4;
		effectEndTime = -1;
		effectDuration = 0;
		effectId = -1;
		if (frameTable == null) {
			if (extendedMode) {
				frameTable = loadInts(0, 1288, 1448, (int[]) null);
			} else {
				frameTable = loadInts(0, 62, 928, (int[]) null);
			}
		}
		if (levelTable == null) {
			levelTable = loadBytes(0, 990, 298, (byte[]) null);
			// The first byte of the level table holds the number of levels.
			levelTableCount = levelTable[0];
		}
		if (gems == null) {
			// 64 board cells plus 16 extra slots, giving 80 gems, all of which start with flag
			// 0x80 set.
			gemCapacity = 64;
			gemCapacity += 16;
			removedCount = 0;
			queueHead = 0;
			fallingCount = 0;
			spawnCount = 0;
			spareGems = new Gem[gemCapacity];
			gemQueue = new byte[gemCapacity];
			gems = new Gem[gemCapacity];
			for (int i = 0; i < gemCapacity; i++) {
				gems[i] = new Gem();
				gems[i].flags = 128;
				spareGems[i] = new Gem();
			}
		}
		initSparks();
	}

	private static void freeLevel() {
		for (int i = 0; i < gemCapacity; i++) {
			gems[i] = null;
			spareGems[i] = null;
		}
		gems = null;
		spareGems = null;
		gemQueue = null;
		frameTable = null;
		frameTable = null;
		levelTable = null;
		levelTable = null;
		gems = null;
		freeSparks();
	}

	// type 6 matches any type except 4 and 5
	private static boolean typesMatch(int first, int second) {
		boolean match = false;
		// Type 6 acts as a wildcard for ordinary types, but it never pairs with the special types
		// 4 and 5.
		if (first == second || first == 6 && second != 4 && second != 5 || second == 6 && first != 4 && first != 5) {
			match = true;
		}
		return match;
	}

	private static void computeLayout() {
		int offset = 0;
		layoutWidth = 240;
		boardX = 19;
		if (boardX < 0) {
			boardX = 0;
		}
		// With layoutWidth 240, boardX 19 gives 19 + 222 = 241, which is more than 236, so this
		// branch runs: spare = 18, and boardX = 9 - 3 = 6.
		if (boardX + 222 > 120 + (layoutWidth >> 1) - 4) {
			int spare;
			if ((spare = layoutWidth - 222) < 0) {
				spare = 0;
			}
			boardX = 9 - spare / 6;
			if (boardX < 0) {
				boardX = 0;
			}
		}
		int right = 120 + (layoutWidth >> 1);
		// Centres the panel between the board's right edge and the screen's right edge, then caps
		// it at 221.
		panelX = boardX + 202 + right - 19 >> 1;
		if (panelX > 221) {
			panelX = 221;
		}
		boardY = 39;
		if (boardY < 0) {
			boardY = 0;
		}
		boardY += 22;
		int above = boardY - 22;
		int below = 302 - (boardY + 202);
		int gap;
		// The free height above and below the board is split into thirds. One third is kept as the
		// top gap, and the board is moved down by the rest of the space below it.
		if ((gap = (above + below) / 3) > 2000) {
			gap = 2000;
		}
		int shift = 0;
		if (above > 0 && below > 0) {
			boardY += below - gap;
			shift = gap;
			if (gap > 2000) {
				shift = 2000;
			}
		}
		topGap = gap;
		boardBottom = boardY + 101 + 101;
		if (boardBottom > 302) {
			boardBottom = 302;
		}
		panelTop = boardY - 21 - shift;
		panelLeft = panelX + 9 - 33;
		// Keeps the 67-pixel-wide panel on the 240-pixel screen by pinning its left edge to 173.
		if (panelLeft + 67 > 240) {
			panelLeft = 173;
		}
		panelTextX = panelLeft + 33;
		panelTextY = panelTop + 10;
		sideMargin = 57;
		int width;
		if ((width = layoutWidth - 57 - 57) > 202) {
			width = 202;
		}
		barWidth = width;
		logoX = boardX + 1;
		logoY = boardY - 44 - shift - 1;
		if (logoX + 178 > panelLeft) {
			logoX = panelLeft - 178 - 1;
		}
		if (logoY < 0 && logoY > -1) {
			logoY = 0;
		}
		if (logoX < 0 && logoX > -1) {
			logoX = 0;
		}
		// If the logo would go off the top or left edge, it is drawn at the board origin instead.
		if (logoY >= 0 && logoX >= 0) {
			logoFits = true;
		} else {
			logoFits = false;
		}
		if (!logoFits) {
			logoX = boardX;
			logoY = boardY;
		}
		barLeft = 0;
		barRight = 240;
		barLeft = 120 - (barWidth >> 1) - topGap - sideMargin;
		if (barLeft < 12) {
			barLeft = 0;
		}
		barRight = 240 - barLeft;
		topSpace = panelTop < boardY ? panelTop : boardY;
		if (logoFits && logoY < topSpace) {
			topSpace = logoY;
		}
		// When more than 81 pixels are free above the board and panel, the logo is centred
		// horizontally and placed about 5/8 of the way down that space. If it would overlap, it
		// moves up to the middle of the space.
		if (topSpace > 81) {
			logoX = 120;
			logoY = (topSpace >> 1) + (topSpace >> 3);
			if (logoY + 54 > topSpace) {
				logoY = topSpace >> 1;
			}
		}
	}

	private static boolean isBombAt(int row, int column) {
		for (int i = 0; i < bombCount; i++) {
			if (bombRows[i] == row && bombColumns[i] == column) {
				return true;
			}
		}
		return false;
	}

	private static void resolveMatches() {
		resolveTime = -1;
		int row = -1;
		int column = -1;
		bombTriggered = false;
		lineTriggered = false;
		colorTriggered = false;
		triggerRow = 0;
		triggerColumn = 0;
		// Flag 0x10 marks a gem for clearing. When the swapped gem carries it, its 3x3
		// neighbourhood (clamped to the board) becomes the trigger area. If row - 1 or column - 1
		// equals 0, the lower bound stays 0, which gives the same result.
		if ((gems[targetIndex].flags & 0x10) != 0) {
			specialIndex = targetIndex;
			row = targetIndex / 8;
			column = targetIndex % 8;
			triggerRow = row;
			triggerColumn = column;
			int top = 0;
			if (row - 1 > 0) {
				top = row - 1;
			}
			int firstRow = top;
			int lastRow = row + 1 < 7 ? row + 1 : 7;
			int left = 0;
			if (column - 1 > 0) {
				left = column - 1;
			}
			int firstColumn = left;
			int lastColumn = column + 1 < 7 ? column + 1 : 7;
			highlightStartTime = currentTime + 300;
			highlightEndTime = highlightStartTime + 500;
			highlightRow = row;
			highlightColumn = column;
			// A bomb marks the whole 3x3 area for clearing. Type 5 turns ordinary gems in that
			// area into wildcards without clearing them. Type 4 clears the full row and column.
			if (isBombAt(row, column)) {
				bombTriggered = true;
				shakeScreen(10);
				for (int r = firstRow; r <= lastRow; r++) {
					for (int col = firstColumn; col <= lastColumn; col++) {
						int index = r * 8 + col;
						gems[index].flags |= 0x10;
						gems[index].time = currentTime;
					}
				}
				// Only the first effect started during a resolve sets the effect timer. Later
				// triggers keep that timer.
				if (effectEndTime < 0) {
					effectDuration = 768;
					effectEndTime = currentTime + effectDuration;
					effectId = 1006;
				}
			} else if (gems[targetIndex].type == 5) {
				colorTriggered = true;
				playSound(14, 0);
				for (int r = firstRow; r <= lastRow; r++) {
					for (int col = firstColumn; col <= lastColumn; col++) {
						int index = r * 8 + col;
						if (gems[index].type < 4) {
							gems[index].type = 6;
						}
					}
				}
				if (effectEndTime < 0) {
					effectDuration = 1024;
					effectEndTime = currentTime + effectDuration;
					effectId = 1004;
				}
			}
			if (gems[targetIndex].type == 4) {
				if (effectEndTime < 0) {
					effectDuration = 2048;
					effectEndTime = currentTime + effectDuration;
					effectId = 1005;
				}
				lineTriggered = true;
				playSound(13, 0);
				for (int r = 0; r < 8; r++) {
					int index = r * 8 + column;
					gems[index].flags |= 0x10;
					gems[index].time = currentTime;
				}
				for (int col = 0; col < 8; col++) {
					int index = row * 8 + col;
					gems[index].flags |= 0x10;
					gems[index].time = currentTime;
				}
			}
		}
		int index = 0;
		for (int r = 0; r < 8; r++) {
			for (int col = 0; col < 8; col++) {
				if ((gems[index].flags & 0x10) != 0) {
					gems[index].flags |= 0x40;
					// Each marked gem clears 100 ms later for every step of Manhattan distance
					// from the trigger. For example, a gem 3 cells away clears at now + 1000 +
					// 300. If there is no trigger, every gem clears at the same time.
					int distance = (r - row > 0 ? r - row : -(r - row)) + (col - column > 0 ? col - column : -(col - column));
					if (row == -1 || column == -1) {
						distance = 0;
					}
					int delay = distance * 100;
					gems[index].flags |= 7;
					gems[index].time = currentTime + 1000 + delay;
					gems[index].duration = 1000;
					clearingCount++;
					if (effectId < 0) {
						if (gems[index].type == 0) {
							effectId = 1000;
						}
						if (gems[index].type == 1) {
							effectId = 1002;
						}
						if (gems[index].type == 2) {
							effectId = 1001;
						}
						if (gems[index].type == 3) {
							effectId = 1003;
						}
					}
					clearedCount++;
				}
				index++;
			}
		}
		if (clearingCount == 1 && !bombTriggered && !lineTriggered && !colorTriggered) {
			playSound(11, 0);
			if (effectEndTime < 0) {
				effectDuration = 512;
				effectEndTime = currentTime + effectDuration;
			}
		}
		int bigBomb = 0;
		if (clearingCount > 9 && bombTriggered) {
			bigBomb = 1;
		}
		int bigBombFlag = bigBomb;
		// A bomb plays the combo sound and effect only when it clears more than 9 gems.
		if (clearingCount > 1 && (!bombTriggered || bigBombFlag != 0) && !lineTriggered && !colorTriggered) {
			if (effectEndTime < 0) {
				// For example, 5 gems give 512 + 1280 = 1792 ms. The value is capped at 3072 ms,
				// which is reached at 10 or more gems.
				effectDuration = 512 + 256 * clearingCount;
				if (effectDuration > 3072) {
					effectDuration = 3072;
				}
				effectEndTime = currentTime + effectDuration;
			}
			playSound(12, 0);
			if (clearingCount >= 3) {
				if (gameMode != 5) {
					vibrate(160);
				}
				comboTextTime = currentTime + 1500;
				// The combo text appears two cells left of and two cells below the trigger, is
				// clamped to the screen, and is stored in fixed-point so update can move it each
				// frame.
				comboTextX = boardX + 5 + (column - 2) * 24 + 12;
				comboTextY = boardY + 5 + (row + 2) * 24 + 12;
				switch (clearingCount) {
					case 3:
						comboText = texts[39];
						break;
					case 4:
					case 5:
						comboText = texts[40];
						break;
					case 6:
					case 7:
						comboText = texts[41];
						break;
					default:
						comboText = texts[42];
						break;
				}
				int width = textWidth(1024, comboText);
				int height = fontHeight(1024);
				if (comboTextX + width > 240) {
					comboTextX = 240 - width;
				}
				if (comboTextX < 0) {
					comboTextX = 0;
				}
				if (comboTextY - height < boardY + 5) {
					comboTextY = boardY + 5 + height;
				}
				if (comboTextY > 320 - height) {
					comboTextY = 320 - height;
				}
				comboTextX = toFixedX(comboTextX);
				comboTextY = toFixedY(comboTextY);
			}
		}
		// Resetting the target means a resolve runs only once for each swap.
		targetIndex = -1;
	}

	private static void update() {
		if (currentTime > sparkleFrameTime) {
			sparkleFrame++;
			// The sparkle animation cycles through frames 34 to 37, advancing every 250 ms.
			if (sparkleFrame > 37) {
				sparkleFrame = 34;
			}
			sparkleFrameTime = currentTime + 250;
		}
		if (comboTextTime != -1) {
			if (currentTime > comboTextTime) {
				comboTextTime = -1;
			} else {
				int dy = frameDelta * 20;
				comboTextY -= dy;
				int dx = frameDelta * -20;
				comboTextX += dx;
			}
		}
		if (currentTime > cursorFrameTime) {
			// At frame 40 on the way down, one tick is spent just turning the step around, so
			// frame 40 lasts two intervals.
			if (cursorFrame == 40 && cursorFrameStep == -1) {
				cursorFrameStep = 1;
			} else {
				cursorFrame += cursorFrameStep;
			}
			if (cursorFrame == 42) {
				cursorFrameStep = -1;
			}
			cursorFrameTime = currentTime + 350;
		}
		updateEffects();
		updateGems();
		finishSwap();
		if (extendedMode) {
			updateExtendedMode();
		}
		if (currentTime > blinkTime) {
			blinkTime = currentTime + 1000;
			blinkSign = -blinkSign;
		}
		if (gameMode == 1 || gameMode == 5) {
			if (resolveTime != -1 && currentTime >= resolveTime) {
				resolveMatches();
			}
			if (highlightEndTime != -1 && currentTime > highlightEndTime) {
				highlightEndTime = -1;
			}
			boolean idle;
			if (idle = isBoardIdle()) {
				if (gameMode == 5) {
					if (tutorialMoved && tutorialMatched && !tutorialDone) {
						tutorialDone = true;
						tutorialTime = currentTime + 1000;
					}
					return;
				}
				// Reaching the clear target is checked before the no-moves check, so a win counts
				// even if no move remains.
				if (clearedCount >= targetCount) {
					endTime = -1;
					messageId = 203;
					setState(3);
					return;
				}
				// The board is checked for a possible move at most once every 3 seconds.
				// hintCheckTime of -1 turns the check off.
				if (hintCheckTime != -1 && currentTime > hintCheckTime) {
					hintCheckTime = currentTime + 3000;
					if (!hasPossibleMove(false)) {
						endTime = -1;
						setState(2);
					}
				}
			}
		}
	}

	private static void resetGemStates() {
		int kept = 0;
		for (int i = 0; i < gemCapacity; i++) {
			// Up to 10 gems in state 4 keep their state. Every other gem is reset to state 1.
			if ((gems[i].flags & 7) == 4 && kept < 10) {
				kept++;
			} else {
				gems[i].flags &= ~7;
				gems[i].flags |= 1;
			}
		}
	}

	private static void startClearAll() {
		for (int i = 0; i < 64; i++) {
			gems[i].flags |= 0x800;
			gems[i].time = currentTime + 2000;
			gems[i].duration = 2000;
		}
	}

	private static void updateGems() {
		int y = boardY + 5;
		int index = 0;
		// Returns early when nothing is animating, which avoids a full board scan on idle frames.
		if (!gemsFalling && !gemsFlashing && !gemsVanishing && clearingCount == 0) {
			return;
		}
		gemsFalling = false;
		gemsFlashing = false;
		gemsVanishing = false;
		clearingCount = 0;
		int landed = 0;
		for (int r = 0; r < 8; r++) {
			int x = boardX + 5;
			for (int col = 0; col < 8; col++) {
				if ((gems[index].flags & 8) != 0) {
					if (gameMode == 3) {
						if (currentTime > gems[index].time) {
							gems[index].flags &= ~8;
							gems[index].flags |= 0x80;
						}
					} else if (currentTime > gems[index].time) {
						gems[index].flags &= ~8;
						gems[index].y = y;
						gems[index].x = x;
					}
				}
				gems[index].flags &= ~0x4000;
				if ((gems[index].flags & 0x20) != 0 && currentTime > gems[index].time) {
					gems[index].flags &= ~0x20;
				}
				if ((gems[index].flags & 0x800) != 0 && currentTime > gems[index].time) {
					gems[index].flags &= ~0x800;
					gems[index].flags |= 0x80;
				}
				if ((gems[index].flags & 0x40) != 0) {
					// Points are scored at the halfway point of a gem's clear. If a chain is
					// active and nothing special was triggered, a spark is launched and the gem
					// scores 500 instead of 250.
					if (currentTime > gems[index].time - (gems[index].duration >> 1) && (gems[index].flags & 0x10) != 0) {
						gems[index].flags &= ~0x10;
						if (comboCount > 1 && !bombTriggered && !lineTriggered && !colorTriggered) {
							int offsetX = 12;
							int offsetY = 12;
							// Sparks from gems on the top row or the right column start at the
							// cell centre so that they begin inside the viewport.
							if (r == 0 || col == 7) {
								offsetY -= 12;
								offsetX -= 12;
							}
							addSpark(boardX + 5 + col * 24 + 12 + offsetX, boardY + 5 + r * 24 + 12 - offsetY, 50, triggerRow + 2, triggerColumn - 2);
							score += 500;
						} else {
							score += 250;
						}
					}
					if (currentTime > gems[index].time) {
						gems[index].flags &= ~0x40;
						gems[index].flags &= ~0x10;
						// Flag 0x200 marks an emptied cell. Refilling waits until every clear on
						// the board has finished.
						gems[index].flags |= 0x200;
						landed = 1;
					}
				}
				if ((gems[index].flags & 8) != 0) {
					gemsFalling = true;
				}
				if ((gems[index].flags & 0x20) != 0) {
					gemsFlashing = true;
				}
				if ((gems[index].flags & 0x800) != 0) {
					gemsVanishing = true;
				}
				if ((gems[index].flags & 0x40) != 0) {
					clearingCount++;
				}
				x += 24;
				index++;
			}
			y += 24;
		}
		// Only one emptied cell per column is refilled in each pass, awarding 150 points.
		if (landed != 0 && clearingCount == 0) {
			// scan each column from the bottom row up for the lowest emptied cell
			for (int col = 0; col < 8; col++) {
				int cell = 56 + col;
				int found = 0;
				for (int r = 7; found == 0 && r >= 0; r--) {
					if ((gems[cell].flags & 0x200) != 0) {
						score += 150;
						slideGem(r, col, 1, 0);
						found = 1;
					}
					cell -= 8;
				}
			}
			specialIndex = -1;
			return;
		}
	}

	private static boolean finishSwap() {
		if (!swapping) {
			return false;
		}
		int source = sourceIndex;
		int target = targetIndex;
		boolean finished = false;
		if (currentTime > gems[source].time) {
			gems[source].flags &= ~0x100;
			// The source gem's state bits are merged into the target before the source cell is
			// marked as emptied and slid.
			int state = gems[source].flags & 7 | gems[target].flags & 7;
			gems[target].flags |= state;
			if (gems[target].type == 6 && gems[source].type != 6) {
				gems[target].type = gems[source].type;
			}
			int targetRow = target / 8;
			int targetColumn = target % 8;
			int sourceRow = sourceIndex / 8;
			int sourceColumn = sourceIndex % 8;
			int dRow = targetRow - sourceRow;
			int dColumn = targetColumn - sourceColumn;
			// The direction is clamped to one cell per axis, so a swap further than one cell still
			// slides by only one.
			if (dRow > 1) {
				dRow = 1;
			}
			if (dRow < -1) {
				dRow = -1;
			}
			if (dColumn > 1) {
				dColumn = 1;
			}
			if (dColumn < -1) {
				dColumn = -1;
			}
			gems[source].flags |= 0x200;
			slideGem(sourceRow, sourceColumn, dRow, dColumn);
			selectedIndex = -1;
			swapping = false;
			// Matches are resolved 700 ms after the swap finishes.
			resolveTime = currentTime + 700;
			finished = true;
		}
		return finished;
	}
}
